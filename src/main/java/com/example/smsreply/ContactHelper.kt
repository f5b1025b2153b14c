/*
 * Reads and writes the platform contacts provider. Phone lookups go through a private cache keyed
 * by TemplateStore.normalizeDigits of the number, so a number's contact id, name and photo come
 * from one query until clearCache or createContact drops that entry. createContact writes a raw
 * contact with its name and mobile number in one batch. upsertCallNoteOnContact appends a dated
 * line to the note row of an existing contact. getAllContacts and getNumberForName query the phone
 * table directly, and openContact opens either the contact card or the system insert screen.
 * Failures are logged or swallowed and become null, false or a partial list.
 */
package com.example.smsreply

import android.content.ContentProviderOperation
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.ContactsContract
import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/**
 * Accès aux contacts du téléphone : nom et photo d'un numéro (en cache), création de contact,
 * note d'appel, liste pour le clavier.
 */
object ContactHelper {
    private const val TAG = "ContactHelper"

    data class ContactHit(val name: String, val number: String, val photoUri: String?)

    /**
     * id is the contact id from PhoneLookup, or -1 when the number matched no contact. name and
     * photo can be null even when a contact was found.
     */
    private data class Lookup(val id: Long, val name: String?, val photo: String?)

    // Absent numbers are cached too (id -1), so a call list does not query again for each row.
    private val cache = ConcurrentHashMap<String, Lookup>()

    /**
     * Cache entries never expire on their own. A contact added or renamed outside createContact
     * stays stale, or nameless if its miss was cached, until this runs or the process ends.
     */
    fun clearCache() = cache.clear()

    private fun lookup(context: Context, number: String): Lookup? {
        /**
         * When the normalized key is empty, no query is made and null is returned.
         */
        val digits = TemplateStore.normalizeDigits(number)
        if (digits.isEmpty()) return null
        /**
         * A cached miss (id -1) returns null at once, which is what stops repeated queries for
         * unknown numbers.
         */
        cache[digits]?.let { return it.takeIf { l -> l.id >= 0 } }
        var found = Lookup(-1, null, null)
        try {
            // The raw number, not the normalized key, is sent to PhoneLookup's filter URI. It is
            // encoded so characters such as '+' or '#' stay inside one path segment.
            val uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number))
            // Only the first matching row is used. The thumbnail URI is preferred, and the full
            // photo URI is the fallback when no thumbnail is stored.
            context.contentResolver.query(uri, arrayOf(ContactsContract.PhoneLookup._ID,
                ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup.PHOTO_THUMBNAIL_URI,
                ContactsContract.PhoneLookup.PHOTO_URI), null, null, null)?.use { c ->
                if (c.moveToFirst()) found = Lookup(c.getLong(0), c.getString(1), c.getString(2) ?: c.getString(3))
            }
        } catch (e: Exception) {
            // Sans READ_CONTACTS : pas de nom, on ne met pas en cache.
            Log.w(TAG, "Recherche de contact impossible", e); return null
        }
        /**
         * The result is stored even when nothing matched, so the miss is cached. The exception
         * path above returns before this line, so a query that threw is tried again on the next
         * call.
         */
        cache[digits] = found
        return found.takeIf { it.id >= 0 }
    }

    /**
     * A found contact whose display name is blank yields null, the same as an unknown number.
     */
    fun getContactName(context: Context, number: String): String? =
        lookup(context, number)?.name?.takeIf { it.isNotBlank() }

    fun getContactPhotoUri(context: Context, number: String): String? = lookup(context, number)?.photo

    fun createContact(context: Context, name: String, number: String): Boolean = try {
        // Three inserts are applied as one batch. The first is a raw contact with no account. The
        // name row and the mobile-number row then back-reference operation 0 for RAW_CONTACT_ID,
        // so both attach to the raw contact just created.
        val ops = arrayListOf(
            ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null).build(),
            ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name).build(),
            ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, number)
                .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE).build()
        )
        context.contentResolver.applyBatch(ContactsContract.AUTHORITY, ops)
        // Drops any cached miss for this number, so the next lookup queries again and finds the
        // new contact.
        cache.remove(TemplateStore.normalizeDigits(number))
        true
    } catch (e: Exception) {
        Log.w(TAG, "Création du contact impossible", e); false
    }

    /** Ajoute la note d'appel (datée) à la note du contact, créée si besoin. */
    fun upsertCallNoteOnContact(context: Context, number: String, timeMillis: Long, note: String) {
        // A number with no contact is left alone; no contact is created just to hold a note.
        val contactId = lookup(context, number)?.id ?: return
        val cr = context.contentResolver
        try {
            var rawId = -1L
            // Only the first raw contact found for this contact id receives the note.
            cr.query(ContactsContract.RawContacts.CONTENT_URI, arrayOf(ContactsContract.RawContacts._ID),
                "${ContactsContract.RawContacts.CONTACT_ID} = ?", arrayOf(contactId.toString()), null)
                ?.use { c -> if (c.moveToFirst()) rawId = c.getLong(0) }
            if (rawId < 0) return
            val noteType = ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE
            val sel = "${ContactsContract.Data.RAW_CONTACT_ID} = ? AND ${ContactsContract.Data.MIMETYPE} = ?"
            val args = arrayOf(rawId.toString(), noteType)
            var existing: String? = null
            var dataId = -1L
            // Likewise, only the first note row of that raw contact is read, and it is the one
            // later updated.
            cr.query(ContactsContract.Data.CONTENT_URI, arrayOf(ContactsContract.Data._ID, ContactsContract.CommonDataKinds.Note.NOTE),
                sel, args, null)?.use { c -> if (c.moveToFirst()) { dataId = c.getLong(0); existing = c.getString(1) } }
            // The line has the shape "dd/MM/yyyy HH:mm : note". SimpleDateFormat formats it in the
            // device's default time zone.
            val line = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.FRANCE).format(Date(timeMillis)) + " : " + note
            // Trailing whitespace of the existing note is trimmed before the new line goes under
            // it, so repeated calls build one line per call. A blank or missing note is replaced
            // by the line alone.
            val text = if (existing.isNullOrBlank()) line else existing!!.trimEnd() + "\n" + line
            val values = ContentValues().apply { put(ContactsContract.CommonDataKinds.Note.NOTE, text) }
            // If a note row exists, it is updated by its _ID. Otherwise a new Note data row is
            // inserted, which also needs its raw contact id and mimetype set.
            if (dataId >= 0) {
                cr.update(ContactsContract.Data.CONTENT_URI, values, "${ContactsContract.Data._ID} = ?", arrayOf(dataId.toString()))
            } else {
                values.put(ContactsContract.Data.RAW_CONTACT_ID, rawId)
                values.put(ContactsContract.Data.MIMETYPE, noteType)
                cr.insert(ContactsContract.Data.CONTENT_URI, values)
            }
        } catch (e: Exception) {
            Log.w(TAG, "Note d'appel non enregistrée sur le contact", e)
        }
    }

    /** Tous les contacts avec numéro, triés par nom (un par numéro). */
    fun getAllContacts(context: Context): List<ContactHit> {
        // Keyed by normalized digits and keeping insertion order, so the first row seen for each
        // number wins. The output keeps the query's case-insensitive name order.
        val out = LinkedHashMap<String, ContactHit>()
        try {
            context.contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                arrayOf(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI),
                null, null, "${ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME} COLLATE NOCASE ASC")?.use { c ->
                while (c.moveToNext()) {
                    // Rows with no number are skipped. A missing display name falls back to the
                    // number itself.
                    val number = c.getString(1) ?: continue
                    val key = TemplateStore.normalizeDigits(number)
                    if (key.isNotEmpty() && key !in out) out[key] = ContactHit(c.getString(0) ?: number, number, c.getString(2))
                }
            }
        } catch (e: Exception) {
            // If the read fails partway, the rows collected before the error are still returned.
            Log.w(TAG, "Lecture des contacts impossible", e)
        }
        return out.values.toList()
    }

    /** Numéro du contact dont le nom affiché est exactement [name] (messageries sans numéro). */
    fun getNumberForName(context: Context, name: String): String? {
        // Blank names never reach the provider. The trimmed name is compared with DISPLAY_NAME,
        // and the number of the first matching phone row is returned, or null on no match or on
        // error.
        if (name.isBlank()) return null
        return try {
            context.contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER),
                "${ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME} = ?", arrayOf(name.trim()), null)
                ?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
        } catch (e: Exception) { null }
    }

    /** Ouvre la fiche du contact, sinon l'écran de création avec le numéro (et le nom). */
    fun openContact(context: Context, number: String, name: String? = null) {
        // id is null both for unknown numbers and when the lookup threw, and either case leads to
        // the insert screen.
        val id = lookup(context, number)?.id
        val intent = if (id != null) {
            Intent(Intent.ACTION_VIEW, Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, id.toString()))
        } else {
            Intent(ContactsContract.Intents.Insert.ACTION).apply {
                type = ContactsContract.RawContacts.CONTENT_TYPE
                putExtra(ContactsContract.Intents.Insert.PHONE, number)
                // The name extra is only added when non-blank, so otherwise the insert form's name
                // field starts empty.
                if (!name.isNullOrBlank()) putExtra(ContactsContract.Intents.Insert.NAME, name)
            }
        }
        // FLAG_ACTIVITY_NEW_TASK lets this start from a non-activity context. Any failure to
        // start, such as no matching activity, is silently ignored.
        try { context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } catch (_: Exception) {}
    }
}
