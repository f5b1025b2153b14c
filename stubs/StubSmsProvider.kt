// Stand-in for the device's SMS provider (authority sms), for tests and the start under
// Robolectric, not part of the app: one table with Telephony.Sms's columns in an in-memory SQLite
// database, at content://sms and its folder views (inbox, sent, draft, outbox, failed, queued),
// newest first by default. An insert into a folder gets that folder's type.
package com.example.smsreply.stubs

import android.content.ContentValues
import android.content.UriMatcher
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.Telephony

/**
 * Serves SMS rows from one SQLite table through the shared base provider, turning each folder path
 * into a type filter that inserts also get, and filling in the type, date and thread id a new row
 * lacks.
 */
class StubSmsProvider : StubSqlProvider() {

    override val rootUri: Uri = Telephony.Sms.CONTENT_URI

    override fun createSchema(db: SQLiteDatabase) {
        db.execSQL(
            """CREATE TABLE sms (
                _id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, address TEXT, person INTEGER,
                date INTEGER, date_sent INTEGER DEFAULT 0, protocol INTEGER, read INTEGER DEFAULT 0,
                status INTEGER DEFAULT -1, type INTEGER, reply_path_present INTEGER, subject TEXT,
                body TEXT, service_center TEXT, locked INTEGER DEFAULT 0, sub_id INTEGER DEFAULT -1,
                error_code INTEGER DEFAULT 0, creator TEXT, seen INTEGER DEFAULT 0,
                $MIN_MATCH TEXT)"""
        )
    }

    private val matcher = UriMatcher(UriMatcher.NO_MATCH).apply {
        val a = Telephony.Sms.CONTENT_URI.authority
        addURI(a, null, ALL)
        FOLDERS.keys.forEachIndexed { i, folder ->
            addURI(a, folder, FOLDER + i)
        }
    }

    override fun target(uri: Uri): Target? {
        val code = matcher.match(uri)
        val folders = FOLDERS.entries.toList()
        return when {
            code == ALL -> Target("sms", defaultSort = Telephony.Sms.DEFAULT_SORT_ORDER)
            code in FOLDER until FOLDER + folders.size -> {
                val type = folders[code - FOLDER].value
                Target(
                    "sms", where = "type = ?", whereArgs = listOf(type.toString()),
                    forced = ContentValues().apply { put(Telephony.Sms.TYPE, type) },
                    defaultSort = Telephony.Sms.DEFAULT_SORT_ORDER
                )
            }
            else -> null
        }
    }

    override fun getType(uri: Uri): String? = if (target(uri) == null) null else "vnd.android.cursor.dir/sms"

    override fun numberColumn(table: String): String = Telephony.Sms.ADDRESS

    override fun beforeInsert(uri: Uri, t: Target, values: ContentValues) {
        if (!values.containsKey(Telephony.Sms.TYPE)) values.put(Telephony.Sms.TYPE, Telephony.Sms.MESSAGE_TYPE_INBOX)
        if (!values.containsKey(Telephony.Sms.DATE)) values.put(Telephony.Sms.DATE, System.currentTimeMillis())
        if (values.getAsLong(Telephony.Sms.THREAD_ID) == null) values.put(Telephony.Sms.THREAD_ID, threadIdFor(values.getAsString(MIN_MATCH)))
    }

    /** One thread per correspondent (numbers matched loosely), as Threads.getOrCreateThreadId gives. */
    private fun threadIdFor(key: String?): Long {
        if (key != null) {
            db.rawQuery("SELECT thread_id FROM sms WHERE $MIN_MATCH = ? AND thread_id IS NOT NULL LIMIT 1", arrayOf(key))
                .use { if (it.moveToFirst()) return it.getLong(0) }
        }
        return db.rawQuery("SELECT COALESCE(MAX(thread_id), 0) + 1 FROM sms", null).use { it.moveToFirst(); it.getLong(0) }
    }

    private companion object {
        /** Folder path -> Telephony.Sms message type. */
        val FOLDERS = linkedMapOf(
            "inbox" to Telephony.Sms.MESSAGE_TYPE_INBOX,
            "sent" to Telephony.Sms.MESSAGE_TYPE_SENT,
            "draft" to Telephony.Sms.MESSAGE_TYPE_DRAFT,
            "outbox" to Telephony.Sms.MESSAGE_TYPE_OUTBOX,
            "failed" to Telephony.Sms.MESSAGE_TYPE_FAILED,
            "queued" to Telephony.Sms.MESSAGE_TYPE_QUEUED,
        )
        const val ALL = 1
        const val FOLDER = 10
    }
}
