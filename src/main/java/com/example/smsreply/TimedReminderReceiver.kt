package com.example.smsreply

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Receiver Premium : envoi du SMS de rappel « N h avant » pour les rendez-vous gérés par l'appli.
 *
 * Anti-doublon par `eventId`, par contenu et par numéro via [TimedReminderStore].
 *
 * Garde plan Premium : si l'utilisateur perd Premium, [LicenseManager.isPremiumActive] renvoie
 * false et ce receiver devient inopérant.
 */
class TimedReminderReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Garde Premium + toggle activé. Les deux comptent : un user non-Premium qui a touché
        // au toggle ne reçoit pas de SMS du tout.
        if (!LicenseManager.isPremiumActive(context)) return
        if (!TemplateStore.isReminderBeforeEnabled(context)) return

        // goAsync keeps the broadcast alive while the thread works; finish must run even if
        // process throws, hence the finally.
        val pending = goAsync()
        Thread {
            try {
                // The application context is passed because the receiver's own context is only
                // valid during onReceive.
                process(context.applicationContext)
            } finally {
                pending.finish()
            }
        }.start()
    }

    private fun process(ctx: Context) {
        val now = System.currentTimeMillis()
        // Avant 7 h, rien n'est envoyé ni purgé.
        val hourOfDay = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        // Before 7 h the run returns early, so neither sending nor pruning happens; an appointment
        // inside the window then is only reminded by a later broadcast.
        if (hourOfDay < 7) {
            return
        }
        // Entries whose stored appointment start is more than two hours in the past are dropped,
        // so markers stay valid until shortly after the appointment.
        TimedReminderStore.prune(ctx, now - 2 * 3600_000L)

        // Fenêtre balayée : de "maintenant" à "maintenant + heures + 20 min de tampon".
        val hoursMs = TemplateStore.getReminderBeforeHours(ctx).toLong() * 3_600_000L
        // The window adds 20 min beyond the configured hours, but the loop still skips anything
        // more than hoursMs away. With 3 h set, an appointment 3 h 10 min out is fetched yet not
        // sent.
        val windowEnd = now + hoursMs + 20 * 60_000L
        val appts = CalendarHelper.getAppointmentsForRange(ctx, now, windowEnd)
        if (appts.isEmpty()) return

        val fullName = TemplateStore.getUserFullName(ctx)
        val template = TemplateStore.getReminderBeforeTemplate(ctx)
        val dateFmt = SimpleDateFormat("EEEE d MMMM", Locale.FRANCE)
        val timeFmt = SimpleDateFormat("HH:mm", Locale.FRANCE)

        for (a in appts) {
            val delta = a.startMillis - now
            // Appointments already started or starting now are skipped.
            if (delta < 1) continue
            if (delta > hoursMs) continue   // au-delà de l'heures-avant, on attend
            if (a.phone.isBlank()) continue
            if (!a.viaApp) continue

            // Anti-doublon : un RDV déjà rappelé (quel que soit le type) n'est pas rappelé à nouveau.
            if (TimedReminderStore.wasRemindedAny(ctx, a.id)) continue
            // Never true once wasRemindedAny is false, since that already checks the "t" key.
            if (TimedReminderStore.wasReminded(ctx, a.id)) continue

            // Anti-doublon par contenu : même numéro et même début de RDV, même si l'id d'événement diffère.
            if (TimedReminderStore.wasContentReminded(ctx, a.phone, a.startMillis)) continue
            val eventId = a.id
            if (TimedReminderStore.isBlocked(ctx, eventId)) continue
            // Anti-burst par numéro : pas de second SMS au même numéro pendant le cooldown.
            if (TimedReminderStore.recentlySentTo(ctx, a.phone)) continue

            val rawDate = dateFmt.format(Date(a.startMillis))
            val datePretty = rawDate.replaceFirstChar { it.uppercase() }
            val timePretty = timeFmt.format(Date(a.startMillis))
            val substituted = template
                .replace("{date}", datePretty)
                .replace("{heure}", timePretty)
                .replace("{type}", a.type.ifBlank { "rendez-vous" })
                .replace("{praticien}", fullName)
            val sent = SmsSender.send(ctx, a.phone, substituted)
            // Only a successful send is marked, starts the per-number cooldown and is logged, so a
            // failed SMS is retried on the next run.
            if (sent) {
                TimedReminderStore.markReminded(ctx, eventId, a.startMillis)
                TimedReminderStore.markContentReminded(ctx, a.phone, a.startMillis)
                TimedReminderStore.markSentTo(ctx, a.phone)
                CalendarHelper.logReminderSent(ctx, eventId, "t")
            }
            // Bloque l'event si tous les rappels actifs sont partis.
            TimedReminderStore.markStopIfAllSent(ctx, eventId, a.startMillis,
                veilleEnabled = TemplateStore.isReminderEnabled(ctx),
                jourEnabled = TemplateStore.isReminderBeforeEnabled(ctx))
        }
    }
}
