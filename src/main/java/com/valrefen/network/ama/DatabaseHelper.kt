/*
 * SQLite open helper base that puts one read-write lock around database access. Work passed to
 * write or read runs under that lock, raw queries run under the read side, and the cursor
 * extensions read columns by name, giving null instead of throwing.
 */
package com.valrefen.network.ama

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write

abstract class DatabaseHelper(
    context: Context, dbName: String, version: Int
) : SQLiteOpenHelper(context, dbName, null, version) {
    /**
     * The fixed US locale keeps digits stable on every device; the pattern is date, a space, then
     * 24-hour time.
     */
    internal val dateFormat = SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss", Locale.US)
    /**
     * Every wrapper here shares this one lock, so a writer shuts out readers and other writers on
     * this helper, while readers may overlap.
     */
    internal val rwl = ReentrantReadWriteLock()

    fun write(action: (SQLiteDatabase) -> Unit) {
        // The database is opened before the lock is taken, and finally releases the lock even when
        // the action throws.
        writableDatabase.let { db ->
            rwl.writeLock().lock()
            try {
                action(db)
            } finally {
                rwl.writeLock().unlock()
            }
        }
    }

    private fun readRawQuery(sql: String, selectionArgs: Array<String>?): Cursor {
        return readableDatabase.let { db ->
            rwl.readLock().lock()
            try {
                db.rawQuery(sql, selectionArgs)
            } finally {
                rwl.readLock().unlock()
            }
        }
    }

    /** The action runs on the database under the write lock and its result is returned. */
    fun <T> SQLiteDatabase.write(action: SQLiteDatabase.() -> T): T = rwl.write { action() }

    /** The action runs on the database under the read lock and its result is returned. */
    fun <T> SQLiteDatabase.read(action: SQLiteDatabase.() -> T): T = rwl.read { action() }

    fun read(action: (SQLiteDatabase) -> Unit) {
        readableDatabase.let { db ->
            rwl.readLock().lock()
            try {
                action(db)
            } finally {
                rwl.readLock().unlock()
            }
        }
    }

    /**
     * A non-null argument binds to the single placeholder, for example "7" becomes arrayOf("7");
     * null binds nothing.
     */
    fun readRawQuery(query: String, selectionArg: String? = null) : Cursor{
        val args =
            if (selectionArg != null)
                arrayOf(selectionArg)
            else
                null
        return readRawQuery(query, args)
    }

    fun Cursor.getColumnValueString(columnName: String): String? {
        return try {
            // Any exception in the lookup or read becomes null, so null can mean a missing column,
            // a failed read or SQL NULL.
            getString(this.getColumnIndex(columnName))
        } catch (ex: Exception) {
            null
        }
    }

    fun Cursor.getColumnValueLong(columnName: String): Long?{
        return try {
            getLong(this.getColumnIndex(columnName))
        } catch (ex: Exception) {
            null
        }
    }
}
