package com.example.smsreply

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Proposition et envoi des prochains rendez-vous à un numéro entrant.
 */
object AppointmentSmsHelper {

    /**
     * One entry per number key, valued with the day it was last sent.
     */
    private const val THROTTLE_PREFS = "smsreply_agenda_throttle"

    /** Clé de limitation : les 9 derniers chiffres du numéro. */
    private fun throttleKey(number: String): String =
        number.filter { it.isDigit() }.takeLast(9)

    /**
     * Tag such as 20240315, compared as a string; the key never resets, it only stops matching on
     * a new day.
     */
    private fun todayTag(): String =
        SimpleDateFormat("yyyyMMdd", Locale.FRANCE).format(Date())

    /** true si aucun envoi n'a encore été fait aujourd'hui pour [number]. */
    fun canSendToday(context: Context, number: String): Boolean {
        val key = throttleKey(number)
        // A number with no digits is never allowed, so it cannot share one empty key.
        if (key.isBlank()) return false
        return context.getSharedPreferences(THROTTLE_PREFS, Context.MODE_PRIVATE)
            .getString(key, null) != todayTag()
    }

    /** Mémorise qu'un envoi a été fait aujourd'hui pour [number]. */
    fun markSentToday(context: Context, number: String) {
        val key = throttleKey(number)
        if (key.isBlank()) return
        context.getSharedPreferences(THROTTLE_PREFS, Context.MODE_PRIVATE)
            .edit().putString(key, todayTag()).commit()
    }

    /** Le message contient-il un mot du lexique d'agenda ? */
    fun isAgendaRequest(context: Context, text: String): Boolean {
        // Padding both sides with spaces makes contains match whole words only, even at the start
        // or end of the message.
        val normalizedMessage = " ${AppointmentStatusUpdater.normalize(text)} "
        return TemplateStore.getAgendaWords(context).any { word ->
            val normalizedWord = AppointmentStatusUpdater.normalize(word)
            normalizedWord.isNotBlank() && normalizedMessage.contains(" $normalizedWord ")
        }
    }

    /**
     * Construit l'SMS des prochains rendez-vous à venir pour [number] ; null s'il n'y en
     * a aucun.
     */
    fun buildUpcoming(context: Context, number: String, patientName: String?): String? {
        if (number.isBlank()) return null
        val now = System.currentTimeMillis()
        // Window is now to now plus 180 days, 15,552,000,000 ms.
        val upcoming = CalendarHelper
            .getAppointmentsForRange(context, now, now + 180L * 24 * 60 * 60 * 1000)
            .filter { TemplateStore.sameNumber(it.phone, number) }
            .filter { it.startMillis >= now && CalendarHelper.statusOf(it.title) != 2 }
            .sortedBy { it.startMillis }
        if (upcoming.isEmpty()) return null

        // Created per call because SimpleDateFormat is not thread safe.
        val formatter = SimpleDateFormat("EEEE d MMMM 'à' HH'h'mm", Locale.FRANCE)
        val safeName = patientName?.trim()?.takeIf { it.isNotBlank() }

        return buildString {
            append(if (safeName != null) "Bonjour $safeName," else "Bonjour,").append('\n')
            append(
                if (upcoming.size == 1) "votre prochain rendez-vous :"
                else "vos prochains rendez-vous :"
            ).append('\n')
            upcoming.forEach { appointment ->
                val dateLabel = formatter.format(Date(appointment.startMillis))
                    .replaceFirstChar { it.uppercase() }
                val reason = appointment.type.trim()
                append("- ").append(dateLabel)
                if (reason.isNotBlank()) append(" (").append(reason).append(")")
                append('\n')
            }
            append("À bientôt.")
        }.trim()
    }

    /** Construit et envoie l'SMS des rendez-vous à venir ; false si rien à envoyer. */
    fun sendUpcoming(context: Context, number: String, patientName: String?): Boolean {
        val text = buildUpcoming(context, number, patientName) ?: return false
        return SmsSender.send(context.applicationContext, number, text)
    }
}
