/*
 * Copies new entries of the system call log into the user's chosen calendar as events. sync reads
 * only calls dated after the timestamp kept by TemplateStore and hands each one to insertEvent in
 * date order. It then saves the newest date it saw, so the next run starts after it. Nothing
 * happens when call logging is off or the calendar id is -1, and the running flag keeps runs from
 * overlapping.
 */
package com.example.smsreply

import android.content.ContentValues
import android.content.Context
import android.provider.CalendarContract
import android.provider.CallLog
import android.util.Log
import java.util.TimeZone

/** Synchronise le journal système des appels vers l'agenda choisi par l'utilisateur. */
object CallSyncHelper {
    private const val TAG = "CallSyncHelper"

    /**
     * This guard lets one sync run at a time. The check and the set are taken together under a
     * lock, so of two threads arriving together only one passes.
     */
    @Volatile private var running = false

    fun sync(context: Context) {
        if (!TemplateStore.isCallLoggingEnabled(context)) return
        val calendarId = TemplateStore.getSelectedCalendarId(context)
        if (calendarId == -1L) return
        synchronized(this) { if (running) return; running = true }
        try {
            val lastSync = TemplateStore.getLastCallSync(context)
            var newest = lastSync
            val projection = arrayOf(
                CallLog.Calls.NUMBER,
                CallLog.Calls.CACHED_NAME,
                CallLog.Calls.DATE,
                CallLog.Calls.TYPE,
                CallLog.Calls.DURATION
            )
            // The strict > filter means a call dated exactly at the saved timestamp is not read
            // again. Ascending order makes the last row the newest.
            context.contentResolver.query(
                CallLog.Calls.CONTENT_URI,
                projection,
                CallLog.Calls.DATE + " > ?",
                arrayOf(lastSync.toString()),
                CallLog.Calls.DATE + " ASC"
            )?.use { cursor ->
                val numberIdx   = cursor.getColumnIndex(CallLog.Calls.NUMBER)
                val nameIdx     = cursor.getColumnIndex(CallLog.Calls.CACHED_NAME)
                val dateIdx     = cursor.getColumnIndex(CallLog.Calls.DATE)
                val typeIdx     = cursor.getColumnIndex(CallLog.Calls.TYPE)
                val durationIdx = cursor.getColumnIndex(CallLog.Calls.DURATION)

                while (cursor.moveToNext()) {
                    val number   = cursor.getString(numberIdx) ?: ""
                    val name     = cursor.getString(nameIdx)
                    val date     = cursor.getLong(dateIdx)
                    val type     = cursor.getInt(typeIdx)
                    // A missing duration column gives 0, which insertEvent turns into a one-minute
                    // event.
                    val duration = if (durationIdx >= 0) cursor.getLong(durationIdx) else 0L
                    insertEvent(context, calendarId, number, name, type, date, duration)
                    if (date > newest) newest = date
                }
            }
            // The timestamp is written only when a newer call was seen, so an empty result leaves
            // it as it is.
            if (newest > lastSync) TemplateStore.setLastCallSync(context, newest)
        } catch (e: Exception) {
            Log.w(TAG, "Synchronisation des appels impossible (permission READ_CALL_LOG ?)", e)
        } finally {
            // The flag is cleared in finally, so an exception does not leave every later sync
            // returning at once.
            running = false
        }
    }

    private fun insertEvent(
        context: Context,
        calendarId: Long,
        number: String,
        cachedName: String?,
        type: Int,
        date: Long,
        durationSec: Long
    ) {
        // Failures are caught here rather than in sync, so one rejected insert stops neither the
        // loop nor the timestamp update.
        try {
            // The name falls back from the cached log name to a contacts lookup and then to the
            // fixed label, so the title always has a name.
            val name = cachedName?.takeIf { it.isNotBlank() }
                ?: ContactHelper.getContactName(context, number)
                ?: "Inconnu"

            val typeLabel = when (type) {
                CallLog.Calls.OUTGOING_TYPE  -> "Sortant"
                CallLog.Calls.INCOMING_TYPE  -> "Entrant"
                CallLog.Calls.MISSED_TYPE    -> "Manqué"
                CallLog.Calls.REJECTED_TYPE  -> "Rejeté"
                CallLog.Calls.BLOCKED_TYPE   -> "Bloqué"
                else                         -> "Appel"
            }

            // Durée par défaut d'1 min si l'appel n'a pas de durée
            val endMs = date + (if (durationSec > 0L) durationSec * 1000L else 60_000L)

            // A 90 s call at time t gives an event from t to t+90000 ms. A 0 s call gives t to
            // t+60000.
            val values = ContentValues().apply {
                put(CalendarContract.Events.DTSTART, date)
                put(CalendarContract.Events.DTEND, endMs)
                put(CalendarContract.Events.TITLE, "$name, $number — $typeLabel")
                put(
                    CalendarContract.Events.DESCRIPTION,
                    "Appel $typeLabel\nNom: $name\nNuméro: $number\nDurée: ${durationSec}s\n\nEnregistré par CallMemo."
                )
                put(CalendarContract.Events.CALENDAR_ID, calendarId)
                // The device's current zone id is stored as the event zone. DTSTART and DTEND are
                // the call log's epoch milliseconds.
                put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().id)
            }
            context.contentResolver.insert(CalendarContract.Events.CONTENT_URI, values)
        } catch (e: Exception) {
            Log.w(TAG, "Insertion appel échouée", e)
        }
    }
}
