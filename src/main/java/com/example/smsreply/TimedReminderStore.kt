package com.example.smsreply

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

/**
 * Source de vérité des rendez-vous pour lesquels un rappel a déjà été envoyé.
 *
 * JSON sérialisé dans les SharedPreferences, clé = "type:eventId", valeur = début du RDV au
 * moment de l'envoi du rappel. Les entrées anciennes sont purgées via [prune].
 */
object TimedReminderStore {
    private const val PREFS = "smsreply_timed_reminders"
    // Clé de la map JSON des rappels envoyés ("type:eventId" -> début du RDV).
    private const val KEY = "sent"
    // Event id -> startMillis des events qui ne doivent plus recevoir de rappel, parce que
    // tous les rappels actifs pour cet event sont déjà partis.
    private const val KEY_BLOCKED = "blocked"
    // Anti-burst par numéro de téléphone : 9 derniers chiffres -> timestamp du dernier envoi,
    // comparé à [System.currentTimeMillis].
    private const val KEY_LAST_BY_PHONE = "last_by_phone"
    // Marqueurs de rappel par contenu : map "numéro@début du RDV" -> début du RDV.
    private const val KEY_CONTENT = "sent_content"

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Missing or unparsable JSON yields an empty object, so a corrupt preference behaves like no
     * history.
     */
    private fun load(ctx: Context, key: String): JSONObject =
        try { JSONObject(prefs(ctx).getString(key, "{}") ?: "{}") } catch (_: Exception) { JSONObject() }

    // Deux types de rappel : "v" = rappel de veille, "t" = rappel du jour. Chaque rappel est
    // indexé par type ET eventId (clé JSON "type:eventId").
    private fun keyFor(eventId: Long, kind: String): String = "$kind:$eventId"

    /** Vrai si un rappel de CE type a déjà été envoyé pour cet eventId. */
    fun wasReminded(ctx: Context, eventId: Long, kind: String = "t"): Boolean =
        load(ctx, KEY).has(keyFor(eventId, kind))

    /**
     * Enregistre l'envoi d'un rappel de ce type. Valeur = début du RDV.
     */
    fun markReminded(ctx: Context, eventId: Long, startMillis: Long, kind: String = "t") {
        val o = load(ctx, KEY)
        o.put(keyFor(eventId, kind), startMillis)
        // commit writes synchronously; this runs on the receiver's worker thread. Each call
        // reloads, modifies and rewrites the whole map.
        prefs(ctx).edit().putString(KEY, o.toString()).commit()
    }

    /** Vrai si un rappel (de n'importe quel type) a déjà été envoyé pour cet eventId. */
    fun wasRemindedAny(ctx: Context, eventId: Long): Boolean {
        val o = load(ctx, KEY)
        // Both kinds are checked so a number that already got the "v" reminder does not also get
        // the "t" one.
        return o.has(keyFor(eventId, "t")) || o.has(keyFor(eventId, "v"))
    }

    // --- Marqueurs en format contenu ------------------------------------------------
    // Indexés sur le CONTENU du rappel (9 derniers chiffres du numéro + début du RDV),
    // pas sur l'eventId.
    private fun contentKey(phone: String, startMillis: Long): String =
        phone.filter { it.isDigit() }.takeLast(9) + "@" + startMillis

    /** Vrai si un rappel de CE contenu (numéro + date du RDV) a déjà été envoyé. */
    fun wasContentReminded(ctx: Context, phone: String, startMillis: Long): Boolean {
        val k = contentKey(phone, startMillis)
        // A number with no digits gives a key starting with "@"; it is never treated as reminded.
        if (k.startsWith("@")) return false
        return load(ctx, KEY_CONTENT).has(k)
    }

    /** Enregistre l'envoi d'un rappel de ce contenu. */
    fun markContentReminded(ctx: Context, phone: String, startMillis: Long) {
        val k = contentKey(phone, startMillis)
        // Same rule on write: digitless numbers are not recorded.
        if (k.startsWith("@")) return
        val o = load(ctx, KEY_CONTENT)
        o.put(k, startMillis)
        prefs(ctx).edit().putString(KEY_CONTENT, o.toString()).commit()
    }

    /** Vrai si cet event est bloqué. */
    fun isBlocked(ctx: Context, eventId: Long): Boolean =
        load(ctx, KEY_BLOCKED).has(eventId.toString())

    /** Active ou désactive le blocage d'un event donné. */
    fun setBlocked(ctx: Context, eventId: Long, startMillis: Long, blocked: Boolean) {
        val o = load(ctx, KEY_BLOCKED)
        // The stored start time lets prune drop the block once the appointment is over.
        if (blocked) o.put(eventId.toString(), startMillis) else o.remove(eventId.toString())
        prefs(ctx).edit().putString(KEY_BLOCKED, o.toString()).commit()
    }

    /**
     * Si TOUS les rappels actifs pour cet event sont déjà partis, ajoute l'eventId à la
     * blacklist pour bloquer tout déclenchement automatique ultérieur. Les deux flags sont
     * lus pour décider.
     */
    fun markStopIfAllSent(
        ctx: Context,
        eventId: Long,
        startMillis: Long,
        veilleEnabled: Boolean,
        jourEnabled: Boolean,
    ) {
        val veilleDone = !veilleEnabled || wasReminded(ctx, eventId, "v")
        val jourDone = !jourEnabled || wasReminded(ctx, eventId, "t")
        // A disabled kind counts as done, so with only the "t" reminder enabled, one "t" send
        // blocks the event.
        if (veilleDone && jourDone) setBlocked(ctx, eventId, startMillis, true)
    }

    // --- Anti-burst par numéro (cf. KEY_LAST_BY_PHONE) -------------------------------

    // 10 min.
    const val COOLDOWN_MS: Long = 10 * 60_000L

    private fun phoneKey(phone: String): String {
        val digits = phone.filter { it.isDigit() }
        // Same 9-digit normalisation as contentKey, so both indexes agree on what counts as one
        // number.
        return digits.takeLast(9)
    }

    /** Vrai si on a déjà envoyé un rappel à ce numéro dans la dernière fenêtre de cooldown. */
    fun recentlySentTo(ctx: Context, phone: String): Boolean {
        val key = phoneKey(phone); if (key.isBlank()) return false
        // An unknown number reads as 0, far outside the cooldown, so it is never throttled.
        val last = load(ctx, KEY_LAST_BY_PHONE).optLong(key, 0L)
        return System.currentTimeMillis() - last < COOLDOWN_MS
    }

    /** Marque l'envoi d'un SMS à ce numéro. À appeler juste après une émission réussie. */
    fun markSentTo(ctx: Context, phone: String) {
        val key = phoneKey(phone); if (key.isBlank()) return
        val now = System.currentTimeMillis()
        val o = load(ctx, KEY_LAST_BY_PHONE)
        // GC opportuniste : purge les entrées > 24h à chaque écriture.
        val pruned = JSONObject()
        // The 24 h purge is independent of prune, which never touches this map.
        o.keys().forEach { k -> if (now - o.optLong(k) < 24 * 3_600_000L) pruned.put(k, o.optLong(k)) }
        pruned.put(key, now)
        prefs(ctx).edit().putString(KEY_LAST_BY_PHONE, pruned.toString()).commit()
    }

    /** Purge les entrées dont la valeur est antérieure au seuil (évite que le fichier
     *  grossisse indéfiniment). */
    fun prune(ctx: Context, beforeMillis: Long) {
        for (k in listOf(KEY, KEY_BLOCKED, KEY_CONTENT)) {
            val o = load(ctx, k)
            val pruned = JSONObject()
            // Values are appointment start times, so an entry survives until its appointment is
            // older than the threshold; a non-numeric value reads as 0 and is dropped.
            o.keys().forEach { key -> if (o.optLong(key) >= beforeMillis) pruned.put(key, o.optLong(key)) }
            prefs(ctx).edit().putString(k, pruned.toString()).commit()
        }
    }
}
