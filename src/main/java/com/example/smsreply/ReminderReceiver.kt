package com.example.smsreply

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Déclenché chaque jour (alarme programmée par [ReminderScheduler]).
 * Envoie un SMS de rappel aux patients ayant un RDV demain depuis l'app.
 */
class ReminderReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Plus premium -> aucun rappel automatique.
        if (!LicenseManager.isPremiumActive(context)) return

        if (!TemplateStore.isReminderEnabled(context)) return

        // L'envoi de SMS automatique peut prendre plusieurs secondes : on diffère
        // le travail au-delà du délai de traitement d'un BroadcastReceiver.
        val pending = goAsync()
        // finish() sits in finally so the broadcast is released even when sending throws.
        Thread {
            try {
                sendReminders(context.applicationContext)
            } finally {
                pending.finish()
            }
        }.start()
    }

    private fun sendReminders(context: Context) {
        // Aucun envoi avant 7 h : l'alarme inexacte peut être retardée.
        if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 7) return

        // Purge les entrées antérieures à 2 h.
        TimedReminderStore.prune(context, System.currentTimeMillis() - 2L * 60 * 60 * 1000)

        // Fenêtre [demain 00h00 ; après-demain 00h00[ : un RDV en début de nuit
        // est bien reconnu comme « demain ».
        val tomorrowStart = Calendar.getInstance().apply {
            add(Calendar.DAY_OF_YEAR, 1)
            set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
        }
        // Cloned so that adding a day does not move tomorrowStart. A run at 18:00 covers tomorrow
        // 00:00 up to, but not including, 00:00 the day after.
        val dayAfter = (tomorrowStart.clone() as Calendar).apply {
            add(Calendar.DAY_OF_YEAR, 1)
        }
        val appointments = CalendarHelper.getAppointmentsForRange(
            context, tomorrowStart.timeInMillis, dayAfter.timeInMillis)
        if (appointments.isEmpty()) return

        val senderName = TemplateStore.getUserFullName(context)
        val template = TemplateStore.getReminderTemplate(context)
        val dateFmt = SimpleDateFormat("EEEE d MMMM", Locale.FRANCE)
        val timeFmt = SimpleDateFormat("HH:mm", Locale.FRANCE)

        for (rdv in appointments) {
            // Appointments without a phone number are skipped without being marked, so they are
            // looked at again on every run.
            if (rdv.phone.isBlank()) continue
            // Ce rappel ne concerne qu'un RDV pris via l'app et pas encore
            // couvert par un autre rappel (contrôles locaux uniquement).
            if (!rdv.viaApp) continue
            if (TimedReminderStore.wasRemindedAny(context, rdv.id)) continue
            if (TimedReminderStore.wasReminded(context, rdv.id, "v")) continue
            if (TimedReminderStore.wasContentReminded(context, rdv.phone, rdv.startMillis)) continue
            if (TimedReminderStore.isBlocked(context, rdv.id)) continue
            // Garde-fou cross-RDV : ne pas relancer un numéro qui vient de
            // recevoir un SMS de rappel.
            if (TimedReminderStore.recentlySentTo(context, rdv.phone)) continue

            val dateText = dateFmt.format(Date(rdv.startMillis)).let {
                // Only the first letter is uppercased, using Locale.ROOT. An empty result is left
                // unchanged.
                if (it.isEmpty()) it else it.substring(0, 1).uppercase(Locale.ROOT) + it.substring(1)
            }
            val heureText = timeFmt.format(Date(rdv.startMillis))
            val msg = template
                .replace("{date}", dateText)
                .replace("{heure}", heureText)
                .replace("{type}", rdv.type.ifBlank { "rendez-vous" })
                .replace("{praticien}", senderName)
            // Le RDV n'est marqué comme rappelé, le numéro et le journal mis à
            // jour qu'en cas de succès : un envoi manqué est repris au passage suivant.
            val sent = SmsSender.send(context, rdv.phone, msg)
            if (sent) {
                TimedReminderStore.markReminded(context, rdv.id, rdv.startMillis, "v")
                TimedReminderStore.markContentReminded(context, rdv.phone, rdv.startMillis)
                TimedReminderStore.markSentTo(context, rdv.phone)
                CalendarHelper.logReminderSent(context, rdv.id, "v")
            }
            // Si tous les rappels attendus pour ce RDV sont partis, on le clôt.
            TimedReminderStore.markStopIfAllSent(
                context, rdv.id, rdv.startMillis,
                TemplateStore.isReminderEnabled(context),
                TemplateStore.isReminderBeforeEnabled(context))
        }
    }
}
