/*
 * Handles incoming SMS broadcasts: it joins the message parts, classifies the text with
 * decisionFrom and saves a one-line diagnostic through TemplateStore. It then keeps the broadcast
 * alive with goAsync while a background thread waits, runs SmsSyncHelper.sync and passes the reply
 * to ReplyProcessor tagged "SMS". The pending result is finished in every case.
 */
package com.example.smsreply

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Récepteur d'SMS : enregistre un diagnostic de la réponse reçue
 * (classification « confirmé/annulé » via AppointmentStatusUpdater.decisionFrom),
 * puis, en arrière-plan et après un court délai, synchronise les SMS et traite
 * la réponse.
 */
class ConfirmationSmsReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Telephony.Sms.Intents.SMS_RECEIVED_ACTION) return
        val messages = Telephony.Sms.Intents.getMessagesFromIntent(intent)
        if (messages.isNullOrEmpty()) return
        // The sender and timestamp come from the first part only, and a null address drops the
        // message.
        val number = messages[0].originatingAddress ?: return
        // Multipart segments are concatenated, and any null part body counts as empty.
        val body = messages.joinToString("") { it.messageBody ?: "" }.trim()
        val smsTs = try { messages[0].timestampMillis } catch (_: Exception) { System.currentTimeMillis() }
        val decision = AppointmentStatusUpdater.decisionFrom(context, body)
        // The diagnostic uses the device's current time in French format, not the SMS timestamp.
        val timeStr = SimpleDateFormat("dd/MM HH:mm", Locale.FRANCE).format(Date())
        val verdict = when (decision) {
            true -> "→ CONFIRMÉ"
            false -> "→ ANNULÉ"
            null -> "→ ignoré"
        }
        TemplateStore.setLastSmsDiag(context, "$timeStr — de $number : « ${body.take(30)} » $verdict")
        val app = context.applicationContext
        // goAsync lets the thread keep working after onReceive returns, until finish is called.
        val pending = goAsync()
        Thread {
            try {
                // Court délai avant la synchronisation.
                Thread.sleep(1500)
                SmsSyncHelper.sync(app)
                ReplyProcessor.process(app, number, null, body, smsTs, "SMS")
            } catch (_: Exception) { } finally {
                // Runs in finally, so the broadcast is released even when sync or process throws.
                pending.finish()
            }
        }.start()
    }
}
