/*
 * Reads the device call log newest first and turns each row into a CallLogEntry, filling in a
 * contact name and photo through ContactHelper. getRecentCalls runs the query and the lookup for
 * each row. getCallsForNumber reuses it and keeps only the rows whose number
 * TemplateStore.sameNumber matches.
 */
package com.example.smsreply

import android.content.Context
import android.provider.CallLog
import android.util.Log
import java.util.Date

object CallLogHelper {

    /**
     * One call-log row. name stays null when the log's cached name is blank and ContactHelper
     * finds none.
     */
    data class CallLogEntry(
        val number: String,
        val name: String?,
        val date: Date,
        val type: Int,
        val photoUri: String? = null
    )

    private const val TAG = "CallLogHelper"

    fun getRecentCalls(context: Context, limit: Int = 50): List<CallLogEntry> {
        val calls = mutableListOf<CallLogEntry>()
        val projection = arrayOf(
            CallLog.Calls.NUMBER,
            CallLog.Calls.CACHED_NAME,
            CallLog.Calls.DATE,
            CallLog.Calls.TYPE
        )

        // Any failure in the query or a lookup is logged, and the rows read so far are returned,
        // so callers get a partial list rather than an exception.
        try {
            context.contentResolver.query(
                CallLog.Calls.CONTENT_URI,
                projection,
                null,
                null,
                CallLog.Calls.DATE + " DESC"
            )?.use { cursor ->
                val numberIdx = cursor.getColumnIndex(CallLog.Calls.NUMBER)
                val nameIdx = cursor.getColumnIndex(CallLog.Calls.CACHED_NAME)
                val dateIdx = cursor.getColumnIndex(CallLog.Calls.DATE)
                val typeIdx = cursor.getColumnIndex(CallLog.Calls.TYPE)

                var count = 0
                // The cursor is sorted by date descending, so the rows kept before the limit is
                // reached are the newest calls.
                while (cursor.moveToNext() && count < limit) {
                    val number = cursor.getString(numberIdx) ?: ""
                    val cachedName = cursor.getString(nameIdx)
                    val date = Date(cursor.getLong(dateIdx))
                    val type = cursor.getInt(typeIdx)

                    // The name cached in the log wins, and only a null or blank one costs a
                    // contacts lookup. The photo lookup runs for every row.
                    val resolvedName = if (!cachedName.isNullOrBlank()) {
                        cachedName
                    } else {
                        ContactHelper.getContactName(context, number)
                    }
                    val photo = ContactHelper.getContactPhotoUri(context, number)
                    calls.add(CallLogEntry(number, resolvedName, date, type, photo))
                    count++
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error fetching call log", e)
            return calls
        }
        Log.d(TAG, "Fetched ${calls.size} calls from system log")
        return calls
    }

    fun getCallsForNumber(context: Context, number: String, limit: Int = 30): List<CallLogEntry> {
        // Only the 300 newest calls are searched, so older calls with this number are not returned
        // even when fewer than limit matched.
        return getRecentCalls(context, limit = 300).filter {
            TemplateStore.sameNumber(it.number, number)
        }.take(limit)
    }
}
