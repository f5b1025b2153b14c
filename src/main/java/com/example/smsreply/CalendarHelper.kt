/*
 * CalendarHelper wraps the Android calendar content provider: it lists the device calendars,
 * inserts call and SMS history events into calendars chosen through TemplateStore, and reads,
 * counts, moves, retitles, deletes and annotates appointment events. An appointment's status lives
 * only in its title as an emoji prefix: statusOf reads it, stripStatus removes it, applyStatus
 * replaces it, and updateEventTitle writes the result back. Appointment details are parsed from
 * labelled lines in the event description, and reminder and reply tracking append lines to that
 * same description by reading it and then updating it. Every provider call sits in a try/catch
 * that logs the error and turns it into an empty list, zero, false or a silent return, so nothing
 * is thrown to callers. A calendar id of -1 means no calendar is configured, and methods that take
 * or look up an id check for it before touching the provider.
 */
package com.example.smsreply

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.provider.CalendarContract
import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Accès au Content Provider du Calendrier Android.
 *
 * Permet de lister les calendriers disponibles, d'y écrire l'historique des appels et des SMS,
 * et de lire ou modifier les rendez-vous du calendrier cabinet.
 * Nécessite les permissions READ_CALENDAR et WRITE_CALENDAR.
 */
object CalendarHelper {

    private const val TAG = "CalendarHelper"

    /**
     * One row of the Calendars table. A null display name becomes "Inconnu" and a null account
     * becomes an empty string, so both fields are never null.
     */
    data class CalendarInfo(val id: Long, val name: String, val account: String)

    /** Liste les calendriers disponibles sur l'appareil. */
    fun getAvailableCalendars(context: Context): List<CalendarInfo> {
        val list = mutableListOf<CalendarInfo>()
        /**
         * Asks only for the three columns read below, so the looked-up column indices are always
         * present in the cursor.
         */
        val projection = arrayOf(
            CalendarContract.Calendars._ID,
            CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
            CalendarContract.Calendars.ACCOUNT_NAME
        )
        try {
            // query may return null, in which case the use block is skipped and the list stays
            // empty; use closes the cursor even if reading throws.
            context.contentResolver.query(
                CalendarContract.Calendars.CONTENT_URI, projection, null, null, null
            )?.use { cursor ->
                val idIdx = cursor.getColumnIndex(CalendarContract.Calendars._ID)
                val nameIdx = cursor.getColumnIndex(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME)
                val accIdx = cursor.getColumnIndex(CalendarContract.Calendars.ACCOUNT_NAME)
                // The cursor starts before the first row, so this loop visits every row once and
                // adds nothing when there are no calendars.
                while (cursor.moveToNext()) {
                    list.add(
                        CalendarInfo(
                            cursor.getLong(idIdx),
                            cursor.getString(nameIdx) ?: "Inconnu",
                            cursor.getString(accIdx) ?: ""
                        )
                    )
                }
            }
        } catch (e: Exception) {
            // A failure part-way through, such as a missing calendar permission, is only logged,
            // so the caller receives whatever was collected before it, possibly an empty list.
            Log.e(TAG, "Erreur lors de la lecture des calendriers", e)
        }
        return list
    }

    /** Marqueurs de statut pour les RDV posés dans le planning du cabinet. */
    const val MARK_CONFIRMED = "✅"
    /**
     * These emoji prefixes are the only place an appointment's confirmed or declined status is
     * stored; statusOf, stripStatus and applyStatus all depend on them.
     */
    const val MARK_DECLINED = "❌"

    /** Statut d'un RDV d'après son préfixe dans le titre : 1 confirmé, 2 annulé, 0 en attente. */
    fun statusOf(title: String): Int = when {
        // The confirmed prefix is tested first, and leading whitespace is ignored, so "  ❌ Dupont"
        // gives 2, while a title with neither prefix gives 0.
        title.trimStart().startsWith(MARK_CONFIRMED) -> 1
        title.trimStart().startsWith(MARK_DECLINED) -> 2
        else -> 0
    }

    /** Enlève le préfixe de statut éventuel pour afficher le titre "nu". */
    fun stripStatus(title: String): String =
        title.trimStart().removePrefix(MARK_CONFIRMED).removePrefix(MARK_DECLINED).trim()

    /** Réécrit le préfixe de statut d'un titre : confirmé (✅) ou annulé (❌). */
    fun applyStatus(title: String, confirmed: Boolean): String =
        (if (confirmed) "$MARK_CONFIRMED " else "$MARK_DECLINED ") + stripStatus(title)

    /**
     * Enregistre un appel dans le calendrier choisi par l'utilisateur.
     */
    fun logCallToCalendar(context: Context, type: String, phoneNumber: String, startTime: Long, endTime: Long) {
        // Call history uses the selected calendar id, while SMS history goes through a separate
        // effectiveSmsCalendarId lookup.
        val calendarId = TemplateStore.getSelectedCalendarId(context)
        // Both the -1 id and the logging toggle must pass before any contact lookup or insert
        // happens.
        if (calendarId == -1L) return // Journalisation désactivée
        if (!TemplateStore.isCallLoggingEnabled(context)) return // toggle coupé via l'app

        try {
            // The contact lookup is inside the try block, so a failure here is logged like an
            // insert failure and no event is written.
            val contactName = ContactHelper.getContactName(context, phoneNumber) ?: "Inconnu"
            val title = "$contactName, $phoneNumber $type"
            // Guarantees a positive duration: if endTime is not after startTime, for example both
            // at 1000, the event runs from 1000 to 2000, one second long.
            val safeEndTime = if (endTime > startTime) endTime else startTime + 1000L

            val values = ContentValues().apply {
                put(CalendarContract.Events.DTSTART, startTime)
                put(CalendarContract.Events.DTEND, safeEndTime)
                put(CalendarContract.Events.TITLE, title)
                put(CalendarContract.Events.DESCRIPTION, "Enregistré par PrisiaCall.\nNom: $contactName\nNuméro: $phoneNumber\nType: $type")
                put(CalendarContract.Events.CALENDAR_ID, calendarId)
                // The provider requires a time zone for timed events, and the device default is
                // used here.
                put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().id)
            }

            // insert returns the new event's URI, or null if nothing was created. The confirmation
            // notification is shown only when an event was actually inserted.
            val uri = context.contentResolver.insert(CalendarContract.Events.CONTENT_URI, values)
            if (uri != null) {
                NotificationHelper.showCalendarConfirmation(context, title)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Erreur lors de l'ajout de l'appel au calendrier", e)
        }
    }

    /** Un rendez-vous lu dans le calendrier cabinet (planning avec infos patient) */
    data class ApptInfo(
        val id: Long,
        val title: String,
        val startMillis: Long,
        val durationMin: Int,
        val phone: String,
        val type: String,
        val patient: String,
        /** Créé via l'application (marqueur dans la description) */
        val viaApp: Boolean
    )

    /**
     * Finds the first description line whose trimmed text starts with the label and returns what
     * follows the label, trimmed, or an empty string if there is no such line. For example, label
     * "Tel:" on the line "  Tel: 0600 " gives "0600".
     */
    private fun extractField(description: String, label: String): String {
        val line = description.lineSequence().firstOrNull { it.trim().startsWith(label) } ?: return ""
        return line.substringAfter(label).trim()
    }

    /**
     * Historise un SMS reçu ou envoyé dans le calendrier choisi par l'utilisateur.
     */
    fun logSmsToCalendar(context: Context, received: Boolean, number: String, body: String, timeMillis: Long, nameHint: String? = null) {
        // The SMS path is gated the same way as call logging, by a -1 calendar id and then by its
        // own toggle.
        val calendarId = TemplateStore.effectiveSmsCalendarId(context)
        if (calendarId == -1L) return // Journalisation SMS désactivée
        if (!TemplateStore.isSmsLoggingEnabled(context)) return // toggle coupé via l'app

        try {
            // nameHint : nom fourni par l'appelant, sinon résolu via les contacts.
            val contactName = if (!nameHint.isNullOrBlank()) nameHint
                else ContactHelper.getContactName(context, number) ?: "Inconnu"
            // The direction label is used in both the title and the first line of the description.
            val directionLabel = if (received) "SMS reçu" else "SMS envoyé"
            val title = "$contactName, $number — $directionLabel"
            // Description layout: direction, name line, number line, a blank line, the raw message
            // body, a blank line and a closing marker line.
            val description = buildString {
                append("$directionLabel\n")
                append("Nom: $contactName\n")
                append("Numéro: $number\n\n")
                append(body)
                append("\n\nEnregistré par PrisiaCall.")
            }

            val values = ContentValues().apply {
                put(CalendarContract.Events.DTSTART, timeMillis)
                // SMS events are given a fixed one-minute length starting at the message time.
                put(CalendarContract.Events.DTEND, timeMillis + 60_000L)
                put(CalendarContract.Events.TITLE, title)
                put(CalendarContract.Events.DESCRIPTION, description)
                put(CalendarContract.Events.CALENDAR_ID, calendarId)
                put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().id)
            }
            // The insert result is not checked here, so unlike calls, logging an SMS shows no
            // confirmation notification.
            context.contentResolver.insert(CalendarContract.Events.CONTENT_URI, values)
        } catch (e: Exception) {
            Log.e(TAG, "Erreur historisation SMS", e)
        }
    }

    /**
     * Représente une plage bloquée dans l'agenda.
     */
    data class BusyRange(val startMillis: Long, val endMillis: Long, val title: String)

    /**
     * Récupère tous les rendez-vous sur une plage donnée pour un calendrier spécifique.
     */
    fun getBusyEventsForRange(context: Context, calendarId: Long, startMillis: Long, endMillis: Long): List<BusyRange> {
        /**
         * With no calendar configured, the method returns an empty list at once, without querying
         * the provider.
         */
        if (calendarId == -1L) return emptyList()
        val events = mutableListOf<BusyRange>()
        
        val projection = arrayOf(
            CalendarContract.Events.DTSTART,
            CalendarContract.Events.DTEND,
            CalendarContract.Events.TITLE
        )
        
        // On cherche les événements qui chevauchent la période (début avant la fin cible ET fin après le début cible)
        val selection = "(${CalendarContract.Events.CALENDAR_ID} = ?) AND ((${CalendarContract.Events.DTSTART} < ? AND ${CalendarContract.Events.DTEND} > ?))"
        /**
         * The argument order must match the placeholders: calendar id, then endMillis for the
         * DTSTART bound, then startMillis for the DTEND bound. For a 10:00–11:00 range, an event
         * from 9:30 to 10:00 is excluded and one from 9:30 to 10:01 is included, because both
         * comparisons are strict.
         */
        val selectionArgs = arrayOf(calendarId.toString(), endMillis.toString(), startMillis.toString())

        try {
            context.contentResolver.query(
                CalendarContract.Events.CONTENT_URI, projection, selection, selectionArgs, null
            )?.use { cursor ->
                while (cursor.moveToNext()) {
                    // Positional indices follow the projection order: start, end, title. A null
                    // title is stored as an empty string.
                    val start = cursor.getLong(0)
                    val end = cursor.getLong(1)
                    val title = cursor.getString(2) ?: ""
                    events.add(BusyRange(start, end, title))
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Erreur lors de la vérification des disponibilités", e)
        }
        return events
    }

    /**
     * Compte les rendez-vous d'un calendrier cabinet sur une plage donnée. Même logique de
     * chevauchement que [getBusyEventsForRange], mais renvoie juste un décompte.
     */
    fun getAppointmentCount(context: Context, calendarId: Long, startMillis: Long, endMillis: Long): Int {
        // Uses the same strict overlap test and argument order as getBusyEventsForRange, but only
        // the row count is used.
        if (calendarId == -1L) return 0
        var count = 0
        val projection = arrayOf(CalendarContract.Events._ID)
        val selection = "(${CalendarContract.Events.CALENDAR_ID} = ?) AND ((${CalendarContract.Events.DTSTART} < ? AND ${CalendarContract.Events.DTEND} > ?))"
        val selectionArgs = arrayOf(calendarId.toString(), endMillis.toString(), startMillis.toString())
        try {
            context.contentResolver.query(
                CalendarContract.Events.CONTENT_URI, projection, selection, selectionArgs, null
            )?.use { cursor -> count = cursor.count }
        } catch (e: Exception) {
            Log.e(TAG, "Erreur lors de la vérification des disponibilités", e)
        }
        return count
    }

    /** Supprime un rendez-vous du calendrier cabinet depuis l'application */
    fun deleteEvent(context: Context, eventId: Long): Boolean {
        return try {
            // The event's own URI is the events content URI with the id appended, so the delete
            // targets only that row.
            val uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId)
            // Returns true only if the provider reports at least one deleted row. An unknown id
            // gives false without an exception.
            context.contentResolver.delete(uri, null, null) > 0
        } catch (e: Exception) {
            Log.e(TAG, "Erreur suppression RDV", e)
            false
        }
    }

    /** Déplace un rendez-vous vers un nouveau créneau de la durée donnée */
    fun moveEvent(context: Context, eventId: Long, newStartMillis: Long, durationMin: Int): Boolean {
        return try {
            val uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId)
            val values = ContentValues().apply {
                put(CalendarContract.Events.DTSTART, newStartMillis)
                // durationMin is multiplied by a Long literal, so the product is computed in Long;
                // for example, 45 minutes gives an end 2,700,000 ms after the new start.
                put(CalendarContract.Events.DTEND, newStartMillis + durationMin * 60_000L)
            }
            // Only DTSTART and DTEND change; title and description are left as they are.
            context.contentResolver.update(uri, values, null, null) > 0
        } catch (e: Exception) {
            Log.e(TAG, "Erreur déplacement RDV", e)
            false
        }
    }

    /** Met à jour uniquement le titre d'un rendez-vous. */
    fun updateEventTitle(context: Context, eventId: Long, newTitle: String): Boolean {
        return try {
            val uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId)
            val values = ContentValues().apply {
                put(CalendarContract.Events.TITLE, newTitle)
            }
            // Returns true only when a row was updated. Status changes made with applyStatus are
            // stored through this method.
            context.contentResolver.update(uri, values, null, null) > 0
        } catch (e: Exception) {
            Log.e(TAG, "Erreur mise à jour du RDV", e)
            false
        }
    }

    /**
     * Trace l'envoi d'un rappel directement dans la fiche du RDV (description).
     * @param kind "v" (rappel de veille) ou autre chose (rappel du jour).
     * Idempotent : ne duplique pas si ce rappel est déjà tracé.
     */
    fun logReminderSent(context: Context, eventId: Long, kind: String): Boolean {
        return try {
            val uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId)
            // The current description is read first because the new line is appended to it rather
            // than replacing it. A missing event or a null description leaves it empty.
            var desc = ""
            context.contentResolver.query(uri, arrayOf(CalendarContract.Events.DESCRIPTION), null, null, null)
                ?.use { c -> if (c.moveToFirst()) desc = c.getString(0) ?: "" }
            val label = if (kind == "v") "Rappel veille" else "Rappel jour"
            // The duplicate check looks for the label followed by " :" anywhere in the
            // description, so the day-before and same-day reminders are each recorded at most
            // once. When the label is already there, the method returns true without writing
            // anything.
            if (desc.contains("$label :")) return true // déjà tracé
            // The stamp is the current device time, formatted as day/month, then hour and minute
            // with a literal "h", using French locale rules.
            val stamp = SimpleDateFormat("dd/MM 'à' HH'h'mm", Locale.FRANCE).format(Date())
            val line = "$label : envoyé le $stamp"
            // trimEnd removes trailing blank lines and spaces so the new line directly follows the
            // existing text. An empty or blank description is replaced by the line alone.
            val newDesc = if (desc.isNotBlank()) desc.trimEnd() + "\n" + line else line
            val values = ContentValues().apply { put(CalendarContract.Events.DESCRIPTION, newDesc) }
            // Because the read and the update are separate provider calls, a description change
            // made between them by another writer would be overwritten.
            context.contentResolver.update(uri, values, null, null) > 0
        } catch (e: Exception) {
            Log.e(TAG, "Erreur trace rappel dans le RDV", e); false
        }
    }

    /**
     * Trace la réponse reçue du patient directement dans la fiche du RDV (description).
     */
    fun logReplyReceived(context: Context, eventId: Long, confirmed: Boolean): Boolean {
        return try {
            val uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId)
            var desc = ""
            context.contentResolver.query(uri, arrayOf(CalendarContract.Events.DESCRIPTION), null, null, null)
                ?.use { c -> if (c.moveToFirst()) desc = c.getString(0) ?: "" }
            // Unlike logReminderSent, this has no duplicate check, so every call appends another
            // timestamped reply line with the confirmed or cancelled outcome.
            val line = "Réponse reçue le ${SimpleDateFormat("dd/MM 'à' HH'h'mm", Locale.FRANCE).format(Date())} : ${if (confirmed) "confirmé" else "annulé"}"
            val newDesc = if (desc.isNotBlank()) desc.trimEnd() + "\n" + line else line
            val values = ContentValues().apply { put(CalendarContract.Events.DESCRIPTION, newDesc) }
            context.contentResolver.update(uri, values, null, null) > 0
        } catch (e: Exception) {
            Log.e(TAG, "Erreur trace réponse dans le RDV", e); false
        }
    }

    /** Lit les rendez-vous du calendrier cabinet sur une plage donnée (planning) */
    fun getAppointmentsForRange(context: Context, startMillis: Long, endMillis: Long): List<ApptInfo> {
        // Appointments come from a separately configured calendar, and no calendar (-1) gives an
        // empty list without querying.
        val calendarId = TemplateStore.getAppointmentCalendarId(context)
        if (calendarId == -1L) return emptyList()

        val appointments = mutableListOf<ApptInfo>()
        val projection = arrayOf(
            CalendarContract.Events._ID,
            CalendarContract.Events.TITLE,
            CalendarContract.Events.DTSTART,
            CalendarContract.Events.DTEND,
            CalendarContract.Events.DESCRIPTION
        )
        // Unlike the overlap test used elsewhere, this keeps only events whose start lies in the
        // range, including startMillis and excluding endMillis, and skips rows flagged as deleted.
        // An appointment that starts before startMillis is left out even if it runs into the
        // range.
        val selection = "(${CalendarContract.Events.CALENDAR_ID} = ?) AND " +
                "(${CalendarContract.Events.DTSTART} >= ?) AND (${CalendarContract.Events.DTSTART} < ?) AND " +
                "(${CalendarContract.Events.DELETED} != 1)"
        val selectionArgs = arrayOf(calendarId.toString(), startMillis.toString(), endMillis.toString())

        try {
            // Results are ordered by start time, so the list is in chronological order.
            context.contentResolver.query(
                CalendarContract.Events.CONTENT_URI, projection, selection, selectionArgs,
                "${CalendarContract.Events.DTSTART} ASC"
            )?.use { cursor ->
                val idIdx = cursor.getColumnIndex(CalendarContract.Events._ID)
                val titleIdx = cursor.getColumnIndex(CalendarContract.Events.TITLE)
                val startIdx = cursor.getColumnIndex(CalendarContract.Events.DTSTART)
                val endIdx = cursor.getColumnIndex(CalendarContract.Events.DTEND)
                val descIdx = cursor.getColumnIndex(CalendarContract.Events.DESCRIPTION)
                while (cursor.moveToNext()) {
                    // A null description becomes an empty string, so the field lookups below give
                    // empty strings and viaApp is false.
                    val desc = cursor.getString(descIdx) ?: ""
                    val start = cursor.getLong(startIdx)
                    val end = cursor.getLong(endIdx)
                    // The duration is in whole minutes, rounded down: 3,599,999 ms gives 59. When
                    // the end is not after the start, 30 minutes is used instead. Phone, care type
                    // and patient come from the "Tel:", "Soin:" and "Patient:" description lines,
                    // and viaApp is true when either of two marker strings appears anywhere in the
                    // description.
                    appointments.add(
                        ApptInfo(
                            id = cursor.getLong(idIdx),
                            title = cursor.getString(titleIdx) ?: "",
                            startMillis = start,
                            durationMin = if (end > start) ((end - start) / 60_000L).toInt() else 30,
                            phone = extractField(desc, "Tel:"),
                            type = extractField(desc, "Soin:"),
                            patient = extractField(desc, "Patient:"),
                            viaApp = desc.contains("PrisiaCall") || desc.contains("Assistant Cabinet")
                        )
                    )
                }
            }
        } catch (e: Exception) {
            // A read error is only logged, so any appointments already added are still returned.
            Log.e(TAG, "Erreur lecture des RDV", e)
        }
        return appointments
    }
}
