// Stand-in for the device's calendar provider (authority com.android.calendar), for tests and the
// start under Robolectric, not part of the app: calendars and events, in an in-memory SQLite
// database with CalendarContract's column names.
package com.example.smsreply.stubs

import android.content.ContentValues
import android.content.UriMatcher
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.CalendarContract

class StubCalendarProvider : StubSqlProvider() {

    override val rootUri: Uri = CalendarContract.CONTENT_URI

    override fun createSchema(db: SQLiteDatabase) {
        db.execSQL(
            """CREATE TABLE calendars (
                _id INTEGER PRIMARY KEY AUTOINCREMENT,
                account_name TEXT, account_type TEXT, _sync_id TEXT, dirty INTEGER, mutators TEXT,
                name TEXT, calendar_displayName TEXT, calendar_color INTEGER, calendar_color_index TEXT,
                calendar_access_level INTEGER, visible INTEGER NOT NULL DEFAULT 1,
                sync_events INTEGER NOT NULL DEFAULT 0, calendar_location TEXT, calendar_timezone TEXT,
                ownerAccount TEXT, isPrimary INTEGER, canOrganizerRespond INTEGER NOT NULL DEFAULT 1,
                canModifyTimeZone INTEGER DEFAULT 1, canPartiallyUpdate INTEGER DEFAULT 0,
                maxReminders INTEGER DEFAULT 5, allowedReminders TEXT DEFAULT '0,1',
                allowedAvailability TEXT DEFAULT '0,1', allowedAttendeeTypes TEXT DEFAULT '0,1,2',
                deleted INTEGER NOT NULL DEFAULT 0,
                cal_sync1 TEXT, cal_sync2 TEXT, cal_sync3 TEXT, cal_sync4 TEXT, cal_sync5 TEXT,
                cal_sync6 TEXT, cal_sync7 TEXT, cal_sync8 TEXT, cal_sync9 TEXT, cal_sync10 TEXT)"""
        )
        db.execSQL(
            """CREATE TABLE events (
                _id INTEGER PRIMARY KEY AUTOINCREMENT,
                calendar_id INTEGER NOT NULL, _sync_id TEXT, dirty INTEGER DEFAULT 0, mutators TEXT,
                lastSynced INTEGER DEFAULT 0, title TEXT, description TEXT, eventLocation TEXT,
                eventColor INTEGER, eventColor_index TEXT, eventStatus INTEGER,
                selfAttendeeStatus INTEGER NOT NULL DEFAULT 0, dtstart INTEGER, dtend INTEGER,
                eventTimezone TEXT, duration TEXT, eventEndTimezone TEXT,
                allDay INTEGER NOT NULL DEFAULT 0, accessLevel INTEGER NOT NULL DEFAULT 0,
                availability INTEGER NOT NULL DEFAULT 0, hasAlarm INTEGER NOT NULL DEFAULT 0,
                hasExtendedProperties INTEGER NOT NULL DEFAULT 0, rrule TEXT, rdate TEXT, exrule TEXT,
                exdate TEXT, original_id INTEGER, original_sync_id TEXT, originalInstanceTime INTEGER,
                originalAllDay INTEGER, lastDate INTEGER, hasAttendeeData INTEGER NOT NULL DEFAULT 0,
                guestsCanModify INTEGER NOT NULL DEFAULT 0, guestsCanInviteOthers INTEGER NOT NULL DEFAULT 1,
                guestsCanSeeGuests INTEGER NOT NULL DEFAULT 1, organizer TEXT, isOrganizer INTEGER,
                customAppPackage TEXT, customAppUri TEXT, uid2445 TEXT,
                deleted INTEGER NOT NULL DEFAULT 0,
                sync_data1 TEXT, sync_data2 TEXT, sync_data3 TEXT, sync_data4 TEXT, sync_data5 TEXT,
                sync_data6 TEXT, sync_data7 TEXT, sync_data8 TEXT, sync_data9 TEXT, sync_data10 TEXT)"""
        )
        // Events as the real provider shows them: with their calendar's columns.
        db.execSQL(
            """CREATE VIEW events_view AS SELECT e.*,
                CAST(COALESCE(e.eventColor, c.calendar_color) AS INTEGER) AS displayColor,
                c.account_name AS account_name, c.account_type AS account_type,
                c.calendar_displayName AS calendar_displayName, c.calendar_color AS calendar_color,
                c.calendar_color_index AS calendar_color_index,
                c.calendar_access_level AS calendar_access_level, c.visible AS visible,
                c.sync_events AS sync_events, c.calendar_timezone AS calendar_timezone,
                c.ownerAccount AS ownerAccount, c.isPrimary AS isPrimary,
                c.canOrganizerRespond AS canOrganizerRespond, c.canModifyTimeZone AS canModifyTimeZone,
                c.maxReminders AS maxReminders, c.allowedReminders AS allowedReminders,
                c.allowedAvailability AS allowedAvailability, c.allowedAttendeeTypes AS allowedAttendeeTypes,
                c.cal_sync1 AS cal_sync1, c.cal_sync2 AS cal_sync2, c.cal_sync3 AS cal_sync3
               FROM events e LEFT JOIN calendars c ON e.calendar_id = c._id"""
        )
    }

    private val matcher = UriMatcher(UriMatcher.NO_MATCH).apply {
        val a = CalendarContract.AUTHORITY
        addURI(a, "calendars", CALENDARS)
        addURI(a, "events", EVENTS)
        addURI(a, "events/#", EVENT_ID)
    }

    override fun target(uri: Uri): Target? {
        val id = uri.lastPathSegment
        return when (matcher.match(uri)) {
            CALENDARS -> Target("calendars")
            EVENTS -> Target("events_view", "events")
            EVENT_ID -> Target("events_view", "events", "_id = ?", listOf(id!!))
            else -> null
        }
    }

    override fun getType(uri: Uri): String? = when (matcher.match(uri)) {
        CALENDARS -> "vnd.android.cursor.dir/calendars"
        EVENTS -> "vnd.android.cursor.dir/event"
        EVENT_ID -> "vnd.android.cursor.item/event"
        else -> null
    }

    private fun isSyncAdapter(uri: Uri) =
        uri.getBooleanQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, false)

    override fun beforeInsert(uri: Uri, t: Target, values: ContentValues) {
        when (t.write) {
            "calendars" -> {
                // The sync-adapter form names the account in the URI.
                uri.getQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME)?.let {
                    if (!values.containsKey(CalendarContract.Calendars.ACCOUNT_NAME)) values.put(CalendarContract.Calendars.ACCOUNT_NAME, it)
                }
                uri.getQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE)?.let {
                    if (!values.containsKey(CalendarContract.Calendars.ACCOUNT_TYPE)) values.put(CalendarContract.Calendars.ACCOUNT_TYPE, it)
                }
                if (values.getAsString(CalendarContract.Calendars.OWNER_ACCOUNT) == null)
                    values.put(CalendarContract.Calendars.OWNER_ACCOUNT, values.getAsString(CalendarContract.Calendars.ACCOUNT_NAME))
                if (values.getAsString(CalendarContract.Calendars.NAME) == null)
                    values.put(CalendarContract.Calendars.NAME, values.getAsString(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME))
            }
            "events" -> {
                // The checks the real provider makes on an event insert.
                require(values.getAsLong(CalendarContract.Events.CALENDAR_ID) != null) { "Event values must include a calendar_id" }
                require(values.getAsLong(CalendarContract.Events.DTSTART) != null) { "DTSTART cannot be empty." }
                require(!values.getAsString(CalendarContract.Events.EVENT_TIMEZONE).isNullOrEmpty()) {
                    "Event values must include an eventTimezone"
                }
                val recurring = !values.getAsString(CalendarContract.Events.RRULE).isNullOrEmpty() ||
                    !values.getAsString(CalendarContract.Events.RDATE).isNullOrEmpty()
                if (recurring) {
                    require(!values.getAsString(CalendarContract.Events.DURATION).isNullOrEmpty()) { "DURATION cannot be empty for a recurring event." }
                } else {
                    require(values.getAsLong(CalendarContract.Events.DTEND) != null) { "DTEND cannot be empty." }
                }
                if (!isSyncAdapter(uri)) values.put(CalendarContract.Events.DIRTY, 1)
            }
        }
    }

    override fun beforeUpdate(uri: Uri, t: Target, values: ContentValues) {
        if (t.write == "events" && !isSyncAdapter(uri) && !values.containsKey(CalendarContract.Events.DIRTY))
            values.put(CalendarContract.Events.DIRTY, 1)
    }

    /** As on a device: an app's delete of a synced event only marks it deleted; others go at once. */
    override fun deleteRows(uri: Uri, t: Target, table: String, ids: List<Long>): Int {
        if (table != "events" || isSyncAdapter(uri)) return super.deleteRows(uri, t, table, ids)
        val inList = ids.joinToString(",")
        val marked = db.update(
            "events", ContentValues().apply { put(CalendarContract.Events.DELETED, 1); put(CalendarContract.Events.DIRTY, 1) },
            "_id IN ($inList) AND _sync_id IS NOT NULL", null
        )
        return marked + db.delete("events", "_id IN ($inList) AND _sync_id IS NULL", null)
    }

    private companion object {
        const val CALENDARS = 1
        const val EVENTS = 3
        const val EVENT_ID = 4
    }
}
