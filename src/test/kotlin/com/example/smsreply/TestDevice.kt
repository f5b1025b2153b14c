package com.example.smsreply

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.telecom.Call
import android.telephony.SmsManager
import androidx.core.content.FileProvider
import java.lang.reflect.Proxy
import org.robolectric.Robolectric
import org.robolectric.shadows.CallDetailsBuilder
import com.example.smsreply.stubs.DeviceProviders
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** Each test's phone: the stand-in providers registered afresh, the contact cache emptied, and SMS
 *  sending as on a phone (SDK 35's divideMessage asks the absent SMS service for the default
 *  subscription: one is named). FileProvider keeps each authority's roots in a static map, while
 *  every test gets a new cache dir: the map is emptied. */
fun installDevice(ctx: Application) {
    DeviceProviders.install(); ContactHelper.clearCache()
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    shadowOf(ctx).grantPermissions(Manifest.permission.SEND_SMS)
    shadowOf(ctx.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING, true)
    ReflectionHelpers.setField(ctx.getSystemService(SmsManager::class.java), "mSubId", 1)
}

/** The telecom system binds the in-call service and adds a call from [number]; the requests that the
 *  app sends to telecom land in [sent] ("answerCall", "playDtmfTone 5" …). */
fun ringCall(app: Application, number: String, sent: MutableList<String>, state: Int = Call.STATE_RINGING): Pair<FcsiInCallService, Call> {
    val service = Robolectric.setupService(FcsiInCallService::class.java)
    val iface = Class.forName("com.android.internal.telecom.IInCallAdapter")
    val binder = Proxy.newProxyInstance(iface.classLoader, arrayOf(iface)) { _, m, a ->
        if (m.name != "asBinder") sent += listOfNotNull(m.name, a?.getOrNull(1)?.takeIf { it is Char }).joinToString(" "); null }
    val adapterClass = Class.forName("android.telecom.InCallAdapter")
    val call = ReflectionHelpers.callConstructor(Call::class.java,
        ClassParameter(Class.forName("android.telecom.Phone"), ReflectionHelpers.getField(service, "mPhone")),
        ClassParameter(String::class.java, "c1"),
        ClassParameter(adapterClass, ReflectionHelpers.callConstructor(adapterClass, ClassParameter(iface, binder))),
        ClassParameter(String::class.java, app.packageName), ClassParameter(Int::class.javaPrimitiveType, 35))
    shadowOf(call).setDetails(CallDetailsBuilder.newBuilder().setHandle(Uri.fromParts("tel", number, null))
        .setState(state).build())
    shadowOf(service).addCall(call); service.onCallAdded(call)
    shadowOf(Looper.getMainLooper()).idle()
    return service to call
}
