package com.example.smsreply

import android.content.Context

/**
 * Registre des SMS déjà traités (numéro + empreinte du contenu), pour ne pas
 * re-traiter un message déjà pris en compte.
 *
 * L'état est un ensemble de clés « numéro|empreinte@epoch » (SharedPreferences)
 * dédoublonné par (numéro, empreinte). Un drapeau « seeded » indique que
 * l'amorçage a déjà été fait. Les entrées sont rognées en date (RETENTION)
 * puis en nombre (MAX) pour rester légères.
 */
object ProcessedSmsStore {

    private const val PREFS = "smsreply_processed_sms"
    private const val KEY = "keys"
    private const val SEEDED = "seeded"
    // Au-delà, on supprime les entrées les plus anciennes.
    private const val MAX = 800
    /**
     * 14 days in milliseconds: 14 × 24 × 60 × 60 × 1000 = 1,209,600,000.
     */
    private const val RETENTION = 14L * 24 * 60 * 60 * 1000

    /**
     * Distinct bodies whose normalized text shares a hashCode produce the same key and count as
     * one message.
     */
    private fun keyOf(number: String, body: String): String =
        AppointmentStatusUpdater.normalize(number) +
            "|" + AppointmentStatusUpdater.normalize(body).hashCode()

    /** Entrées brutes « clé@epoch » — acceptent l'ancien format (liste de clés nues). */
    private fun current(ctx: Context): Set<String> =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getStringSet(KEY, emptySet()) ?: emptySet()

    /** Vrai si un message au même (numéro, contenu) a déjà été traité. */
    @Synchronized
    fun isProcessed(ctx: Context, number: String, body: String): Boolean {
        val k = keyOf(number, body)
        // substringBeforeLast returns the whole string when there is no '@', so bare keys in the
        // old format still match.
        return current(ctx).any { it.substringBeforeLast('@') == k }
    }

    /** Mémorise qu'un message a été traité (rejoué de façon idempotente). */
    @Synchronized
    fun markProcessed(ctx: Context, number: String, body: String) {
        val k = keyOf(number, body)
        val now = System.currentTimeMillis()
        // Retire une éventuelle entrée existante (refresh du horodatage).
        val list = current(ctx).filter { it.substringBeforeLast('@') != k }
            .toMutableList().apply { add("$k@$now") }
        // Rétention par âge d'abord : on oublie les entrées plus vieilles que RETENTION.
        var pruned = list.filter {
            // An entry with no readable epoch, such as an old bare key, counts as time 0 and is
            // always dropped here.
            now - (it.substringAfterLast('@').toLongOrNull() ?: 0L) < RETENTION
        }
        // Puis plafond en nombre : on garde les MAX entrées les plus récentes.
        if (pruned.size > MAX) {
            pruned = pruned.sortedBy { it.substringAfterLast('@').toLongOrNull() ?: 0L }
                .takeLast(MAX)
        }
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putStringSet(KEY, pruned.toSet()).apply()
    }

    fun isSeeded(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(SEEDED, false)

    fun markSeeded(ctx: Context) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean(SEEDED, true).apply()
    }
}
