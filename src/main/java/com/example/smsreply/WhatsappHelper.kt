/*
 * Tells whether a phone number belongs to a contact with WhatsApp data rows, and opens a WhatsApp
 * chat for a number. hasWhatsApp turns the number into a contact id through the phone lookup, then
 * looks for that contact's Data rows whose mimetype is in the WhatsApp list. Results are kept per
 * digit string in a map shared by all callers. Both open functions build a wa.me link and try the
 * WhatsApp package first, then any handler, then show a toast.
 */
package com.example.smsreply

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.ContactsContract
import android.widget.Toast
import java.util.concurrent.ConcurrentHashMap

/**
 * Détecte si un contact a WhatsApp (via les mimetypes propres à WhatsApp
 * dans ses Data rows du ContactsProvider). Résultat mis en cache en mémoire.
 */
object WhatsappHelper {

    /**
     * Their count also sets how many placeholders the IN clause gets.
     */
    private val WA_MIMETYPES = arrayOf(
        "vnd.android.cursor.item/vnd.com.whatsapp.voip.call",
        "vnd.android.cursor.item/vnd.com.whatsapp.video.call",
        "vnd.android.cursor.item/vnd.com.whatsapp.profile"
    )

    /**
     * Keyed by digits only, so "+33 612" and "33612" share one entry; entries are only ever added,
     * never removed.
     */
    private val cache = ConcurrentHashMap<String, Boolean>()

    fun hasWhatsApp(context: Context, number: String): Boolean {
        if (number.isBlank()) return false
        val digits = number.filter { it.isDigit() }
        if (digits.isBlank()) return false
        // A cached false also returns here, since the check tests presence, not truth.
        cache[digits]?.let { return it }

        // The raw number goes to the provider so it can do its own phone matching, while the
        // result is stored under the digits key.
        val result = query(context, number)
        cache[digits] = result
        return result
    }

    private fun query(context: Context, number: String): Boolean {
        val contactId = contactIdFor(context, number) ?: return false
        return try {
            val selection = buildString {
                append("${ContactsContract.Data.CONTACT_ID} = ? AND ")
                append("${ContactsContract.Data.MIMETYPE} IN (")
                append(WA_MIMETYPES.joinToString(",") { "?" })
                append(")")
            }
            // Order follows the placeholders: contact id first, then the three mimetypes, giving
            // four arguments.
            val args = arrayOf(contactId) + WA_MIMETYPES
            val cursor = context.contentResolver.query(
                ContactsContract.Data.CONTENT_URI,
                arrayOf(ContactsContract.Data._ID),
                selection,
                args,
                null
            ) ?: return false
            // One matching row is enough; use closes the cursor either way.
            cursor.use { it.count > 0 }
        } catch (_: Exception) {
            // A failed query, such as a SecurityException, counts as no WhatsApp and is then
            // cached by the caller.
            false
        }
    }

    private fun contactIdFor(context: Context, number: String): String? {
        return try {
            val uri = Uri.withAppendedPath(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(number)
            )
            val cursor = context.contentResolver.query(
                uri,
                arrayOf(ContactsContract.PhoneLookup.CONTACT_ID),
                null,
                null,
                null
            ) ?: return null
            // When several contacts match, only the first row's id is used.
            cursor.use { if (it.moveToFirst()) it.getString(0) else null }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Ouvre WhatsApp directement sur la conversation avec [number] via wa.me.
     * Si l'app WhatsApp ne peut pas ouvrir le lien, il est ouvert sans cible d'app.
     */
    fun openChat(context: Context, number: String) = open(context, number, message = null)

    /**
     * Ouvre WhatsApp sur la conversation de [number] avec [message] pré-rempli dans la
     * zone de saisie. Si [message] est vide, équivalent à [openChat].
     */
    fun openChatWithMessage(context: Context, number: String, message: String) =
        open(context, number, message = if (message.isBlank()) null else message)

    private fun open(context: Context, number: String, message: String?) {
        val digits = number.filter { it.isDigit() }
        if (digits.isBlank()) return
        val text = message?.takeIf { it.isNotBlank() }
        // The message is URL-encoded, so "a b" becomes text=a%20b.
        val fullUrl = if (text != null) {
            "https://wa.me/$digits?text=${Uri.encode(text)}"
        } else {
            "https://wa.me/$digits"
        }
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(fullUrl)).apply {
                // With the package set, startActivity throws if no WhatsApp activity handles the
                // link, which leads to the fallback below.
                setPackage("com.whatsapp")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        } catch (_: Exception) {
            try {
                // Same link with no package, so any app that handles https links can open it.
                val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(fullUrl)).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(browserIntent)
            } catch (_: Exception) {
                Toast.makeText(context, "Impossible d'ouvrir WhatsApp", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
