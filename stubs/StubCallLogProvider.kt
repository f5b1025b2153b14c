// Stand-in for the device's call-log provider (authority call_log), for tests and the start under
// Robolectric, not part of the app: the calls table of CallLog.Calls in an in-memory SQLite
// database, newest first by default.
package com.example.smsreply.stubs

import android.content.ContentValues
import android.content.UriMatcher
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.CallLog

class StubCallLogProvider : StubSqlProvider() {

    override val rootUri: Uri = CallLog.CONTENT_URI

    override fun createSchema(db: SQLiteDatabase) {
        db.execSQL(
            """CREATE TABLE calls (
                _id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, presentation INTEGER NOT NULL DEFAULT 1,
                post_dial_digits TEXT NOT NULL DEFAULT '', via_number TEXT NOT NULL DEFAULT '',
                date INTEGER, duration INTEGER NOT NULL DEFAULT 0, data_usage INTEGER, type INTEGER,
                features INTEGER NOT NULL DEFAULT 0, subscription_component_name TEXT, subscription_id TEXT,
                phone_account_address TEXT, phone_account_hidden INTEGER NOT NULL DEFAULT 0,
                sub_id INTEGER DEFAULT -1, new INTEGER, name TEXT, numbertype INTEGER, numberlabel TEXT,
                countryiso TEXT, voicemail_uri TEXT, is_read INTEGER, geocoded_location TEXT,
                lookup_uri TEXT, matched_number TEXT, normalized_number TEXT,
                photo_id INTEGER NOT NULL DEFAULT 0, photo_uri TEXT, formatted_number TEXT,
                add_for_all_users INTEGER NOT NULL DEFAULT 1, last_modified INTEGER DEFAULT 0,
                transcription TEXT, transcription_state INTEGER NOT NULL DEFAULT 0,
                call_screening_component_name TEXT, call_screening_app_name TEXT,
                block_reason INTEGER NOT NULL DEFAULT 0, missed_reason INTEGER NOT NULL DEFAULT 0,
                priority INTEGER NOT NULL DEFAULT 0, subject TEXT, location TEXT, composer_photo_uri TEXT,
                is_business_call INTEGER NOT NULL DEFAULT 0, asserted_display_name TEXT,
                $MIN_MATCH TEXT)"""
        )
    }

    private val matcher = UriMatcher(UriMatcher.NO_MATCH).apply {
        addURI(CallLog.AUTHORITY, "calls", CALLS)
    }

    override fun target(uri: Uri): Target? = when (matcher.match(uri)) {
        CALLS -> Target("calls", defaultSort = CallLog.Calls.DEFAULT_SORT_ORDER)
        else -> null
    }

    override fun getType(uri: Uri): String? = when (matcher.match(uri)) {
        CALLS -> CallLog.Calls.CONTENT_TYPE
        else -> null
    }

    override fun numberColumn(table: String): String = CallLog.Calls.NUMBER

    override fun beforeInsert(uri: Uri, t: Target, values: ContentValues) {
        if (!values.containsKey(CallLog.Calls.DATE)) values.put(CallLog.Calls.DATE, System.currentTimeMillis())
        values.put(CallLog.Calls.LAST_MODIFIED, System.currentTimeMillis())
    }

    override fun beforeUpdate(uri: Uri, t: Target, values: ContentValues) {
        values.put(CallLog.Calls.LAST_MODIFIED, System.currentTimeMillis())
    }

    private companion object {
        const val CALLS = 1
    }
}
