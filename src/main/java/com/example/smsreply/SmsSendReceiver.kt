package com.example.smsreply

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Reçoit l'intent ACTION_SEND et déclenche l'envoi du SMS.
 */
class SmsSendReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ACTION_SEND) return
        val number = intent.getStringExtra(EXTRA_NUMBER) ?: return
        val message = intent.getStringExtra(EXTRA_MESSAGE) ?: return
        // Nothing is marked when the SMS was not sent, so the notification stays for a retry.
        if (!SmsSender.send(context, number, message)) return

        // Marque la réponse comme envoyée pour cet appel
        context.getSharedPreferences(PhoneStateReceiver.STATE_PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(PhoneStateReceiver.KEY_REPLIED, true).apply()

        // Annule la notification d'appel
        NotificationHelper.cancel(context)
    }

    companion object {
        const val ACTION_SEND = "com.example.smsreply.ACTION_SEND"
        const val EXTRA_NUMBER = "extra_number"
        const val EXTRA_MESSAGE = "extra_message"
    }
}
