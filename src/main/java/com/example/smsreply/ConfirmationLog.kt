/*
 * Keeps a journal of received replies as one JSON array string under a single key in private
 * shared preferences, newest first and capped at MAX entries. add turns the decision into a
 * verdict label and builds a duplicate key from the normalized number, the hash of the normalized
 * body and the day number. It skips the write when the entry is already logged, and otherwise
 * writes the new object ahead of the older ones. recentFull parses the array back and sorts it by
 * time, and recent strips the number from each entry. Every read goes through loadArray, which
 * falls back to an empty array.
 */
package com.example.smsreply

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONArray
import org.json.JSONObject

/**
 * Journal des réponses reçues (confirmé / annulé / reçu), conservé dans les
 * préférences et limité aux MAX entrées les plus récentes.
 */
object ConfirmationLog {

    /**
     * Stored in JSON under short keys: t for time, w for who, e for extract, v for verdict, d for
     * detail and s for source, with the number under num.
     */
    data class Entry(
        val time: Long,
        val who: String,
        val extract: String,
        val verdict: String,   // "Confirmé" / "Annulé" / "Reçu"
        val detail: String,
        val source: String
    )

    /** Entrée complète, avec le numéro d'origine. */
    data class Full(val entry: Entry, val number: String)

    private const val PREFS = "smsreply_conf_log"
    private const val KEY = "entries"
    /**
     * Cap on stored entries; add drops whatever lies past this count.
     */
    private const val MAX = 60

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Supprime tout l'historique de confirmations. */
    fun clear(ctx: Context) {
        // commit writes synchronously, so the history is already gone when this returns.
        prefs(ctx).edit().remove(KEY).commit()
    }

    /**
     * A missing key reads as "[]". Stored text that does not parse gives an empty array, so the
     * next add overwrites that text.
     */
    private fun loadArray(ctx: Context): JSONArray =
        try { JSONArray(prefs(ctx).getString(KEY, "[]") ?: "[]") } catch (_: Exception) { JSONArray() }

    private fun who(ctx: Context, number: String, name: String?): String {
        // A name is used only if it is non-blank and contains a letter, so a name like "0612"
        // falls through to the contact lookup, then to the raw number, and finally to "?".
        val n = name?.takeIf { it.isNotBlank() && it.any(Char::isLetter) }
        return (n ?: ContactHelper.getContactName(ctx, number)?.takeIf { it.isNotBlank() } ?: number)
            .trim().ifBlank { "?" }
    }

    /**
     * Serializes the load, check and write sequence between concurrent add calls; clear does not
     * take this lock.
     */
    @Synchronized
    fun add(ctx: Context, number: String, name: String?, body: String, decision: Boolean?, detail: String, timeMillis: Long, source: String) {
        try {
            val verdict = when (decision) {
                true -> "Confirmé"
                false -> "Annulé"
                null -> "Reçu"
            }
            // Keeps the first 60 characters, with line breaks turned into spaces.
            val extract = body.trim().replace("\n", " ").take(60)
            // Empreinte stable (numéro + texte + jour).
            val key = AppointmentStatusUpdater.normalize(number) + "|" +
                AppointmentStatusUpdater.normalize(body).hashCode() + "|" + (timeMillis / 86_400_000L)
            // The day part is timeMillis / 86_400_000, a UTC day index: 90_000_000 ms gives day 1.
            // The same number and text on the same UTC day therefore counts as a duplicate.
            val arr = loadArray(ctx)
            // Déjà journalisé → ne pas dupliquer.
            for (i in 0 until arr.length()) {
                val e = arr.optJSONObject(i) ?: continue
                if (e.optString("k") == key) return
                // Entrées sans clé : dédoublonnage par horodatage et texte identiques.
                if (e.optString("k").isBlank() && e.optLong("t") == timeMillis && e.optString("e") == extract) return
            }
            val obj = JSONObject()
                .put("t", timeMillis).put("k", key).put("w", who(ctx, number, name)).put("e", extract)
                .put("v", verdict).put("d", detail).put("s", source).put("num", number)
            // The new object goes first, followed by the stored entries in order until MAX is
            // reached; with 60 stored, the last stored entry is dropped.
            val out = JSONArray().put(obj)
            var i = 0
            while (i < arr.length() && out.length() < MAX) {
                arr.optJSONObject(i)?.let { out.put(it) }
                i++
            }
            // Any exception from loading to writing is swallowed, and the reply is then not
            // logged.
            prefs(ctx).edit().putString(KEY, out.toString()).commit()
        } catch (_: Exception) { }
    }

    /** Du plus récent au plus ancien. */
    fun recentFull(ctx: Context): List<Full> {
        val arr = loadArray(ctx)
        val list = (0 until arr.length()).mapNotNull { idx ->
            val e = arr.optJSONObject(idx) ?: return@mapNotNull null
            Full(
                Entry(
                    time = e.optLong("t"),
                    who = e.optString("w"),
                    extract = e.optString("e"),
                    verdict = e.optString("v"),
                    detail = e.optString("d"),
                    source = e.optString("s")
                ),
                number = e.optString("num")
            )
        }
        // Sorted by the stored time, which comes from the caller's timeMillis and not from
        // insertion order.
        return list.sortedByDescending { it.entry.time }
    }

    fun recent(ctx: Context): List<Entry> = recentFull(ctx).map { it.entry }
}
