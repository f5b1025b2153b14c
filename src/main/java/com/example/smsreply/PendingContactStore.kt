/*
 * Stores one name per phone number in private SharedPreferences. The key is the number's last nine
 * digits, so differently formatted copies of one number share an entry, and numbers without digits
 * are ignored by every method.
 */
package com.example.smsreply

import android.content.Context
import android.content.SharedPreferences

/**
 * Guarda nombres por número en SharedPreferences locales.
 *
 * Clave = últimos 9 dígitos del número.
 */
object PendingContactStore {
    private const val PREFS = "smsreply_pending_contacts"

    /**
     * For example, "+34 612 345 678" gives digits "34612345678" and the key "612345678", while
     * shorter numbers keep all their digits.
     */
    private fun key(number: String): String {
        val digits = number.filter { it.isDigit() }
        return if (digits.length >= 9) digits.takeLast(9) else digits
    }

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun put(ctx: Context, number: String, name: String) {
        val k = key(number); if (k.isBlank()) return
        // The name is trimmed before saving, and apply() writes it in the background.
        prefs(ctx).edit().putString(k, name.trim()).apply()
    }

    fun get(ctx: Context, number: String): String? {
        val k = key(number); if (k.isBlank()) return null
        // A stored blank name counts as absent.
        return prefs(ctx).getString(k, null)?.takeIf { it.isNotBlank() }
    }

    fun remove(ctx: Context, number: String) {
        val k = key(number); if (k.isBlank()) return
        prefs(ctx).edit().remove(k).apply()
    }
}
