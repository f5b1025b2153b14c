package com.example.smsreply

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.telephony.SmsManager
import com.example.smsreply.stubs.DeviceProviders
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** Each test's phone: the stand-in providers registered afresh, the contact cache emptied, and SMS
 *  sending as on a phone (SDK 35's divideMessage asks the absent SMS service for the default
 *  subscription: one is named). */
fun installDevice(ctx: Application) {
    DeviceProviders.install(); ContactHelper.clearCache()
    shadowOf(ctx).grantPermissions(Manifest.permission.SEND_SMS)
    shadowOf(ctx.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING, true)
    ReflectionHelpers.setField(ctx.getSystemService(SmsManager::class.java), "mSubId", 1)
}
