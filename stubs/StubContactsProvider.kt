// Stand-in for the device's contacts provider (authority com.android.contacts), for tests and the
// start under Robolectric, not part of the app: raw contacts and their data rows in an in-memory
// SQLite database, with the data, phones and phone-lookup views that ContactsContract names.
// Each raw contact is its own contact (no aggregation): contact _id = raw _id.
package com.example.smsreply.stubs

import android.content.ContentValues
import android.content.UriMatcher
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Nickname
import android.provider.ContactsContract.CommonDataKinds.Organization
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.Photo
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import java.io.File
import java.io.FileNotFoundException

class StubContactsProvider : StubSqlProvider() {

    override val rootUri: Uri = ContactsContract.AUTHORITY_URI

    override fun createSchema(db: SQLiteDatabase) {
        db.execSQL(
            """CREATE TABLE raw_contacts (
                _id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,
                account_name TEXT, account_type TEXT, data_set TEXT, sourceid TEXT,
                version INTEGER NOT NULL DEFAULT 1, dirty INTEGER NOT NULL DEFAULT 0,
                deleted INTEGER NOT NULL DEFAULT 0, aggregation_mode INTEGER NOT NULL DEFAULT 0,
                starred INTEGER NOT NULL DEFAULT 0, pinned INTEGER NOT NULL DEFAULT 0,
                custom_ringtone TEXT, send_to_voicemail INTEGER NOT NULL DEFAULT 0,
                times_contacted INTEGER NOT NULL DEFAULT 0, last_time_contacted INTEGER,
                contact_last_updated_timestamp INTEGER DEFAULT (CAST(strftime('%s','now') AS INTEGER) * 1000),
                sync1 TEXT, sync2 TEXT, sync3 TEXT, sync4 TEXT)"""
        )
        db.execSQL(
            """CREATE TABLE data (
                _id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL,
                mimetype TEXT NOT NULL, res_package TEXT, is_primary INTEGER NOT NULL DEFAULT 0,
                is_super_primary INTEGER NOT NULL DEFAULT 0, is_read_only INTEGER NOT NULL DEFAULT 0,
                data_version INTEGER NOT NULL DEFAULT 0,
                data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT, data5 TEXT, data6 TEXT, data7 TEXT,
                data8 TEXT, data9 TEXT, data10 TEXT, data11 TEXT, data12 TEXT, data13 TEXT,
                data14 TEXT, data15 BLOB,
                data_sync1 TEXT, data_sync2 TEXT, data_sync3 TEXT, data_sync4 TEXT,
                $MIN_MATCH TEXT)"""
        )
        db.execSQL("CREATE TRIGGER raw_contacts_cleanup AFTER DELETE ON raw_contacts BEGIN DELETE FROM data WHERE raw_contact_id = old._id; END")

        fun firstData(mime: String, col: String = "data1") =
            "(SELECT d.$col FROM data d WHERE d.raw_contact_id = rc._id AND d.mimetype = '$mime' " +
                "AND d.$col IS NOT NULL AND d.$col != '' ORDER BY d.is_super_primary DESC, d.is_primary DESC, d._id LIMIT 1)"
        val hasPhoto = "EXISTS(SELECT 1 FROM data d WHERE d.raw_contact_id = rc._id AND d.mimetype = '${Photo.CONTENT_ITEM_TYPE}' AND d.data15 IS NOT NULL)"
        // The display name comes, as on a device, from the structured name, else the nickname,
        // the organisation, the phone number.
        val displayName = "CAST(COALESCE(${firstData(StructuredName.CONTENT_ITEM_TYPE)}, ${firstData(Nickname.CONTENT_ITEM_TYPE)}, " +
            "${firstData(Organization.CONTENT_ITEM_TYPE)}, ${firstData(Phone.CONTENT_ITEM_TYPE)}) AS TEXT)"
        val base = ContactsContract.Contacts.CONTENT_URI.toString()
        db.execSQL(
            """CREATE VIEW contacts_view AS SELECT rc._id AS _id, rc._id AS name_raw_contact_id,
                $displayName AS display_name, $displayName AS display_name_alt,
                $displayName AS sort_key, $displayName AS sort_key_alt,
                CAST(UPPER(SUBSTR($displayName, 1, 1)) AS TEXT) AS phonebook_label,
                CAST((SELECT d._id FROM data d WHERE d.raw_contact_id = rc._id AND d.mimetype = '${Photo.CONTENT_ITEM_TYPE}' AND d.data15 IS NOT NULL LIMIT 1) AS INTEGER) AS photo_id,
                CAST(CASE WHEN $hasPhoto THEN '$base/' || rc._id || '/display_photo' END AS TEXT) AS photo_uri,
                CAST(CASE WHEN $hasPhoto THEN '$base/' || rc._id || '/photo' END AS TEXT) AS photo_thumb_uri,
                CAST('0r' || rc._id AS TEXT) AS lookup,
                rc.starred AS starred, rc.pinned AS pinned, rc.custom_ringtone AS custom_ringtone,
                rc.send_to_voicemail AS send_to_voicemail, rc.times_contacted AS times_contacted,
                rc.last_time_contacted AS last_time_contacted,
                rc.contact_last_updated_timestamp AS contact_last_updated_timestamp,
                CAST(EXISTS(SELECT 1 FROM data d WHERE d.raw_contact_id = rc._id AND d.mimetype = '${Phone.CONTENT_ITEM_TYPE}') AS INTEGER) AS has_phone_number,
                CAST(1 AS INTEGER) AS in_visible_group, CAST(1 AS INTEGER) AS in_default_directory,
                CAST(0 AS INTEGER) AS is_user_profile
               FROM raw_contacts rc"""
        )
        val contactCols = """c.display_name AS display_name, c.display_name_alt AS display_name_alt,
                c.sort_key AS sort_key, c.phonebook_label AS phonebook_label, c.photo_id AS photo_id,
                c.photo_uri AS photo_uri, c.photo_thumb_uri AS photo_thumb_uri, c.lookup AS lookup,
                c.starred AS starred, c.pinned AS pinned, c.custom_ringtone AS custom_ringtone,
                c.send_to_voicemail AS send_to_voicemail, c.times_contacted AS times_contacted,
                c.last_time_contacted AS last_time_contacted, c.has_phone_number AS has_phone_number,
                c.in_visible_group AS in_visible_group, c.in_default_directory AS in_default_directory,
                c.contact_last_updated_timestamp AS contact_last_updated_timestamp"""
        db.execSQL(
            """CREATE VIEW raw_contacts_view AS SELECT rc.*, c.display_name AS display_name,
                c.display_name_alt AS display_name_alt, c.sort_key AS sort_key, c.sort_key_alt AS sort_key_alt,
                c.phonebook_label AS phonebook_label
               FROM raw_contacts rc JOIN contacts_view c ON c._id = rc.contact_id"""
        )
        db.execSQL(
            """CREATE VIEW data_view AS SELECT d.*, rc.contact_id AS contact_id,
                rc.account_name AS account_name, rc.account_type AS account_type, rc.data_set AS data_set,
                rc.sourceid AS sourceid, rc.version AS version, rc.dirty AS dirty, rc.deleted AS deleted,
                $contactCols
               FROM data d JOIN raw_contacts rc ON d.raw_contact_id = rc._id
                 JOIN contacts_view c ON c._id = rc.contact_id"""
        )
        // PhoneLookup: one row per phone data row, _id being the contact's.
        db.execSQL(
            """CREATE VIEW phone_lookup_view AS SELECT c._id AS _id, c._id AS contact_id, d._id AS data_id,
                d.data1 AS number, d.data2 AS type, d.data3 AS label, d.data4 AS normalized_number,
                $contactCols, d.$MIN_MATCH AS $MIN_MATCH
               FROM data d JOIN raw_contacts rc ON d.raw_contact_id = rc._id
                 JOIN contacts_view c ON c._id = rc.contact_id
               WHERE d.mimetype = '${Phone.CONTENT_ITEM_TYPE}'"""
        )
    }

    private val matcher = UriMatcher(UriMatcher.NO_MATCH).apply {
        val a = ContactsContract.AUTHORITY
        addURI(a, "contacts/#/photo", CONTACT_PHOTO)
        addURI(a, "contacts/#/display_photo", CONTACT_DISPLAY_PHOTO)
        addURI(a, "raw_contacts", RAW_CONTACTS)
        addURI(a, "raw_contacts/#", RAW_CONTACT_ID)
        addURI(a, "data", DATA)
        addURI(a, "data/phones", PHONES)
        addURI(a, "phone_lookup/*", PHONE_LOOKUP)
    }

    override fun target(uri: Uri): Target? {
        val seg = uri.pathSegments
        val last = uri.lastPathSegment
        val phoneMime = listOf(Phone.CONTENT_ITEM_TYPE)
        return when (matcher.match(uri)) {
            CONTACT_PHOTO, CONTACT_DISPLAY_PHOTO -> Target(
                "data_view", null, "contact_id = ? AND mimetype = ?", listOf(seg[1], Photo.CONTENT_ITEM_TYPE)
            )
            RAW_CONTACTS -> Target("raw_contacts_view", "raw_contacts")
            RAW_CONTACT_ID -> Target("raw_contacts_view", "raw_contacts", "_id = ?", listOf(last!!), insertable = false)
            DATA -> Target("data_view", "data")
            PHONES -> Target("data_view", "data", "mimetype = ?", phoneMime, forced = mime(Phone.CONTENT_ITEM_TYPE))
            PHONE_LOOKUP -> {
                // Numbers match loosely, like PhoneNumberUtils.compare: on their last 9 digits.
                val key = minMatch(last)
                if (key == null) Target("phone_lookup_view", null, "0")
                else Target("phone_lookup_view", null, "$MIN_MATCH = ?", listOf(key))
            }
            else -> null
        }
    }

    override fun getType(uri: Uri): String? = when (matcher.match(uri)) {
        CONTACT_PHOTO, CONTACT_DISPLAY_PHOTO -> "image/jpeg"
        RAW_CONTACTS -> ContactsContract.RawContacts.CONTENT_TYPE
        RAW_CONTACT_ID -> ContactsContract.RawContacts.CONTENT_ITEM_TYPE
        DATA -> ContactsContract.Data.CONTENT_TYPE
        PHONES -> Phone.CONTENT_TYPE
        PHONE_LOOKUP -> ContactsContract.PhoneLookup.CONTENT_TYPE
        else -> null
    }

    override fun numberColumn(table: String): String? = if (table == "data") ContactsContract.Data.DATA1 else null

    override fun beforeInsert(uri: Uri, t: Target, values: ContentValues) {
        if (t.write != "data") return
        require(values.getAsLong(ContactsContract.Data.RAW_CONTACT_ID) != null) { "raw_contact_id is required" }
        val mimetype = values.getAsString(ContactsContract.Data.MIMETYPE)
        require(!mimetype.isNullOrEmpty()) { "mimetype is required" }
        if (mimetype == StructuredName.CONTENT_ITEM_TYPE) completeName(values)
    }

    /** As on a device: a name given in parts gets its display name, a display name its parts. */
    private fun completeName(v: ContentValues) {
        val display = v.getAsString(StructuredName.DISPLAY_NAME)
        val parts = listOf(StructuredName.PREFIX, StructuredName.GIVEN_NAME, StructuredName.MIDDLE_NAME, StructuredName.FAMILY_NAME, StructuredName.SUFFIX)
        if (display.isNullOrBlank()) {
            val composed = parts.mapNotNull { v.getAsString(it)?.trim()?.takeIf { s -> s.isNotEmpty() } }.joinToString(" ")
            if (composed.isNotEmpty()) v.put(StructuredName.DISPLAY_NAME, composed)
        } else if (parts.all { v.getAsString(it).isNullOrBlank() }) {
            val words = display.trim().split(Regex("\\s+"))
            v.put(StructuredName.GIVEN_NAME, words.first())
            if (words.size > 1) v.put(StructuredName.FAMILY_NAME, words.drop(1).joinToString(" "))
        }
    }

    override fun afterInsert(uri: Uri, t: Target, id: Long, values: ContentValues) {
        // A new raw contact makes its own contact.
        if (t.write == "raw_contacts") db.execSQL("UPDATE raw_contacts SET contact_id = _id WHERE _id = ?", arrayOf<Any>(id))
    }

    /** contacts/#/photo and /display_photo: the bytes of the contact's Photo data row. */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val m = matcher.match(uri)
        if (m != CONTACT_PHOTO && m != CONTACT_DISPLAY_PHOTO) throw FileNotFoundException("No file at $uri")
        val bytes = db.rawQuery(
            "SELECT d.data15 FROM data d JOIN raw_contacts rc ON d.raw_contact_id = rc._id " +
                "WHERE rc.contact_id = ? AND d.mimetype = ? AND d.data15 IS NOT NULL ORDER BY d._id LIMIT 1",
            arrayOf(uri.pathSegments[1], Photo.CONTENT_ITEM_TYPE)
        ).use { if (it.moveToFirst()) it.getBlob(0) else null } ?: throw FileNotFoundException("No photo for $uri")
        val file = File.createTempFile("stub_photo_", ".jpg", context!!.cacheDir)
        file.writeBytes(bytes)
        file.deleteOnExit()
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    private fun mime(m: String) = ContentValues().apply { put(ContactsContract.Data.MIMETYPE, m) }

    private companion object {
        const val CONTACT_PHOTO = 4
        const val CONTACT_DISPLAY_PHOTO = 5
        const val RAW_CONTACTS = 10
        const val RAW_CONTACT_ID = 11
        const val DATA = 13
        const val PHONES = 15
        const val PHONE_LOOKUP = 20
    }
}
