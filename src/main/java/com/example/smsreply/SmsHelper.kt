/*
 * Reads SMS rows from the Android SMS content provider and turns them into SmsEntry values, newest
 * first. getRecentSms and getSmsForNumber both query the whole sms table sorted by date
 * descending, keep only inbox and sent rows, and stop once limit entries are collected;
 * getSmsForNumber also filters by TemplateStore.sameNumber and leaves the address empty.
 * isRecentReceivedSms queries only the inbox for rows inside a time window and compares bodies
 * after AppointmentStatusUpdater.normalize. Read errors are caught, so the list methods return
 * whatever was gathered and the check returns false.
 */
package com.example.smsreply

import android.content.Context
import android.net.Uri
import android.provider.Telephony
import android.util.Log
import java.util.Date

object SmsHelper {
    private const val TAG = "SmsHelper"

    /**
     * Received is true for inbox rows and false for sent rows; date is built from the provider's
     * millisecond timestamp.
     */
    data class SmsEntry(
        val body: String,
        val date: Date,
        val received: Boolean,
        /** Destinataire/expéditeur (vide si non renseigné). */
        val address: String = ""
    )

    /** Les [limit] SMS reçus ou envoyés les plus récents, tous expéditeurs confondus.
     *  Chaque entrée porte son expéditeur/destinataire. Requiert READ_SMS. */
    fun getRecentSms(context: Context, limit: Int = 40): List<SmsEntry> {
        val list = mutableListOf<SmsEntry>()
        /**
         * The root sms URI spans every box, so the type column is what separates received from
         * sent messages.
         */
        val uri = Uri.parse("content://sms")
        val projection = arrayOf("address", "body", "date", "type")
        try {
            // A null cursor leaves the list empty, and use closes the cursor even when reading a
            // row throws.
            context.contentResolver.query(uri, projection, null, null, "date DESC")?.use { cursor ->
                val addressIndex = cursor.getColumnIndex("address")
                val bodyIndex = cursor.getColumnIndex("body")
                val dateIndex = cursor.getColumnIndex("date")
                val typeIndex = cursor.getColumnIndex("type")

                // Skipped rows do not count toward limit, so a table full of drafts or rows
                // without an address is scanned to the end; a limit of 0 yields an empty list.
                while (cursor.moveToNext() && list.size < limit) {
                    val address = cursor.getString(addressIndex) ?: continue
                    // When the type column is absent, every row is treated as received in the
                    // inbox.
                    val type = if (typeIndex >= 0) cursor.getInt(typeIndex) else Telephony.Sms.MESSAGE_TYPE_INBOX
                    val received = type == Telephony.Sms.MESSAGE_TYPE_INBOX
                    if (!received && type != Telephony.Sms.MESSAGE_TYPE_SENT) continue
                    val body = cursor.getString(bodyIndex) ?: ""
                    val dateMillis = cursor.getLong(dateIndex)
                    list.add(SmsEntry(body, Date(dateMillis), received, address))
                }
            }
        } catch (e: Exception) {
            // An exception partway through the scan still returns the entries added before it.
            Log.e(TAG, "Erreur lecture SMS récents", e)
        }
        return list
    }

    /** Un SMS de [number] avec le même corps (normalisé) est-il arrivé dans la boîte
     *  de réception depuis moins de [withinMillis] ? */
    fun isRecentReceivedSms(context: Context, number: String, body: String,
                            withinMillis: Long): Boolean {
        if (number.isBlank() || body.isBlank()) return false
        val target = AppointmentStatusUpdater.normalize(body)
        // Example: with withinMillis 600000 and a current time of 5000000, since is "4400000", so
        // only inbox rows dated at or after that are read.
        val since = (System.currentTimeMillis() - withinMillis).toString()
        return try {
            context.contentResolver.query(
                Uri.parse("content://sms/inbox"),
                arrayOf("address", "body", "date"),
                "date >= ?", arrayOf(since), "date DESC"
            )?.use { cursor ->
                val addressIndex = cursor.getColumnIndex("address")
                val bodyIndex = cursor.getColumnIndex("body")
                var found = false
                while (cursor.moveToNext()) {
                    val address = cursor.getString(addressIndex) ?: continue
                    // Only rows whose address TemplateStore.sameNumber matches are compared, and
                    // the first matching normalized body ends the scan with true.
                    if (!TemplateStore.sameNumber(address, number)) continue
                    val text = cursor.getString(bodyIndex) ?: ""
                    if (AppointmentStatusUpdater.normalize(text) == target) { found = true; break }
                }
                found
            } ?: false
        } catch (e: Exception) { false }
    }

    /** Les SMS les plus récents échangés avec [number], du plus récent au plus ancien.
     *  Requiert la permission READ_SMS. */
    fun getSmsForNumber(context: Context, number: String, limit: Int = 30): List<SmsEntry> {
        val list = mutableListOf<SmsEntry>()
        val uri = Uri.parse("content://sms")
        val projection = arrayOf("address", "body", "date", "type")
        try {
            context.contentResolver.query(
                uri, projection, null, null, "date DESC"
            )?.use { cursor ->
                val addressIndex = cursor.getColumnIndex("address")
                val bodyIndex = cursor.getColumnIndex("body")
                val dateIndex = cursor.getColumnIndex("date")
                val typeIndex = cursor.getColumnIndex("type")

                while (cursor.moveToNext() && list.size < limit) {
                    val address = cursor.getString(addressIndex) ?: continue
                    // The number filter runs before the limit check, so limit counts only messages
                    // exchanged with this number.
                    if (!TemplateStore.sameNumber(address, number)) continue
                    val type = if (typeIndex >= 0) cursor.getInt(typeIndex)
                               else Telephony.Sms.MESSAGE_TYPE_INBOX
                    // As in getRecentSms, only inbox and sent rows are kept.
                    if (type != Telephony.Sms.MESSAGE_TYPE_INBOX && type != Telephony.Sms.MESSAGE_TYPE_SENT) continue
                    val body = cursor.getString(bodyIndex) ?: ""
                    val dateMillis = cursor.getLong(dateIndex)
                    // The address is left at its empty default.
                    list.add(SmsEntry(
                        body = body,
                        date = Date(dateMillis),
                        received = (type == Telephony.Sms.MESSAGE_TYPE_INBOX)
                    ))
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Erreur lecture SMS", e)
        }
        return list
    }
}
