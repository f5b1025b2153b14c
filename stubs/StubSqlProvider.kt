// Shared base of the stand-ins for the device's calendar, contacts, call-log and SMS providers, for
// tests and the start under Robolectric, not part of the app: an in-memory SQLite database whose
// tables and views carry the real contracts' column names, so the selections, projections and sort
// orders the app sends run as they are.
package com.example.smsreply.stubs

import android.content.ContentProvider
import android.content.ContentProviderOperation
import android.content.ContentProviderResult
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri

abstract class StubSqlProvider : ContentProvider() {

    /**
     * Where a URI reads ([read], a table or view whose `_id` is the [write] table's `_id`), where it
     * writes (null: read-only), the restriction its path implies, and the values an insert through
     * it always gets (e.g. type=1 for content://sms/inbox).
     */
    protected class Target(
        val read: String,
        val write: String? = read,
        val where: String? = null,
        val whereArgs: List<String> = emptyList(),
        val forced: ContentValues = ContentValues(),
        val defaultSort: String? = null,
        val insertable: Boolean = write != null,
    )

    private lateinit var helper: SQLiteOpenHelper
    protected val db: SQLiteDatabase get() = helper.writableDatabase
    private val columnsCache = HashMap<String, Set<String>>()

    /** Root URI of the authority: cursors watch it, as the real providers' cursors do. */
    protected abstract val rootUri: Uri
    protected abstract fun createSchema(db: SQLiteDatabase)
    protected abstract fun target(uri: Uri): Target?

    /** Column holding a phone number in [table]; its rows then get stub_min_match. */
    protected open fun numberColumn(table: String): String? = null
    protected open fun beforeInsert(uri: Uri, t: Target, values: ContentValues) {}
    protected open fun afterInsert(uri: Uri, t: Target, id: Long, values: ContentValues) {}
    protected open fun beforeUpdate(uri: Uri, t: Target, values: ContentValues) {}
    protected open fun deleteRows(uri: Uri, t: Target, table: String, ids: List<Long>): Int =
        db.delete(table, "_id IN (${ids.joinToString(",")})", null)

    override fun onCreate(): Boolean {
        val ctx = context
        helper = object : SQLiteOpenHelper(ctx, null, null, 1) {
            override fun onCreate(db: SQLiteDatabase) = createSchema(db)
            override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
        }
        return true
    }

    /** Closes the in-memory database (its data is gone with it). */
    override fun shutdown() {
        if (::helper.isInitialized) helper.close()
        super.shutdown()
    }

    override fun getType(uri: Uri): String? = null

    override fun query(
        uri: Uri, projection: Array<out String>?, selection: String?,
        selectionArgs: Array<out String>?, sortOrder: String?
    ): Cursor = select(uri, projection, selection, selectionArgs, sortOrder)

    private fun select(
        uri: Uri, projection: Array<out String>?, selection: String?,
        selectionArgs: Array<out String>?, sortOrder: String?
    ): Cursor {
        val t = target(uri) ?: throw IllegalArgumentException("Unknown URI $uri")
        val (where, args) = combine(t, selection, selectionArgs)
        val cursor = db.query(
            t.read, safeProjection(t.read, projection), where, args, null, null,
            sortOrder?.takeIf { it.isNotBlank() } ?: t.defaultSort
        )
        cursor.setNotificationUri(context!!.contentResolver, rootUri)
        return cursor
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val t = target(uri) ?: throw IllegalArgumentException("Unknown URI $uri")
        val table = t.write
        if (table == null || !t.insertable) throw UnsupportedOperationException("Cannot insert into $uri")
        val v = ContentValues().apply { values?.let { putAll(it) }; putAll(t.forced) }
        numberColumn(table)?.let { col -> if (v.containsKey(col)) putNumberKeys(v, v.getAsString(col)) }
        beforeInsert(uri, t, v)
        val id = db.insertOrThrow(table, "_id", v)
        afterInsert(uri, t, id, v)
        notify(uri)
        return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        val t = target(uri) ?: throw IllegalArgumentException("Unknown URI $uri")
        val table = t.write ?: throw UnsupportedOperationException("Cannot update $uri")
        if (values == null || values.size() == 0) return 0
        val ids = matchingIds(t, selection, selectionArgs)
        if (ids.isEmpty()) return 0
        val v = ContentValues(values)
        numberColumn(table)?.let { col -> if (v.containsKey(col)) putNumberKeys(v, v.getAsString(col)) }
        beforeUpdate(uri, t, v)
        val n = db.update(table, v, "_id IN (${ids.joinToString(",")})", null)
        if (n > 0) notify(uri)
        return n
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        val t = target(uri) ?: throw IllegalArgumentException("Unknown URI $uri")
        val table = t.write ?: throw UnsupportedOperationException("Cannot delete from $uri")
        val ids = matchingIds(t, selection, selectionArgs)
        if (ids.isEmpty()) return 0
        val n = deleteRows(uri, t, table, ids)
        if (n > 0) notify(uri)
        return n
    }

    /** One transaction; the base class resolves back references and calls insert/update/delete. */
    override fun applyBatch(operations: ArrayList<ContentProviderOperation>): Array<ContentProviderResult> {
        val d = db
        d.beginTransaction()
        try {
            val results = super.applyBatch(operations)
            d.setTransactionSuccessful()
            return results
        } finally {
            d.endTransaction()
        }
    }

    protected fun notify(uri: Uri) {
        context?.contentResolver?.notifyChange(uri.buildUpon().clearQuery().build(), null)
    }

    /** Rows of the URI's view that the selection picks, by `_id` (shared with the write table). */
    private fun matchingIds(t: Target, selection: String?, selectionArgs: Array<out String>?): List<Long> {
        val (where, args) = combine(t, selection, selectionArgs)
        return db.query(t.read, arrayOf("_id"), where, args, null, null, null).use { c ->
            buildList { while (c.moveToNext()) add(c.getLong(0)) }
        }
    }

    private fun combine(t: Target, selection: String?, selectionArgs: Array<out String>?): Pair<String?, Array<String>?> {
        val parts = listOfNotNull(t.where, selection?.takeIf { it.isNotBlank() })
        val where = if (parts.isEmpty()) null else parts.joinToString(" AND ") { "($it)" }
        val args = t.whereArgs + (selectionArgs?.map { it } ?: emptyList())
        return where to (if (args.isEmpty()) null else args.toTypedArray())
    }

    /** A plain column name the view lacks reads as NULL instead of failing the query. */
    private fun safeProjection(table: String, projection: Array<out String>?): Array<String>? {
        projection ?: return null
        val cols = columnsOf(table)
        return projection.map { p ->
            if (IDENT.matches(p) && p.lowercase() !in cols) "NULL AS \"$p\"" else p
        }.toTypedArray()
    }

    private fun columnsOf(table: String): Set<String> = synchronized(columnsCache) {
        columnsCache.getOrPut(table) {
            db.rawQuery("PRAGMA table_info($table)", null).use { c ->
                buildSet { while (c.moveToNext()) add(c.getString(1).lowercase()) }
            }
        }
    }

    private fun putNumberKeys(v: ContentValues, number: String?) {
        v.put(MIN_MATCH, minMatch(number))
    }

    companion object {
        private val IDENT = Regex("[A-Za-z_][A-Za-z0-9_]*")

        /** Hidden column: last 9 digits of the number. */
        const val MIN_MATCH = "stub_min_match"

        /**
         * Loose number key, close to PhoneNumberUtils.compare: "+33 6 12 34 56 78" and
         * "06 12 34 56 78" share their last 9 digits. Null when the text has no digit.
         */
        fun minMatch(number: String?): String? =
            number?.filter { it.isDigit() }?.takeLast(9)?.takeIf { it.isNotEmpty() }
    }
}
