package com.example.smsreply

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * File d'attente des SMS de demande de RDV, les plus récentes en tête,
 * limitée à MAX entrées. Un même contenu du même numéro n'est enregistré
 * qu'une fois.
 *
 * "Traité" = supprimé via remove().
 */
object PendingRequestStore {
    private const val PREFS = "smsreply_pending_requests"
    private const val KEY = "list"
    private const val MAX = 100

    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** "Le contenu est-il une demande de RDV ?" — cherche un des mots de
     *  demande, normalisé, comme mot entier dans le texte normalisé. */
    fun isRequest(ctx: Context, text: String): Boolean {
        // Padding both sides with a space lets " $wn " match a word at the very start or end of
        // the text, while a fragment inside a longer word never matches.
        val norm = " " + AppointmentStatusUpdater.normalize(text) + " "
        val words = TemplateStore.getRequestWords(ctx)
        if (words.isEmpty()) return false
        return words.any { w ->
            val wn = AppointmentStatusUpdater.normalize(w)
            // A request word that normalizes to blank is skipped, since "  " would otherwise match
            // almost any text.
            wn.isNotBlank() && norm.contains(" $wn ")
        }
    }

    private fun who(ctx: Context, number: String, name: String?): String {
        // A name with no letter, such as a digit string, is ignored in favour of the contact
        // lookup and then the raw number. An all-blank result becomes "?".
        val inline = name?.takeIf { it.isNotBlank() && it.any(Char::isLetter) }
        return (inline ?: ContactHelper.getContactName(ctx, number)
            .takeIf { !it.isNullOrBlank() } ?: number).trim().ifBlank { "?" }
    }

    /**
     * Missing or unparsable stored JSON reads as an empty list, so one bad value does not block
     * later adds.
     */
    private fun loadArray(ctx: Context): JSONArray = try {
        JSONArray(prefs(ctx).getString(KEY, "[]") ?: "[]")
    } catch (e: Exception) { JSONArray() }

    /** Extrait court de la demande = le début du message lui-même. */
    @Synchronized
    fun add(ctx: Context, number: String, name: String?, text: String,
            source: String, timeMillis: Long) {
        try {
            val extract = text.trim().replace("\n", " ").take(80)
            // The id is the normalized number, "|", then the hash of the first 80 characters. Two
            // messages from one number that differ only after character 80 get the same id and are
            // stored once.
            val id = AppointmentStatusUpdater.normalize(number).ifBlank { "?" } +
                "|" + extract.hashCode()
            val arr = loadArray(ctx)
            // Même id (même contenu de ce numéro) → déjà enregistrée tel quel.
            for (i in 0 until arr.length()) {
                if (arr.optJSONObject(i)?.optString("id") == id) return
            }
            val obj = JSONObject()
                .put("id", id)
                .put("t", timeMillis)
                .put("w", who(ctx, number, name))
                .put("e", extract)
                .put("s", source)
                .put("num", number)
            // The new entry goes first and older ones follow in order until MAX. With 100 stored,
            // the last and oldest one is dropped.
            val out = JSONArray().put(obj)
            var i = 0
            while (i < arr.length() && out.length() < MAX) {
                arr.optJSONObject(i)?.let(out::put)
                i++
            }
            // commit(), PAS apply(), pour CHAQUE ajout.
            prefs(ctx).edit().putString(KEY, out.toString()).commit()
        } catch (e: Exception) { }
    }

    data class Req(
        val id: String,
        val time: Long,
        val who: String,
        val extract: String,
        val source: String,
        val number: String,
    )

    /** Les plus récentes en tête. */
    fun all(ctx: Context): List<Req> {
        val arr = loadArray(ctx)
        /**
         * Array items that are not objects are skipped rather than failing the whole list.
         */
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            Req(o.optString("id"), o.optLong("t"), o.optString("w"),
                o.optString("e"), o.optString("s"), o.optString("num"))
        }.sortedByDescending { it.time }
    }

    @Synchronized
    fun remove(ctx: Context, id: String) {
        val arr = loadArray(ctx)
        val out = JSONArray()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            if (o.optString("id") != id) out.put(o)
        }
        prefs(ctx).edit().putString(KEY, out.toString()).commit()
    }

    /**
     * Retire TOUTES les demandes d'un numéro (match sur les 9 derniers
     * chiffres). @Synchronized comme add(), pour que leurs load→save ne
     * s'écrasent pas l'un l'autre.
     */
    @Synchronized
    fun removeByNumber(ctx: Context, number: String) {
        // Keeping only the last 9 digits makes "+33 6 12 34 56 78" and "06 12 34 56 78" share the
        // key "612345678".
        val key = number.filter(Char::isDigit).takeLast(9)
        // With no digits the key would be empty and would match every entry whose number also has
        // no digits, so nothing is removed.
        if (key.isBlank()) return
        val arr = loadArray(ctx)
        val out = JSONArray()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val same = o.optString("num").filter(Char::isDigit)
                .takeLast(9) == key
            if (!same) out.put(o)
        }
        prefs(ctx).edit().putString(KEY, out.toString()).commit()
    }

    fun clear(ctx: Context) {
        prefs(ctx).edit().remove(KEY).commit()
    }
}
