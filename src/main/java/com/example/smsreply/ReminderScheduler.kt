/*
 * Schedules two repeating inexact wake-up alarms from the current settings: a daily one at the
 * configured hour that reaches ReminderReceiver, and a fifteen-minute one that reaches
 * TimedReminderReceiver. Each PendingIntent is rebuilt with the same request code and action, so
 * each cancel call matches the alarm set earlier. A disabled setting leaves its alarm cancelled.
 */
package com.example.smsreply

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import java.util.Calendar

/**
 * Programme (et déprogramme) l'envoi des rappels, via AlarmManager.
 *
 * Les appels à [reschedule] sont idempotents : on annule toujours l'alarme
 * précédente avant de (re)programmer, ce qui rend l'opération sûre à rejouer.
 */
object ReminderScheduler {

    /**
     * A cancel only matches an alarm set under the same request code, so changing a code leaves
     * the alarm scheduled under the old one running.
     */
    private const val REQUEST_CODE = 4711
    private const val REQUEST_CODE_TIMED = 4712
    const val ACTION_SEND_REMINDERS = "com.example.smsreply.SEND_REMINDERS"
    const val ACTION_TIMED_REMINDERS = "com.example.smsreply.TIMED_REMINDERS"

    /** (Re)programme les deux alarmes d'après la configuration courante. */
    fun reschedule(context: Context) {
        // Without an AlarmManager, neither alarm is cancelled or set.
        val am = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return

        // Alarme quotidienne
        val pendingDaily = pendingIntent(context)
        am.cancel(pendingDaily)
        if (TemplateStore.isReminderEnabled(context)) {
            val hour = TemplateStore.getReminderHour(context)
            val next = Calendar.getInstance().apply {
                set(Calendar.HOUR_OF_DAY, hour)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
                // Example with hour 8: at 9:30 (or at exactly 8:00:00.000, since the test is <=),
                // the first trigger moves to 8:00 tomorrow.
                if (timeInMillis <= System.currentTimeMillis()) add(Calendar.DAY_OF_YEAR, 1)
            }
            am.setInexactRepeating(
                AlarmManager.RTC_WAKEUP, next.timeInMillis,
                AlarmManager.INTERVAL_DAY, pendingDaily,
            )
        }

        // Alarme des rappels programmés (toutes les 15 min)
        val pendingTimed = timedPendingIntent(context)
        am.cancel(pendingTimed)
        if (TemplateStore.isReminderBeforeEnabled(context)) {
            // The first trigger comes one minute after each reschedule, not on a quarter-hour
            // boundary.
            am.setInexactRepeating(
                AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + 60_000L,
                AlarmManager.INTERVAL_FIFTEEN_MINUTES,
                pendingTimed,
            )
        }
    }

    private fun pendingIntent(context: Context): PendingIntent {
        val intent = Intent(context, ReminderReceiver::class.java).apply {
            action = ACTION_SEND_REMINDERS
        }
        // FLAG_IMMUTABLE keeps the alarm's intent from being changed by whoever fires it.
        return PendingIntent.getBroadcast(
            context, REQUEST_CODE, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    private fun timedPendingIntent(context: Context): PendingIntent {
        val intent = Intent(context, TimedReminderReceiver::class.java).apply {
            action = ACTION_TIMED_REMINDERS
        }
        return PendingIntent.getBroadcast(
            context, REQUEST_CODE_TIMED, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }
}
