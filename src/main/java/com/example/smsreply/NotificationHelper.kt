/*
 * Builds and posts the app's notifications on one shared high-importance channel, which manager()
 * creates the first time it is missing. Each kind of notification uses a fixed ID, so a new missed
 * call, proposal or calendar confirmation replaces the previous one of the same kind. The
 * missed-call notification opens PostCallActivity and carries up to three quick-reply actions that
 * broadcast to SmsSendReceiver. The proposal opens AppointmentActivity, with the number and
 * contact name passed as extras. Every notification goes through post(), so a missing notification
 * permission silently drops it instead of crashing.
 */
package com.example.smsreply

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat

/**
 * Notifications : appel manqué (réponses rapides par SMS), proposition de rendez-vous,
 * confirmation d'ajout au calendrier.
 */
object NotificationHelper {
    const val CHANNEL_ID = "smsreply_calls"
    const val NOTIF_CALL = 1001
    const val NOTIF_PROPOSAL = 1002
    const val NOTIF_INFO = 1003

    /**
     * Creates the channel only when the system does not know it yet, so repeated calls are
     * harmless. MonitorService relies on this to have the channel in place before startForeground.
     */
    fun manager(context: Context): NotificationManager {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (nm.getNotificationChannel(CHANNEL_ID) == null) {
            nm.createNotificationChannel(NotificationChannel(CHANNEL_ID, context.getString(R.string.channel_name),
                NotificationManager.IMPORTANCE_HIGH).apply { description = context.getString(R.string.channel_desc) })
        }
        return nm
    }

    fun post(context: Context, id: Int, builder: NotificationCompat.Builder) {
        // Sans POST_NOTIFICATIONS accordée, la notification est simplement omise.
        try { manager(context).notify(id, builder.build()) } catch (_: SecurityException) {}
    }

    /**
     * The request code keeps the call and proposal PendingIntents apart. FLAG_UPDATE_CURRENT makes
     * a reused PendingIntent carry the extras of the latest number.
     */
    private fun activityIntent(context: Context, requestCode: Int, intent: Intent): PendingIntent =
        PendingIntent.getActivity(context, requestCode, intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    /**
     * Removes only the missed-call notification; proposals and calendar confirmations stay.
     */
    fun cancel(context: Context) = manager(context).cancel(NOTIF_CALL)

    fun cancelAppointmentProposal(context: Context) = manager(context).cancel(NOTIF_PROPOSAL)

    /** Appel manqué : chaque modèle est une réponse rapide envoyée par SmsSendReceiver. */
    fun showMissedCall(context: Context, number: String) {
        val name = ContactHelper.getContactName(context, number)
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_sms)
            .setContentTitle(context.getString(R.string.notif_title) + " : " + (name ?: number))
            .setContentText(context.getString(R.string.notif_text))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(activityIntent(context, NOTIF_CALL,
                Intent(context, PostCallActivity::class.java).putExtra("PHONE_NUMBER", number).putExtra("CONTACT_NAME", name)))
        // At most the first three templates become actions. Using the index as request code gives
        // each button its own PendingIntent. Extras do not distinguish PendingIntents, so with a
        // shared request code FLAG_UPDATE_CURRENT would make every button send the last text.
        TemplateStore.getTemplates(context).take(3).forEachIndexed { i, text ->
            val send = Intent(context, SmsSendReceiver::class.java).setAction(SmsSendReceiver.ACTION_SEND)
                .putExtra(SmsSendReceiver.EXTRA_NUMBER, number)
                .putExtra(SmsSendReceiver.EXTRA_MESSAGE, text)
            val pi = PendingIntent.getBroadcast(context, i, send, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            builder.addAction(R.drawable.ic_sms, shortCallLabel(text), pi)
        }
        // Uses the same ID for each missed call, so a second missed call replaces the first
        // notification rather than stacking.
        post(context, NOTIF_CALL, builder)
    }

    /** Propose de fixer un rendez-vous avec ce numéro (ouvre AppointmentActivity). */
    fun showAppointmentProposal(context: Context, number: String) {
        val name = ContactHelper.getContactName(context, number)
        // Auto-cancels on tap. It can be removed without a tap through cancelAppointmentProposal.
        post(context, NOTIF_PROPOSAL, NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_wrdv)
            .setContentTitle("Prendre un rendez-vous ?")
            .setContentText(name ?: number)
            .setAutoCancel(true)
            .setContentIntent(activityIntent(context, NOTIF_PROPOSAL,
                Intent(context, AppointmentActivity::class.java).putExtra("PHONE_NUMBER", number).putExtra("CONTACT_NAME", name))))
    }

    /**
     * Low priority, and it has no content intent, so tapping it only dismisses it.
     */
    fun showCalendarConfirmation(context: Context, title: String) {
        post(context, NOTIF_INFO, NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_wrdv)
            .setContentTitle("Ajouté au calendrier")
            .setContentText(title)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setAutoCancel(true))
    }
}
