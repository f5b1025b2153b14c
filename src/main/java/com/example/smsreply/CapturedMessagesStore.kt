package com.example.smsreply

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Messages lus dans les notifications des applis de messagerie (capture activée), gardés pour
 * l'historisation dans le journal SMS (SmsSyncHelper.syncCaptured).
 */
object CapturedMessagesStore {
    private const val MAX = 200

    data class Captured(
        val number: String,
        val displayName: String,
        val body: String,
        val timestampMs: Long,
        val source: String
    )

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("smsreply_captured", Context.MODE_PRIVATE)

    /** Libellé de l'appli d'origine ; une messagerie compte comme RCS (ReplyProcessor
     *  reconnaît lui-même un SMS reçu dans la base). */
    fun sourceLabel(pkg: String): String =
        if (pkg.contains("whatsapp", ignoreCase = true)) "WhatsApp" else "RCS"

    @Synchronized
    fun add(context: Context, c: Captured) {
        val all = getAll(context)
        // Même expéditeur, même texte, même heure : déjà gardé.
        if (all.any { it.displayName == c.displayName && it.body == c.body && it.timestampMs == c.timestampMs }) return
        val arr = JSONArray()
        (all + c).takeLast(MAX).forEach {
            arr.put(JSONObject().put("number", it.number).put("name", it.displayName).put("body", it.body)
                .put("time", it.timestampMs).put("source", it.source))
        }
        prefs(context).edit().putString("items", arr.toString()).apply()
    }

    fun getAll(context: Context): List<Captured> {
        val arr = try { JSONArray(prefs(context).getString("items", "[]")) } catch (e: Exception) { JSONArray() }
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            Captured(o.optString("number"), o.optString("name"), o.optString("body"), o.optLong("time"), o.optString("source"))
        }
    }
}
