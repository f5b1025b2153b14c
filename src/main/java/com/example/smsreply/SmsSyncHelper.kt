package com.example.smsreply

import android.content.Context
import android.net.Uri
import android.provider.Telephony
import android.util.Log

/**
 * Synchronise les SMS récents dans l'agenda dédié.
 * N'historise que les messages plus récents que le dernier sync.
 */
object SmsSyncHelper {
    private const val TAG = "SmsSyncHelper"

    /**
     * The check and the set below are taken together under a lock, so only one of two threads
     * passes the check at once.
     */
    @Volatile private var running = false

    fun sync(context: Context) {
        if (!TemplateStore.isSmsLoggingEnabled(context)) return
        if (TemplateStore.effectiveSmsCalendarId(context) == -1L) return
        synchronized(this) { if (running) return; running = true }   // une synchronisation est déjà en cours
        try {
            val lastSync = TemplateStore.getLastSmsSync(context)
            var newest = lastSync
            val uri = Uri.parse("content://sms")
            val projection = arrayOf("address", "body", "date", "type")
            context.contentResolver.query(
                uri, projection, "date > ?", arrayOf(lastSync.toString()), "date ASC"
            )?.use { cursor ->
                val addressIndex = cursor.getColumnIndex("address")
                val bodyIndex = cursor.getColumnIndex("body")
                val dateIndex = cursor.getColumnIndex("date")
                val typeIndex = cursor.getColumnIndex("type")
                while (cursor.moveToNext()) {
                    // When the type column is missing every row counts as received.
                    val type = if (typeIndex >= 0) cursor.getInt(typeIndex) else Telephony.Sms.MESSAGE_TYPE_INBOX
                    val received = type == Telephony.Sms.MESSAGE_TYPE_INBOX
                    if (!received && type != Telephony.Sms.MESSAGE_TYPE_SENT) continue
                    val address = cursor.getString(addressIndex) ?: continue
                    val body = cursor.getString(bodyIndex) ?: ""
                    val date = cursor.getLong(dateIndex)
                    // A failure inside the loop aborts the sync before the watermark is saved, so
                    // that whole batch is read again next time.
                    CalendarHelper.logSmsToCalendar(context, received, address, body, date)
                    if (date > newest) newest = date
                }
            }
            // The watermark only moves forward; with no new rows it is left as it is.
            if (newest > lastSync) TemplateStore.setLastSmsSync(context, newest)
        } catch (e: Exception) {
            // Permission READ_SMS absente ou autre erreur de lecture
            Log.w(TAG, "Synchronisation SMS impossible (permission READ_SMS ?)", e)
        } finally {
            // Cleared in finally so a failed sync does not block later ones.
            running = false
        }
    }

    fun syncCaptured(context: Context) {
        if (!TemplateStore.isSmsLoggingEnabled(context)) return
        if (TemplateStore.effectiveSmsCalendarId(context) == -1L) return
        
        try {
            val lastLog = TemplateStore.getLastCapturedLog(context)
            // Only captured messages newer than the last logged one are considered.
            val captured = CapturedMessagesStore.getAll(context).filter { it.timestampMs > lastLog }
            if (captured.isEmpty()) return

            // Récupère les SMS existants pour éviter les doublons
            val existingSms = try { SmsHelper.getRecentSms(context, 100) } catch (e: Exception) { emptyList() }
            
            var newestLog = lastLog
            val sortedCaptured = captured.sortedBy { it.timestampMs }
            
            for (msg in sortedCaptured) {
                // Un SMS de même corps à moins de 5 minutes est considéré comme le même message
                val alreadyInCalendar = existingSms.any { smsDb ->
                    smsDb.body.trim() == msg.body.trim() && Math.abs(smsDb.date.time - msg.timestampMs) < 5 * 60 * 1000
                }

                if (!alreadyInCalendar) {
                    // Historise uniquement ce qui manque
                    CalendarHelper.logSmsToCalendar(context, true, msg.number, msg.body, msg.timestampMs, msg.displayName)
                }
                
                // The watermark advances for duplicates too, so they are not checked again.
                if (msg.timestampMs > newestLog) newestLog = msg.timestampMs
            }
            
            TemplateStore.setLastCapturedLog(context, newestLog)
        } catch (e: Exception) {
            Log.w(TAG, "Historisation des messages captés impossible", e)
        }
    }
}
