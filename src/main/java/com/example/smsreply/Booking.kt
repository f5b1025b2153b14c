package com.example.smsreply

import android.content.ContentValues
import android.content.Context
import android.provider.CalendarContract
import android.util.Log
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Prise de rendez-vous dans l'agenda de RDV : créneaux libres d'un jour, enregistrement et texte
 * de confirmation.
 */
object Booking {

    private const val TAG = "Booking"

    /**
     * Créneaux libres de [day] pour une prestation de [durationMin] minutes : dans les horaires
     * d'ouverture, hors pause déjeuner, un jour ouvrable non fermé, pas dans le passé, et tant que
     * moins de [cabines] RDV de l'agenda de RDV chevauchent le créneau.
     */
    fun availableSlots(context: Context, day: Calendar, durationMin: Int, cabines: Int): List<Calendar> {
        if (durationMin <= 0 || !TemplateStore.isOpenOn(context, day)) return emptyList()
        val midnight = (day.clone() as Calendar).apply {
            set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
        }
        val open = TemplateStore.getOpenMinutes(context)
        val close = TemplateStore.getCloseMinutes(context)
        val lunchStart = TemplateStore.getLunchStartMinutes(context)
        val lunchEnd = TemplateStore.getLunchEndMinutes(context)
        // -1 (ou une pause vide) = pas de pause déjeuner.
        val hasLunch = lunchStart >= 0 && lunchEnd > lunchStart

        fun at(minutes: Int): Calendar = (midnight.clone() as Calendar).apply {
            set(Calendar.HOUR_OF_DAY, minutes / 60); set(Calendar.MINUTE, minutes % 60)
        }

        val busy = CalendarHelper.getBusyEventsForRange(
            context, TemplateStore.getAppointmentCalendarId(context),
            at(open).timeInMillis, at(close).timeInMillis
        )
        val now = System.currentTimeMillis()
        val slots = mutableListOf<Calendar>()
        var m = open
        while (m + durationMin <= close) {
            // Un créneau qui empiète sur la pause reprend à la fin de celle-ci.
            if (hasLunch && m < lunchEnd && m + durationMin > lunchStart) {
                m = lunchEnd
                continue
            }
            val start = at(m)
            val startMillis = start.timeInMillis
            val endMillis = startMillis + durationMin * 60_000L
            val overlapping = busy.count { it.startMillis < endMillis && it.endMillis > startMillis }
            if (startMillis >= now && overlapping < cabines) slots.add(start)
            m += durationMin
        }
        return slots
    }

    /**
     * Écrit le RDV dans l'agenda de RDV, avec les lignes "Patient:", "Tel:", "Soin:" et le
     * marqueur de l'application que relit [CalendarHelper.getAppointmentsForRange].
     * false si aucun agenda de RDV n'est défini ou si l'écriture échoue.
     */
    fun book(context: Context, name: String, number: String, typeName: String, durationMin: Int, slotMillis: Long): Boolean {
        val calendarId = TemplateStore.getAppointmentCalendarId(context)
        if (calendarId == -1L) return false
        return try {
            val values = ContentValues().apply {
                put(CalendarContract.Events.DTSTART, slotMillis)
                put(CalendarContract.Events.DTEND, slotMillis + durationMin * 60_000L)
                put(CalendarContract.Events.TITLE, "$name — $typeName")
                put(
                    CalendarContract.Events.DESCRIPTION,
                    "Patient: $name\nTel: $number\nSoin: $typeName\nEnregistré par Assistant Cabinet."
                )
                put(CalendarContract.Events.CALENDAR_ID, calendarId)
                put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().id)
            }
            context.contentResolver.insert(CalendarContract.Events.CONTENT_URI, values) != null
        } catch (e: Exception) {
            Log.e(TAG, "Erreur lors de l'enregistrement du RDV", e)
            false
        }
    }

    /** Texte de confirmation envoyé au patient ; les coordonnées du cabinet suivent si renseignées. */
    fun confirmationSms(context: Context, typeName: String, durationMin: Int, slotMillis: Long): String {
        val date = SimpleDateFormat("EEEE d MMMM 'à' HH'h'mm", Locale.FRANCE).format(Date(slotMillis))
        val details = TemplateStore.getUserFullDetails(context)
        return buildString {
            append("Bonjour, votre rendez-vous ($typeName, $durationMin min) est enregistré le $date.\n")
            append("Répondez OUI pour confirmer ou NON pour annuler.")
            if (details.isNotBlank()) append("\n\n").append(details.trim())
        }
    }
}
