package com.example.smsreply

import android.content.Context
import androidx.core.app.NotificationCompat
import java.text.Normalizer

/**
 * Lit la réponse d'un patient (confirmation / annulation) et l'applique à son prochain RDV :
 * préfixe de statut dans le titre et trace dans la description.
 */
object AppointmentStatusUpdater {
    private const val WINDOW_MS = 180L * 24 * 60 * 60 * 1000

    /** Minuscules, sans accents, ponctuation remplacée par des espaces simples. */
    fun normalize(s: String): String =
        Normalizer.normalize(s.lowercase(), Normalizer.Form.NFD)
            .replace(Regex("\\p{Mn}+"), "")
            .replace(Regex("[^\\p{L}\\p{N}]+"), " ")
            .trim()

    private fun containsWord(message: String, words: List<String>): Boolean {
        val padded = " ${normalize(message)} "
        return words.any { w -> normalize(w).let { it.isNotBlank() && padded.contains(" $it ") } }
    }

    /** true = confirme, false = annule, null = ni l'un ni l'autre. Les refus passent d'abord
     *  (« pas ok », « pas d'accord » contiennent un mot de confirmation). */
    fun decisionFrom(context: Context, body: String): Boolean? = when {
        containsWord(body, TemplateStore.getRefuseWords(context)) -> false
        containsWord(body, TemplateStore.getConfirmWords(context)) -> true
        else -> null
    }

    private fun nextAppointment(context: Context, number: String): CalendarHelper.ApptInfo? {
        val now = System.currentTimeMillis()
        return CalendarHelper.getAppointmentsForRange(context, now, now + WINDOW_MS)
            .filter { TemplateStore.sameNumber(it.phone, number) && it.startMillis >= now }
            .minByOrNull { it.startMillis }
    }

    fun applyDecision(context: Context, number: String, name: String?, confirmed: Boolean): Boolean {
        val appt = nextAppointment(context, number) ?: return false
        val ok = CalendarHelper.updateEventTitle(context, appt.id, CalendarHelper.applyStatus(appt.title, confirmed))
        if (ok) CalendarHelper.logReplyReceived(context, appt.id, confirmed)
        return ok
    }

    /** Signale un message non reconnu venant d'un patient qui a un RDV à venir. */
    fun notifyUnrecognizedIfRelevant(context: Context, number: String, name: String?, body: String) {
        if (nextAppointment(context, number) == null) return
        NotificationHelper.post(context, NotificationHelper.NOTIF_INFO + 1, NotificationCompat.Builder(context, NotificationHelper.CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_sms)
            .setContentTitle("Réponse non reconnue : " + (name ?: number))
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true))
    }
}
