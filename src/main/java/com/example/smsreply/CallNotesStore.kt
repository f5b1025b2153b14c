/*
 * Keeps one note per call in private SharedPreferences, under a key built from the number's digits
 * and the call time. getNotesForNumber collects a number's notes by scanning every key for that
 * digit prefix and returns them oldest first.
 */
package com.example.smsreply

import android.content.Context
import android.content.SharedPreferences

/** Notes post-appel : stockées localement ET synchronisées dans la fiche contact. */
object CallNotesStore {
    private const val PREFS = "smsreply_call_notes"
    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Non-digit characters are dropped, so "06 12-34" at time 1000 gives the key "061234@1000".
     * Numbers written with different spacing or dashes therefore share keys.
     */
    private fun keyFor(number: String, timeMillis: Long): String {
        val digits = number.filter { it.isDigit() }
        return "${digits}@${timeMillis}"
    }

    fun getNote(ctx: Context, number: String, timeMillis: Long): String {
        return prefs(ctx).getString(keyFor(number, timeMillis), "") ?: ""
    }

    fun setNote(ctx: Context, number: String, timeMillis: Long, note: String) {
        val key = keyFor(number, timeMillis)
        prefs(ctx).edit().apply {
            // A blank note deletes the key instead of storing an empty string. The contact update
            // below still receives the note untrimmed.
            if (note.isBlank()) remove(key) else putString(key, note.trim())
        }.apply()
        val appCtx = ctx.applicationContext
        Thread {
            ContactHelper.upsertCallNoteOnContact(appCtx, number, timeMillis, note)
        }.start()
    }

    fun getNotesForNumber(ctx: Context, number: String): List<Pair<Long, String>> {
        val digits = number.filter { it.isDigit() }
        // A number with no digits would match every key of the form "@time", so it returns nothing
        // instead.
        if (digits.isEmpty()) return emptyList()
        val prefix = "${digits}@"
        return prefs(ctx).all
            .mapNotNull { (k, v) ->
                val s = v as? String ?: return@mapNotNull null
                if (!k.startsWith(prefix)) return@mapNotNull null
                // The text after '@' must parse as a Long, so stored values whose key has no valid
                // time are skipped.
                val t = k.substringAfter('@').toLongOrNull() ?: return@mapNotNull null
                t to s
            }
            .sortedBy { it.first }
    }
}
