/*
 * Keeps certain ecosystem events in a local SQLite table, one row per event, so they can be sent
 * to the server later. addEvent accepts only the three PAL event types and inserts them. runEvents
 * reads every row, rebuilds each message and sends it through the InternalAmaApi it was given,
 * deleting the rows that succeed. All database work runs under the rwl lock from DatabaseHelper:
 * inserts, table resets and sends take the write lock, and the pending count takes the read lock.
 */
package com.valrefen.network.ama

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.valrefen.logger.Logger
import com.valrefen.network.ama.interfaces.InternalAmaApi
import com.valrefen.network.ama.models.EcosystemEvent
import com.valrefen.network.ama.models.EcosystemEventMessage
import com.valrefen.network.ama.models.PalEventData
import java.io.IOException
import java.util.EnumSet
import kotlin.concurrent.read
import kotlin.concurrent.write

private const val TABLE_EVENTS = "events"
private const val COLUMN_ROW_ID = "id"
private const val COLUMN_ROW_ECOSYSTEM_EVENT = "ecosystemEvent"
private const val COLUMN_ROW_DEVICE_ID = "deviceId"
private const val COLUMN_ROW_EVENT_DATA = "eventData"
private const val COLUMN_ROW_DATE_ADDED = "dateAdded"
private const val COLUMN_ROW_ATTEMPT_COUNT = "attemptCount"

/**
 * Each row stores the event's numeric value, the device id and the event data as JSON; dateAdded
 * and attemptCount fill in from their defaults on insert.
 */
private const val CREATE_TABLE_CMD = ("CREATE TABLE "
                + TABLE_EVENTS
                + " ("
                + "$COLUMN_ROW_ID"
                + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                + "$COLUMN_ROW_ECOSYSTEM_EVENT"
                + " INTEGER NOT NULL, "
                + "$COLUMN_ROW_DEVICE_ID"
                + " TEXT NOT NULL, "
                + "$COLUMN_ROW_EVENT_DATA"
                + " TEXT NOT NULL, "
                + "$COLUMN_ROW_DATE_ADDED"
                + " TEXT NOT NULL DEFAULT current_timestamp, "
                + "$COLUMN_ROW_ATTEMPT_COUNT"
                + " INTEGER NOT NULL DEFAULT(0)"
                + ");")

private const val DROP_TABLE_CMD = "DROP TABLE IF EXISTS $TABLE_EVENTS;"
/**
 * Binds only three columns; id, dateAdded and attemptCount come from the schema.
 */
private const val INSERT_CMD =
        "INSERT INTO $TABLE_EVENTS ($COLUMN_ROW_ECOSYSTEM_EVENT, $COLUMN_ROW_DEVICE_ID, $COLUMN_ROW_EVENT_DATA) values (?, ?, ?);"
private const val SELECT_ALL_ORDER_BY_DATE_CMD =
        "SELECT * FROM $TABLE_EVENTS ORDER BY date($COLUMN_ROW_DATE_ADDED) ASC;"
private const val DELETE_RECORD_CMD = "DELETE FROM $TABLE_EVENTS WHERE $COLUMN_ROW_ID = ?;"
/**
 * Adds one to the attempt counter of a row whose send failed, and leaves the row in place.
 */
private const val UPDATE_FAILED_RECORD_CMD =
        "UPDATE $TABLE_EVENTS SET $COLUMN_ROW_ATTEMPT_COUNT = $COLUMN_ROW_ATTEMPT_COUNT + 1 WHERE $COLUMN_ROW_ID = ?;"

private const val DB_NAME = "AMA_DATABASE.db"
private const val DB_VERSION = 1

internal class AmaEventQueueDatabaseImpl(
        context: Context,
        private val amaApi: InternalAmaApi,
        private var logger: Logger
) : DatabaseHelper(context, DB_NAME, DB_VERSION), AmaEventQueueDatabase {

    /**
     * Only these types are persisted; addEvent returns false for any other type, so the caller
     * sends that event directly.
     */
    private val supportedStoredEvents: EnumSet<EcosystemEvent> =
            EnumSet.of(
                    EcosystemEvent.PalPackageSuccess,
                    EcosystemEvent.PalPackageFailure,
                    EcosystemEvent.PalValidationFailure
            )

    @Throws(IOException::class)
    override fun addEvent(ecosystemEventMessage: EcosystemEventMessage): Boolean {
        if (!supportedStoredEvents.contains(ecosystemEventMessage.ecosystemEvent)) {
            return false
        }

        // Opens the database before taking the write lock, which creates the table through
        // onCreate on first use.
        val db = writableDatabase
        rwl.write {
            db.compileStatement(INSERT_CMD).apply {
                // Stores the event's numeric value; runEvents maps it back with
                // EcosystemEvent.getEcosystemEvent.
                bindLong(1, ecosystemEventMessage.ecosystemEvent.value.toLong())
                bindString(2, ecosystemEventMessage.deviceId)
                if (ecosystemEventMessage.eventData != null)
                        this.bindString(3, ecosystemEventMessage.eventData!!.toJson())
                else this.bindNull(3)
            }.executeInsert()
        }
        return true
    }

    fun clearTables() {
        val db = writableDatabase
        // This drops the table and creates it again, since onCreate does not run for a database
        // that already exists.
        rwl.write {
            db.execSQL(DROP_TABLE_CMD)
            db.execSQL(CREATE_TABLE_CMD)
        }
    }

    /**
     * Sends rows oldest date first and deletes each one on success. A failure adds one to that
     * row's attemptCount and rethrows, and the outer catch logs it, so the remaining rows wait for
     * the next run. With rows A, B and C where B fails, A is deleted, B's count goes from 0 to 1
     * and C is left untouched. The whole pass, network calls included, holds the write lock.
     */
    override fun runEvents() {
        val db = writableDatabase

        rwl.write {
            try {
                val cursor = readRawQuery(SELECT_ALL_ORDER_BY_DATE_CMD)
                cursor?.apply {
                    logger.d("Events in the queue: ${this.count}")
                    if (this.moveToFirst()) {
                        do {
                            val id =
                                    this.getLong(getColumnIndex(COLUMN_ROW_ID))
                            val ecosystemEvent =
                                    EcosystemEvent.getEcosystemEvent(
                                            this.getLong(getColumnIndex(COLUMN_ROW_ECOSYSTEM_EVENT))
                                                    .toInt()
                                    )
                            val message = EcosystemEventMessage(ecosystemEvent)

                            message.deviceId =
                                    this.getString(getColumnIndex(COLUMN_ROW_DEVICE_ID))
                            // Only the PAL types carry PalEventData; any other type is logged as
                            // an error and sent without event data.
                            if (supportedStoredEvents.contains(ecosystemEvent)) {
                                message.eventData =
                                        PalEventData.parse(
                                                this.getString(getColumnIndex(COLUMN_ROW_EVENT_DATA))
                                                )
                            } else {
                                logger.e("Received unexpected event data: ${ecosystemEvent.name}")
                            }
                            try {
                                logger.d(
                                        "Running event with ID: $id ; Type: ${ecosystemEvent.name}"
                                )
                                // The row is deleted only after the server call returns without
                                // throwing.
                                amaApi.reportEcosystemEventToServer(message)
                                db.compileStatement(DELETE_RECORD_CMD)
                                        .apply { bindLong(1, id) }
                                        .executeUpdateDelete()
                            } catch (e: Exception) {
                                db.compileStatement(UPDATE_FAILED_RECORD_CMD)
                                        .apply { bindLong(1, id) }
                                        .executeUpdateDelete()
                                throw e
                            }
                        } while (moveToNext())
                    }
                }
            } catch (e: Exception) {
                logger.e("There was an error running events in the queue: ${e.message}", e)
            }
        }
    }

    override fun checkPendingEvents(): Int {
        // Touching readableDatabase opens the database before the read lock is taken; a null
        // cursor counts as 0.
        readableDatabase
        rwl.read {
            return readRawQuery(SELECT_ALL_ORDER_BY_DATE_CMD)?.count ?: 0
        }
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(CREATE_TABLE_CMD)
    }

    /**
     * Empty; with DB_VERSION at 1 there is no earlier schema version in this code to migrate from.
     */
    override fun onUpgrade(database: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    /**
     * Called from AmaApiImpl.setLogger, so the queue's logging follows the API's logger.
     */
    override fun setLogger(logger: Logger) {
        this.logger = logger
    }
}
