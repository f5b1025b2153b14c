/*
 * Sends an SMS through the platform SmsManager after checking the SEND_SMS permission and a
 * non-blank number, reporting every outcome with a short toast and a Boolean result. Toasts are
 * shown directly on the main thread or posted to it from any other thread.
 */
package com.example.smsreply

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.telephony.SmsManager
import android.util.Log
import android.widget.Toast
import androidx.core.content.ContextCompat

/**
 * Envoie un SMS via SmsManager.
 */
object SmsSender {
    private const val TAG = "SmsSender"

    private val mainHandler = Handler(Looper.getMainLooper())

    fun canSend(ctx: Context): Boolean =
        ContextCompat.checkSelfPermission(ctx,
            Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED

    fun send(ctx: Context, phoneNumber: String, message: String): Boolean {
        Log.d(TAG, "Attempting to send SMS to $phoneNumber: $message")
        if (!canSend(ctx)) {
            Log.e(TAG, "Missing SEND_SMS permission")
            toast(ctx, ctx.getString(R.string.err_no_sms_permission))
            return false
        }
        if (phoneNumber.isBlank()) {
            toast(ctx, ctx.getString(R.string.err_no_number))
            return false
        }
        return try {
            // If the service is null, the !! throws, and the catch turns that into a false result
            // with an error toast.
            val smsManager = ctx.getSystemService(SmsManager::class.java)!!

            val parts = smsManager.divideMessage(message)
            if (parts.size > 1) {
                // Text too long for one SMS is split by divideMessage and sent as a multipart
                // message.
                smsManager.sendMultipartTextMessage(phoneNumber, null, parts, null, null)
            } else {
                smsManager.sendTextMessage(phoneNumber, null, message, null, null)
            }
            Log.i(TAG, "SMS sent successfully to $phoneNumber")
            toast(ctx, ctx.getString(R.string.sms_sent))
            // True only means the send call returned without throwing; with null sent and delivery
            // intents, no confirmation is awaited.
            true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to send SMS", e)
            toast(ctx, ctx.getString(R.string.err_send_failed, e.message ?: ""))
            false
        }
    }

    private fun toast(ctx: Context, msg: String) {
        val appCtx = ctx.applicationContext
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(appCtx, msg, Toast.LENGTH_SHORT).show()
        } else {
            mainHandler.post { Toast.makeText(appCtx, msg, Toast.LENGTH_SHORT).show() }
        }
    }
}
