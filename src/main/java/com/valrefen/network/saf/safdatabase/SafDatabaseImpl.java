/*
 * Keeps queued requests in a local SQLite database so they can be replayed later and their
 * outcomes reported. Each saftrans row holds a request's payload, completion and response status,
 * a time-limited lock, counters and chain fields that order follow-ons behind their parent; its
 * reply goes into a saftransresult row with the same id, and lastonline keeps one
 * last-online-success time. Callers create records, fetch replayable ids, lock one, send it, then
 * unlock it with the result, which updates the row and the follow-ons that point at it. Queries
 * hold the read side and most changes the write side of one shared ReentrantReadWriteLock.
 */
package com.valrefen.network.saf.safdatabase;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.valrefen.logger.LogShim;
import com.valrefen.logger.Logger;
import com.valrefen.network.freeway.FreewayDateUtil;
import com.valrefen.network.freeway.OfflineUtils;
import com.valrefen.network.freeway.saf.BundledSafResponse;
import com.valrefen.network.freeway.saf.LockHandle;
import com.valrefen.network.freeway.saf.MonetaryValueGroup;
import com.valrefen.network.freeway.saf.MonetaryValueGroups;
import com.valrefen.network.freeway.saf.NoVoidCode;
import com.valrefen.network.freeway.saf.OfflineConfig;
import com.valrefen.network.freeway.saf.RequestIdType;
import com.valrefen.network.freeway.saf.RequestType;
import com.valrefen.network.freeway.saf.SafCompletionStatus;
import com.valrefen.network.freeway.saf.SafDatabase;
import com.valrefen.network.freeway.saf.SafErrorCode;
import com.valrefen.network.freeway.saf.SafLockStatus;
import com.valrefen.network.freeway.saf.SafMaintenanceConfig;
import com.valrefen.network.freeway.saf.SafRecordCounts;
import com.valrefen.network.freeway.saf.SafReplayResultData;
import com.valrefen.network.freeway.saf.SafRequestRecord;
import com.valrefen.network.freeway.saf.SafResponseStatus;
import com.valrefen.network.freeway.saf.SqlUtcDateString;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Pattern;

/**
 * Serves as both the SQLiteOpenHelper that creates and upgrades the schema and the SafDatabase the
 * rest of the program calls. The read/write lock is an instance field, so it only orders calls
 * made through the same instance.
 */
class SafDatabaseImpl extends SQLiteOpenHelper implements SafDatabase {
    /**
     * File name handed to SQLiteOpenHelper, which opens or creates it in the app's database
     * directory; changing it starts from an empty schema while the old file stays on disk.
     */
    private static final String DB_NAME = "SAF_DATABASE.db";
    /**
     * Compared by SQLiteOpenHelper with the version stored in the file: a fresh file gets
     * onCreate, an older one gets onUpgrade(old, 4). Raising it needs a matching oldVersion step
     * in onUpgrade and the same columns in onCreate, because new installs never run the upgrade
     * steps.
     */
    private static final int DB_VERSION = 4;

    /**
     * Main table: one row per queued request, holding payload, status, lock, counters, dates and
     * chain fields.
     */
    private static final String TABLE_SAFTRANS = "saftrans";
    /**
     * Holds the reply for a saftrans row under the same id, so there is at most one result per
     * request; queries reach it with LEFT JOIN, which leaves the response columns null for rows
     * without a reply yet.
     */
    private static final String TABLE_SAFTRANS_RESULT = "saftransresult";

    /**
     * Shared select list for a full record, written against the aliases t for saftrans and r for
     * saftransresult, so any query that uses it must join both tables under exactly those aliases.
     * getSafRequestRecordFromCursor reads these columns back by name, so every column it reads
     * must appear here.
     */
    private static final String ALL_COLUMNS = "t.id, t.safRequestId, t.url, t.posSYncId, t.posSyncAttemptNum, t.requestTypeId, t.noVoidCode, t.requestDataFormat, " +
            "t.requestData, t.statusId, t.lockInstanceid, t.lockDtUtc, t.responseStatusId, t.parentRequestIdTypeId, t.parentRequestId, t.rejectCount, " +
            "t.poisonCount, t.retryAfterDtUtc, t.eventCounter, t.ackDtUtc, t.createDtUtc, t.updateDtUtc, t.replayDtUtc, " +
            "r.responseDataFormat, r.responseData, r.realRequestId, t.reversalRequest, t.monetaryValue, " +
            "t.monetaryValueGroup, t.chainGroupId, t.chainDepth";

    private static final String COLUMN_ROW_ID = "id";
    private static final String COLUMN_SAF_REQUEST_ID = "safRequestId";
    private static final String COLUMN_URL = "url";

    private static final String COLUMN_POS_SYNC_ID = "posSyncId";
    private static final String COLUMN_POS_SYNC_ATTEMPT_NUM = "posSyncAttemptNum";
    private static final String COLUMN_REQUEST_TYPE_ID = "requestTypeId";
    private static final String COLUMN_NO_VOID_CODE = "noVoidCode";
    private static final String COLUMN_MONETARY_VALUE = "monetaryValue";
    private static final String COLUMN_MONETARY_VALUE_GROUP = "monetaryValueGroup";
    private static final String COLUMN_REVERSAL_REQUEST = "reversalRequest";

    private static final String COLUMN_REQUEST_DATA_FORMAT = "requestDataFormat";
    private static final String COLUMN_REQUEST_DATA = "requestData";
    private static final String COLUMN_STATUS_ID = "statusId";

    /**
     * Column named lockInstanceId: lockRecord sets it to 1, unlockRecord and the immediate void
     * set it to 0. A lock counts as live only while this is above 0 and lockDtUtc lies within the
     * last 15 minutes, so a lock taken at 10:00 still blocks at 10:14 but no longer at 10:16.
     */
    private static final String COLUMN_LOCK_STATUS = "lockInstanceId";
    /**
     * Time the lock was taken. lockRecord hands this exact string back as the LockHandle and
     * unlockRecord matches on it, so relocking after an expired lock changes the value and
     * invalidates the earlier holder's handle.
     */
    private static final String COLUMN_LOCK_DATE_UTC = "lockDtUtc";

    private static final String COLUMN_RESPONSE_STATUS = "responseStatusId";
    private static final String COLUMN_PARENT_REQUEST_ID_TYPE_ID = "parentRequestIdTypeId";
    private static final String COLUMN_PARENT_REQUEST_ID = "parentRequestId";
    private static final String COLUMN_REJECT_COUNT = "rejectCount";
    private static final String COLUMN_POISON_COUNT = "poisonCount";
    private static final String COLUMN_RETRY_AFTER = "retryAfterDtUtc";
    /**
     * Incremented by every unlock and by the follow-on cancellation of a voiding parent, so
     * acknowledgeRecord can tell whether the row changed after the caller read it.
     */
    private static final String COLUMN_EVENT_COUNTER = "eventCounter";
    /**
     * Null for new rows and cleared again by unlockRecord and the follow-on cancellation;
     * getUpdatedRecords returns exactly the rows where it is null.
     */
    private static final String COLUMN_ACK_DATE = "ackDtUtc";
    private static final String COLUMN_CREATED_DATE = "createDtUtc";
    private static final String COLUMN_UPDATED_DATE = "updateDtUtc";
    /**
     * First key of the replay order; lockRecord sets it to now, which moves a row that was just
     * tried behind rows that have waited longer.
     */
    private static final String COLUMN_REPLAY_DATE = "replayDtUtc";
    /**
     * Distance from the chain root: 0 for a record started on its own, parent depth plus 1 for a
     * follow-on. It is the second replay sort key, so at equal replay dates a parent sorts ahead
     * of its follow-ons.
     */
    private static final String COLUMN_CHAIN_DEPTH = "chainDepth";
    /**
     * Id of the chain's root row, or null on the root itself; readers apply COALESCE with the row
     * id, so a root with id 7 and all of its follow-ons share group 7.
     */
    private static final String COLUMN_CHAIN_GROUP_ID = "chainGroupId";

    private static final String COLUMN_REAL_REQUEST_ID = "realRequestId";
    /**
     * Alias for COALESCE(chainGroupId, id), the group a record belongs to even when it is the
     * root; createRecord copies it into new follow-ons.
     */
    private static final String COLUMN_EFFECTIVE_CHAIN_GROUP_ID = "effectiveChainGroupId";
    private static final String COLUMN_RESPONSE_DATA_FORMAT = "responseDataFormat";

    private static final String COLUMN_RESPONSE_DATA = "responseData";

    /**
     * Single timestamp column of the lastonline table, which recordOnlineSuccess keeps at one row
     * with id 1.
     */
    private static final String COLUMN_LAST_ONLINE_TRANS = "lastOnlineTrans";

    private static final int ERROR_ID = 0;

    /**
     * Guards database access through this instance: queries hold the read side, changes the write
     * side. Being reentrant, a thread holding the write side may take it again or take the read
     * side.
     */
    private final ReentrantReadWriteLock rwl = new ReentrantReadWriteLock();
    private final Lock readLock = rwl.readLock();
    private final Lock writeLock = rwl.writeLock();

    /**
     * Earliest time the next lastonline write is allowed; null until the first
     * recordOnlineSuccess. It lives only in memory, so a new instance writes on its first call.
     */
    Date onlineSuccessThrottle;

    /**
     * Wraps a null logger until setLogger supplies a real one; every debug line from this class
     * goes through it.
     */
    LogShim logger = new LogShim(null);

    /**
     * Upgrade-time reset for one row id: statusId and responseStatusId back to 1 and
     * retryAfterDtUtc set to a SqlUtcDateString built once when this class is initialised, not
     * when the statement runs.
     */
    private static final String BUG_FIX_UPDATE_SAFTRANS_RECORD = "UPDATE " + TABLE_SAFTRANS + " SET " +
            COLUMN_STATUS_ID + " = 1, " +
            COLUMN_RESPONSE_STATUS + " = 1, " +
            COLUMN_RETRY_AFTER + " = '" + new SqlUtcDateString() + "' WHERE " + COLUMN_ROW_ID + " = ?;";

    /**
     * Removes the stored reply for one row id while leaving the saftrans row in place.
     */
    private static final String BUG_FIX_REMOVE_SAFTRANS_RESULT_RECORD = "DELETE FROM " + TABLE_SAFTRANS_RESULT + " WHERE " + COLUMN_ROW_ID + " = ?;";

    /**
     * Finds stored replies whose realRequestId starts with the fixed prefix in the LIKE pattern;
     * checkForBrokenReplayedRecords resets each match.
     */
    private static final String BUG_FIX_FOLLOW_ON_REPLAY_FIX = "SELECT * FROM " + TABLE_SAFTRANS_RESULT +
            " WHERE " + COLUMN_REAL_REQUEST_ID + " LIKE '00Y%';";

    /**
     * Applied to every cursor dump before logging; each keeps capture groups 1 and 3 and replaces
     * group 2 with asterisks, so <esKey>abc</esKey> is logged as <esKey>**********</esKey>. The
     * dot does not cross line breaks, so a match stays within one dumped line.
     */
    private static final Pattern[] cursorLogRegex = {
            Pattern.compile("(<storeId>)(.+)(</storeId>)"),
            Pattern.compile("(<terminalId>)(.+)(</terminalId>)"),
            Pattern.compile("(<esKey>)(.+)(</esKey>)"),
            Pattern.compile("(posSyncId=.+;)(.+;.+)(;.+)")
    };

    /**
     * Opens nothing yet; SQLiteOpenHelper creates or upgrades the file lazily on the first
     * getReadableDatabase or getWritableDatabase call.
     */
    SafDatabaseImpl(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * Builds the whole version-4 schema on a fresh file; SQLiteOpenHelper runs it inside a
     * transaction, so a failing statement leaves no partial schema. It must stay in step with what
     * the upgrade steps produce for older files.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // The unique key on (requestTypeId, safRequestId) makes a second insert of the same
        // request fail; lockInstanceId and lockDtUtc default to an unlocked state, and the create,
        // update and replay dates default to the insert time.
        String DB_CREATE_TABLE_SAFTRANS = "CREATE TABLE " + TABLE_SAFTRANS + " (" +
                COLUMN_ROW_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                COLUMN_SAF_REQUEST_ID + " TEXT NOT NULL," +
                COLUMN_REQUEST_TYPE_ID + " INTEGER NOT NULL," +
                COLUMN_URL + " TEXT NOT NULL," +
                COLUMN_POS_SYNC_ID + " TEXT NOT NULL," +
                COLUMN_POS_SYNC_ATTEMPT_NUM + " INTEGER NOT NULL DEFAULT 1," +
                COLUMN_NO_VOID_CODE + " TEXT NOT NULL," +
                COLUMN_REQUEST_DATA_FORMAT + " INTEGER NOT NULL," +
                COLUMN_REQUEST_DATA + " BLOB NOT NULL," +
                COLUMN_STATUS_ID + " INTEGER NOT NULL," +

                COLUMN_LOCK_STATUS + " TEXT NOT NULL DEFAULT(0)," +
                COLUMN_LOCK_DATE_UTC + " TEXT NOT NULL default('1970-01-01 00:00:00')," +

                COLUMN_RESPONSE_STATUS + " INTEGER NOT NULL," +

                COLUMN_PARENT_REQUEST_ID_TYPE_ID + " INTEGER NOT NULL," +
                COLUMN_PARENT_REQUEST_ID + " TEXT," +
                COLUMN_REJECT_COUNT + " INTEGER NOT NULL DEFAULT(0)," +
                COLUMN_POISON_COUNT + " INTEGER NOT NULL DEFAULT(0)," +
                COLUMN_RETRY_AFTER + " TEXT," +
                COLUMN_EVENT_COUNTER + " INTEGER NOT NULL DEFAULT(0)," +
                COLUMN_ACK_DATE + " TEXT," +
                COLUMN_CREATED_DATE + " TEXT NOT NULL DEFAULT current_timestamp," +
                COLUMN_UPDATED_DATE + " TEXT NOT NULL DEFAULT current_timestamp," +
                COLUMN_REPLAY_DATE + " TEXT NOT NULL DEFAULT current_timestamp," +
                COLUMN_REVERSAL_REQUEST + " INTEGER DEFAULT(0)," +
                COLUMN_MONETARY_VALUE + " REAL DEFAULT(0.00)," +
                COLUMN_MONETARY_VALUE_GROUP + " INTEGER DEFAULT(0)," +
                COLUMN_CHAIN_GROUP_ID + " INTEGER DEFAULT NULL," +
                COLUMN_CHAIN_DEPTH + " INTEGER DEFAULT(0)," +
                "CONSTRAINT ak_" + TABLE_SAFTRANS + " UNIQUE (" + COLUMN_REQUEST_TYPE_ID + ", " + COLUMN_SAF_REQUEST_ID + ")" +
                ");";

        // The parent index backs lookups by request type and parent id; the replay index covers
        // the replayDtUtc, chainDepth sort used by getRecordsToReplay.
        String DB_CREATE_INDEX_SAFTRANS_PARENT = "CREATE INDEX " + TABLE_SAFTRANS + "_parent_IX ON " + TABLE_SAFTRANS + " (" + COLUMN_REQUEST_TYPE_ID + ", " + COLUMN_PARENT_REQUEST_ID_TYPE_ID + ", " + COLUMN_PARENT_REQUEST_ID + ");";
        String DB_CREATE_INDEX_SAFTRANS_ACK_DATE = "CREATE INDEX " + TABLE_SAFTRANS + "_" + COLUMN_ACK_DATE + "_IX ON " + TABLE_SAFTRANS + " (" + COLUMN_ACK_DATE + ");";
        String DB_CREATE_INDEX_SAFTRANS_CREATE_DATE = "CREATE INDEX " + TABLE_SAFTRANS + "_" + COLUMN_CREATED_DATE + "_IX ON " + TABLE_SAFTRANS + " (" + COLUMN_CREATED_DATE + ");";
        String DB_CREATE_INDEX_SAFTRANS_UPDATE_DATE = "CREATE INDEX " + TABLE_SAFTRANS + "_" + COLUMN_UPDATED_DATE + "_IX ON " + TABLE_SAFTRANS + " (" + COLUMN_UPDATED_DATE + ");";
        String DB_CREATE_INDEX_SAFTRANS_PARENT_CHAIN_ID = "CREATE INDEX " + TABLE_SAFTRANS + "_" + "chainGroup" + "_IX ON " + TABLE_SAFTRANS + "(" + COLUMN_CHAIN_GROUP_ID + ");";
        String DB_CREATE_INDEX_SAFTRANS_REPLAY = "CREATE INDEX " + TABLE_SAFTRANS + "_replayOrder2" +
                "_IX on " + TABLE_SAFTRANS + " (" + COLUMN_REPLAY_DATE + "," +
                COLUMN_CHAIN_DEPTH + ");";

        // Result rows are keyed by the saftrans id, which also references saftrans with ON DELETE
        // CASCADE.
        String DB_CREATE_TABLE_SAFTRANS_RESULT = "CREATE TABLE " + TABLE_SAFTRANS_RESULT + " (" +
                COLUMN_ROW_ID + " INTEGER PRIMARY KEY NOT NULL," +
                COLUMN_RESPONSE_DATA_FORMAT + " INTEGER NOT NULL," +
                COLUMN_RESPONSE_DATA + " BLOB NOT NULL," +
                COLUMN_REAL_REQUEST_ID + " TEXT NOT NULL," +
                "CONSTRAINT fk_" + TABLE_SAFTRANS_RESULT + "_" + TABLE_SAFTRANS + " FOREIGN KEY (" + COLUMN_ROW_ID + ") REFERENCES " + TABLE_SAFTRANS + " (" + COLUMN_ROW_ID + ") ON DELETE CASCADE);";

        // One-row table for the last online success time, with the epoch as column default.
        String DB_CREATE_TABLE_LASTONLINE = "CREATE TABLE lastonline (" +
                COLUMN_ROW_ID + " INTEGER PRIMARY KEY NOT NULL," +
                COLUMN_LAST_ONLINE_TRANS + " TEXT NOT NULL default('1970-01-01 00:00:00'));";

        // saftrans is created first because the result table's foreign key references it.
        sqLiteDatabase.execSQL(DB_CREATE_TABLE_SAFTRANS);
        sqLiteDatabase.execSQL(DB_CREATE_INDEX_SAFTRANS_PARENT);
        sqLiteDatabase.execSQL(DB_CREATE_INDEX_SAFTRANS_ACK_DATE);
        sqLiteDatabase.execSQL(DB_CREATE_INDEX_SAFTRANS_CREATE_DATE);
        sqLiteDatabase.execSQL(DB_CREATE_INDEX_SAFTRANS_UPDATE_DATE);
        sqLiteDatabase.execSQL(DB_CREATE_INDEX_SAFTRANS_PARENT_CHAIN_ID);
        sqLiteDatabase.execSQL(DB_CREATE_INDEX_SAFTRANS_REPLAY);
        sqLiteDatabase.execSQL(DB_CREATE_TABLE_SAFTRANS_RESULT);
        sqLiteDatabase.execSQL(DB_CREATE_TABLE_LASTONLINE);
        logger.i("Store and Forward Database Initialized!");
    }

    /**
     * Drops the tables and creates them again, since the helper does not call onCreate again for
     * an already-open database.
     */
    void clearTables() {
        getWritableDatabase().execSQL("DROP TABLE IF EXISTS " + TABLE_SAFTRANS);
        getWritableDatabase().execSQL("DROP TABLE IF EXISTS " + TABLE_SAFTRANS_RESULT);
        getWritableDatabase().execSQL("DROP TABLE IF EXISTS lastonline");
        // Recreates all three tables and every index, leaving lastonline empty so
        // getLastOnlineSuccess falls back to its default.
        onCreate(getWritableDatabase());
    }

    /**
     * Applies each missing step in ascending order, so a version-1 file runs all three and a
     * version-3 file only the chain step; SQLiteOpenHelper wraps the call in a transaction and
     * stores the new version afterwards. The steps use the database passed in, because calling
     * getWritableDatabase while the helper is opening it would re-enter the helper.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        logger.w("Upgrade SaF database from version " + oldVersion + " to " + newVersion);
        if (oldVersion < 2) {
            checkForBrokenReplayedRecords(sqLiteDatabase);
        }
        if(oldVersion < 3) {
            addMonetaryValue(sqLiteDatabase);
        }
        if (oldVersion < 4) {
            addChainGroupAndChainDepth(sqLiteDatabase);
        }
    }

    /**
     * Replaces the logger wrapper; anything logged before this goes through the null-backed
     * default.
     */
    @Override
    public void setLogger(Logger logger) {
        this.logger = new LogShim(logger);
    }

    /**
     * Overrides the helper's close with a no-op, so the cached database connection stays open
     * after callers close this object.
     */
    @Override
    public void close() {
    }

    /**
     * Looks up the realRequestId for a safRequestId across every request type, taking the first
     * row if several share it. Returns an empty string when no row matches and null when a row
     * exists but has no stored reply, since the LEFT JOIN leaves the column null.
     */
    @Override
    public String getRealRequestIdFromSafRequestId(String safRequestId) {
        String realRequestId = "";

        readLock.lock();
        SQLiteDatabase db = getReadableDatabase();
        try (Cursor c = db.rawQuery(
                     "SELECT " + COLUMN_REAL_REQUEST_ID + " FROM " + TABLE_SAFTRANS + " t" +
                             " LEFT JOIN " + TABLE_SAFTRANS_RESULT + " r ON r." + COLUMN_ROW_ID + " = t." + COLUMN_ROW_ID +
                             " WHERE " + COLUMN_SAF_REQUEST_ID + " = ?", new String[]{safRequestId})) {

            // Dumping the cursor runs the query and then restores the cursor position, so
            // moveToFirst below still lands on the first row.
            logger.d("getRealRequestIdFromSafRequestId(): " + sanitizedCursorToString(c));
            if (c.getCount() > 0) {
                c.moveToFirst();
                realRequestId = c.getString(c.getColumnIndex(COLUMN_REAL_REQUEST_ID));
            }
        } finally {
            readLock.unlock();
        }

        return realRequestId;
    }

    /**
     * Deletes in three passes: rows past the sliding expiration, optionally rows that reached the
     * retry limit, and then follow-ons whose saf-id parent no longer exists. The first two passes
     * only remove rows whose response status is above 1; the orphan pass goes by parent link
     * alone. Each statement takes the write lock separately, so other calls can run between
     * passes.
     */
    @Override
    public void performMaintenance(SafMaintenanceConfig config) {

        SQLiteDatabase db = this.getWritableDatabase();

        String removeOldRecordsSql = "DELETE FROM " + TABLE_SAFTRANS + " WHERE " +
                COLUMN_UPDATED_DATE + " < ? and " + COLUMN_RESPONSE_STATUS + " > 1;";

        SQLiteStatement s = db.compileStatement(removeOldRecordsSql);
        // updateDtUtc is text, so the comparison is textual and orders correctly only while the
        // bound string has the same layout as SQLite's current_timestamp.
        s.bindString(1, config.getSlidingExpiration().toString());

        //delete records that expired with a purge date
        int removedCount;
        writeLock.lock();
        try {
            removedCount = s.executeUpdateDelete();
        } finally {
            writeLock.unlock();
        }
        logger.d("Old-record purge removed " + removedCount + " records");

        OfflineConfig offlineConfig = config.getOfflineConfig();
        if (offlineConfig.shouldRemoveRecordsThatReachedRetryCount()) {
            //also delete any records that have exceeded the retry threshold
            String removeExceedsRetryCountSql = "DELETE FROM " + TABLE_SAFTRANS + " WHERE " +
                    COLUMN_REJECT_COUNT + " >= ? " + " and " + COLUMN_RESPONSE_STATUS + " > 1;";

            // With a configured retry count of 3, a row with response status above 1 and
            // rejectCount 3 is removed while one at 2 stays.
            SQLiteStatement s2 = db.compileStatement(removeExceedsRetryCountSql);
            s2.bindLong(1, offlineConfig.getRetryCount());
            int removedRetryCount;
            writeLock.lock();
            try {
                removedRetryCount = s2.executeUpdateDelete();
            } finally {
                writeLock.unlock();
            }
            logger.d(String.format(Locale.ROOT, "Additionally removing records that reached (%d) retry count removed %d records",
                    config.getOfflineConfig().getRetryCount(), removedRetryCount));
        }

        // An orphan is a row with parent type 2 whose parentRequestId matches no safRequestId of
        // the same request type.
        String removeUnreachableRecordsSql = "DELETE FROM " + TABLE_SAFTRANS +
                " WHERE " + TABLE_SAFTRANS + "." + COLUMN_PARENT_REQUEST_ID_TYPE_ID + " = 2" +
                " AND NOT EXISTS(SELECT 1 FROM " + TABLE_SAFTRANS + " stp WHERE stp." + COLUMN_REQUEST_TYPE_ID +
                " = " + TABLE_SAFTRANS + "." + COLUMN_REQUEST_TYPE_ID + " AND stp." + COLUMN_SAF_REQUEST_ID +
                " = " + TABLE_SAFTRANS + "." + COLUMN_PARENT_REQUEST_ID + ");";

        //in subsequent iterations, deletes orphan children of deleted parents
        for (int iteration = 0; iteration < 100; iteration++) {
            // Each pass removes one generation: for A, B, C chained with A already deleted, pass
            // one removes B, pass two removes C and pass three removes nothing and ends the loop;
            // a chain longer than 100 generations keeps its remaining tail until the next run.
            SQLiteStatement s3 = db.compileStatement(removeUnreachableRecordsSql);
            int removed;
            writeLock.lock();
            try {
                removed = s3.executeUpdateDelete();
            } finally {
                writeLock.unlock();
            }
            logger.d("Unreachable-record purge removed " + removed + " records");
            if (removed <= 0) {
                break;
            }
        }
    }

    /**
     * Reports, without changing anything, what a follow-on against the given request would meet:
     * the real request id with NO_ERROR once the parent completed, DECLINED with the real id after
     * an online-incomplete reply, otherwise PENDING, VOIDING, VOIDED or NOT_FOUND. Any exception
     * is logged and yields a null return.
     */
    @Override
    public BundledSafResponse beginFollowOnWithSafRequestId(int requestTypeId, String safRequestId) {
        BundledSafResponse.Builder builder = new BundledSafResponse.Builder();
        BundledSafResponse resp = null;
        readLock.lock();
        SQLiteDatabase db = this.getReadableDatabase();
        try (Cursor c = db.rawQuery("SELECT " + ALL_COLUMNS + ", COALESCE (" + COLUMN_CHAIN_GROUP_ID + ", t." + COLUMN_ROW_ID + ") AS " + COLUMN_EFFECTIVE_CHAIN_GROUP_ID +
                     " FROM " + TABLE_SAFTRANS + " t" +
                     " LEFT JOIN " + TABLE_SAFTRANS_RESULT + " r ON r." + COLUMN_ROW_ID +
                     " = t." + COLUMN_ROW_ID +
                     " WHERE t." + COLUMN_REQUEST_TYPE_ID + " = ? AND t." + COLUMN_SAF_REQUEST_ID + " = ?;", new String[]{Long.toString(requestTypeId), safRequestId})) {

            logger.d("beginFollowOnWithSafRequestId(): " + sanitizedCursorToString(c));

            c.moveToFirst();
            resp = parseDbResultForErrorCode(c, builder);

        } catch (Exception e) {
            logger.e(e.getMessage(), e);

        } finally {
            readLock.unlock();
        }
        return resp;
    }

    /**
     * Overwrites any previous id and id type already set on the builder, so every void failure
     * carries no real id, no previous id and SAFRIT_NONE.
     */
    private BundledSafResponse createErrorVoidResponse(BundledSafResponse.Builder builder, SafErrorCode code) {
        return builder.realRequestId(null).setPrevRequestId(null).setPrevRequestIdType(RequestIdType.SAFRIT_NONE).safErrorCode(code).build();
    }

    /**
     * Decides, under the write lock and one transaction, what voiding the given request means: a
     * pending, unlocked, voidable record is set to status 4 and unlocked on the spot; a completed
     * one returns its real request id with NO_ERROR; a voiding one returns the saf id of the void
     * already queued against it. Paths that call setTransactionSuccessful commit; the others end
     * the transaction uncommitted after writing nothing.
     */
    @Override
    public BundledSafResponse beginVoidWithSafRequestId(int requestTypeId, String safRequestId) {
        BundledSafResponse.Builder builder = new BundledSafResponse.Builder();
        writeLock.lock();

        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // The extra lockStatusId column is 1 only for a live lock (instance above 0 and taken
            // within the last 15 minutes); the pending case reads it.
            Cursor c = db.rawQuery("SELECT " + ALL_COLUMNS +
                            ", CASE WHEN " + COLUMN_LOCK_STATUS + " > 0 AND " + COLUMN_LOCK_DATE_UTC +
                            " >= datetime(current_timestamp, '-15 minutes') THEN 1 ELSE 0 END AS lockStatusId " +
                            "FROM " + TABLE_SAFTRANS + " t " +
                            "LEFT JOIN " + TABLE_SAFTRANS_RESULT +
                            " r ON r." + COLUMN_ROW_ID + " = t." + COLUMN_ROW_ID + " " +
                            "WHERE t." + COLUMN_REQUEST_TYPE_ID + " = ? AND t." + COLUMN_SAF_REQUEST_ID + " = ?;"
                    , new String[]{Long.toString(requestTypeId), safRequestId});

            logger.d("beginVoidWithSafRequestId(): " + safRequestId + ". " + sanitizedCursorToString(c));

            NoVoidCode noVoidCode;
            SafCompletionStatus status;

            // Unknown request: commits the empty transaction and reports not found.
            if (c.getCount() <= 0) {
                c.close();
                db.setTransactionSuccessful();

                logger.d("SAF_ERROR_REQUEST_NOT_FOUND");
                return createErrorVoidResponse(builder, SafErrorCode.SAF_ERROR_REQUEST_NOT_FOUND); //not found...
            }

            c.moveToFirst();
            if (c.getCount() > 0) {
                // The pos sync id stays on the builder, so the failure responses built below carry
                // it too.
                String posSyncId = c.getString(c.getColumnIndex(COLUMN_POS_SYNC_ID));
                SafRequestRecord rec = new SafRequestRecord.Builder()
                        .posSyncId(posSyncId)
                        .build();
                builder.safRequestRecord(rec);
            }

            RequestIdType idType;
            String parentRequestId;

            try {
                // noVoidCode is stored as text and read back as an int; a value NoVoidCode does
                // not recognise ends the call as unknown error.
                noVoidCode = NoVoidCode.getNoVoidCode(c.getInt(c.getColumnIndex(COLUMN_NO_VOID_CODE)));
            } catch (IllegalArgumentException e) {
                c.close();
                return createErrorVoidResponse(builder, SafErrorCode.SAF_ERROR_UNKNOWN_ERROR);
            }

            // Only records created with VOID_PERMITTED or as a VOID_REQUEST can be voided;
            // anything else is reported not voidable.
            if (noVoidCode != NoVoidCode.SAFVC_VOID_PERMITTED &&
                    noVoidCode != NoVoidCode.SAFVC_VOID_REQUEST) {
                //wasn't voidable
                c.close();
                db.setTransactionSuccessful();
                logger.d("SAF_ERROR_REQUEST_NOT_VOIDABLE");
                return createErrorVoidResponse(builder, SafErrorCode.SAF_ERROR_REQUEST_NOT_VOIDABLE);
            }

            String realRequestID;

            try {
                status = SafCompletionStatus.getCompletionStatus(c.getInt(c.getColumnIndex(COLUMN_STATUS_ID)));

                idType = RequestIdType.getRequestIdType(c.getInt(c.getColumnIndex(COLUMN_PARENT_REQUEST_ID_TYPE_ID)));
                parentRequestId = c.getString(c.getColumnIndex(COLUMN_PARENT_REQUEST_ID));
                // From here on the parent id and its type are carried by every response built from
                // this builder.
                builder.setPrevRequestIdType(idType).setPrevRequestId(parentRequestId);
            } catch (IllegalArgumentException e) {
                c.close();
                return createErrorVoidResponse(builder, SafErrorCode.SAF_ERROR_UNKNOWN_ERROR);
            }

            switch (status) {
                case SAFCS_PENDING:
                {
                    SafLockStatus lockStatus;
                    try {
                        lockStatus = SafLockStatus.getLockStatus(c.getInt(c.getColumnIndex("lockStatusId")));
                    } catch (IllegalArgumentException e) {
                        c.close();
                        return createErrorVoidResponse(builder, SafErrorCode.SAF_ERROR_UNKNOWN_ERROR);
                    }

                    SafErrorCode error;
                    // Voided at once only when there is no live lock and the record is not itself
                    // a void request; otherwise it is reported pending. Example: a record locked
                    // three minutes ago is pending, the same record twenty minutes after locking
                    // is voided.
                    if (lockStatus == SafLockStatus.SAFLS_NOT_LOCKED &&
                            noVoidCode != NoVoidCode.SAFVC_VOID_REQUEST) {
                        String values[] = new String[]{Integer.toString(c.getInt(c.getColumnIndex(COLUMN_ROW_ID)))};

                        // Sets status 4, clears the lock and bumps updateDtUtc. rawQuery only
                        // compiles the UPDATE; it runs when the cursor is stepped, which the
                        // moveToFirst below does.
                        Cursor voidCursor = db.rawQuery("UPDATE " + TABLE_SAFTRANS +
                                " SET " + COLUMN_UPDATED_DATE + " = current_timestamp, " +
                                COLUMN_LOCK_STATUS + " = 0, " +
                                COLUMN_LOCK_DATE_UTC + " = '1970-01-01 00:00:00', " +
                                COLUMN_STATUS_ID + " = 4 WHERE " + COLUMN_ROW_ID + " = ?;", values);

                        logger.d("beginVoidWithSafRequestId#SAFCS_PENDING: " + sanitizedCursorToString(c));

                        voidCursor.moveToFirst(); //invoke the query
                        voidCursor.close();

                        error = SafErrorCode.SAF_ERROR_REQUEST_VOIDED;
                    } else {
                        error = SafErrorCode.SAF_ERROR_REQUEST_PENDING;
                    }
                    logger.d(error.name()); //debug
                    c.close();
                    db.setTransactionSuccessful();
                    return builder.realRequestId(null).safErrorCode(error).build();
                }

                case SAFCS_COMPLETE:
                    // Completed record: hand back its real request id.
                    realRequestID = c.getString(c.getColumnIndex(COLUMN_REAL_REQUEST_ID));
                    c.close();
                    db.setTransactionSuccessful();
                    logger.d("NO_ERROR");
                    return builder.realRequestId(realRequestID).safErrorCode(SafErrorCode.NO_ERROR).build();
                case SAFCS_VOIDING:
                {
                    //look up the void request that references this one
                    Cursor voidingCursor = db.rawQuery("SELECT " + COLUMN_SAF_REQUEST_ID +
                                    " FROM " + TABLE_SAFTRANS + " WHERE " + COLUMN_REQUEST_TYPE_ID + " = ? and " +
                                    COLUMN_PARENT_REQUEST_ID + " = ?;",
                            new String[]{Long.toString(requestTypeId), safRequestId});

                    logger.d("beginVoidWithSafRequestId#SAFCS_VOIDING: " + sanitizedCursorToString(c));

                    // The void record is found by parentRequestId within this request type, so the
                    // first row naming this saf id is returned; with no such row the case falls
                    // through and the call reports the request as voided.
                    if (voidingCursor.getCount() > 0) {
                        voidingCursor.moveToFirst();
                        String voidTransactionId = voidingCursor.getString(voidingCursor.getColumnIndex(COLUMN_SAF_REQUEST_ID));
                        c.close(); //close original safRequestId lookup query

                        voidingCursor.close();
                        db.setTransactionSuccessful();
                        logger.d("SAF_ERROR_REQUEST_VOIDING");
                        return builder.realRequestId(voidTransactionId).safErrorCode(SafErrorCode.SAF_ERROR_REQUEST_VOIDING).build();
                    }
                    break;
                }
                // Already voided: falls through to the shared voided result below.
                case SAFCS_VOIDED:
                    break;
                default:
                    c.close();
                    return createErrorVoidResponse(builder, SafErrorCode.SAF_ERROR_REQUEST_NOT_FOUND);
            }

            // Reached from VOIDED and from VOIDING when no void row was found.
            c.close();
            logger.d("SAF_ERROR_REQUEST_VOIDED");
            db.setTransactionSuccessful();
            return builder.realRequestId(null).safErrorCode(SafErrorCode.SAF_ERROR_REQUEST_VOIDED).build();
        } finally {
            db.endTransaction();
            writeLock.unlock();
        }
    }

    /**
     * Queues a new request row and, when a reply is already known, its result row, in one
     * transaction. A parent given by saf id is resolved first: a completed parent is swapped for
     * its real request id, a pending or declined parent makes the new row a follow-on in the
     * parent's chain, and a void against a pending unlocked parent only voids the parent and
     * inserts nothing. Success returns the new row id with NO_ERROR; refusals return id 0 with the
     * reason.
     */
    @Override
    public BundledSafResponse createRecord(int requestTypeId, String safRequestId, String url, String posSyncId, int posSyncAttemptNum, NoVoidCode noVoidCode, int requestDataFormat, byte[] requestData,
                                           RequestIdType parentRequestIdType, String parentRequestId, SafReplayResultData replayResultData, boolean isReversal, BigDecimal monetaryValue, MonetaryValueGroup monetaryGroup) {

        BundledSafResponse.Builder builder = new BundledSafResponse.Builder();
        SqlUtcDateString retryAfter = replayResultData.getRetryAfter();
        SafResponseStatus responseStatusId = replayResultData.getResponseStatus();
        int responseDataFormat = replayResultData.getResponseDataFormat();
        byte[] responseData = replayResultData.getResponseData();
        String realRequestId = replayResultData.getRealRequestId();
        // Rejects a reply without data or id, and data or id without a reply, before any lock is
        // taken.
        validateResponseStatusAndData(responseStatusId, responseData, realRequestId);

        // Only response statuses valued below SAFRS_ONLINE_INCOMPLETE can seed a new record;
        // anything from that value up throws.
        if (responseStatusId.getValue() >= SafResponseStatus.SAFRS_ONLINE_INCOMPLETE.getValue()) {
            throw new IllegalArgumentException("Cannot create SAF record for response status " + responseStatusId.toString() + " responseStatus");
        }

        SQLiteDatabase db = getWritableDatabase();

        writeLock.lock();
        db.beginTransaction();
        try {
            // Defaults for a record that starts its own chain: depth 0 and group -1, stored later
            // as null so the row's own id becomes its effective group.
            long chainDepth = 0;
            int chainGroupId = -1;
            SafErrorCode error;

            // A void request aimed at a record known only by its saf id must inspect that record's
            // status and lock before deciding whether to store anything.
            if (noVoidCode == NoVoidCode.SAFVC_VOID_REQUEST && parentRequestIdType == RequestIdType.SAFRIT_SAF) {
                Cursor c = db.rawQuery("SELECT " + ALL_COLUMNS + ", " +
                                "CASE WHEN " + COLUMN_LOCK_STATUS + " > 0 AND " + COLUMN_LOCK_DATE_UTC +
                                " >= datetime(current_timestamp, '-15 minutes') THEN 1 ELSE 0 END AS lockStatusId, " +
                                "COALESCE(" + COLUMN_CHAIN_GROUP_ID + ", t." + COLUMN_ROW_ID + ") AS " + COLUMN_EFFECTIVE_CHAIN_GROUP_ID +
                                " FROM " + TABLE_SAFTRANS + " t LEFT JOIN " + TABLE_SAFTRANS_RESULT +
                                " r ON r." + COLUMN_ROW_ID + " = t." + COLUMN_ROW_ID +
                                " WHERE t." + COLUMN_REQUEST_TYPE_ID + " = ? and t." + COLUMN_SAF_REQUEST_ID + " = ?;",
                        new String[]{Long.toString(requestTypeId), parentRequestId});
                logger.d("createRecord(): " + sanitizedCursorToString(c));

                // No such parent: nothing has been written, so leaving without
                // setTransactionSuccessful rolls back an empty transaction.
                if (c.getCount() <= 0) {
                    c.close();
                    return builder.id(0).realRequestId(null).safErrorCode(SafErrorCode.SAF_ERROR_REQUEST_NOT_FOUND).build();
                }

                c.moveToFirst();

                SafCompletionStatus oldStatusId;
                SafLockStatus lockStatus;

                try {
                    oldStatusId = SafCompletionStatus.getCompletionStatus(c.getInt(c.getColumnIndex(COLUMN_STATUS_ID)));
                    lockStatus = SafLockStatus.getLockStatus(c.getInt(c.getColumnIndex("lockStatusId")));
                } catch (IllegalArgumentException e) {
                    c.close();
                    return builder.id(0).realRequestId(null).safErrorCode(SafErrorCode.SAF_ERROR_UNKNOWN_ERROR).build();
                }

                String voidingTransactionId;

                switch (oldStatusId) {
                    case SAFCS_COMPLETE:
                        //the parent already completed, so the void refers to its real request id
                        parentRequestIdType = RequestIdType.SAFRIT_REAL;
                        // chainGroupId and chainDepth keep their defaults, so the void starts its
                        // own chain against the real id.
                        parentRequestId = c.getString(c.getColumnIndex(COLUMN_REAL_REQUEST_ID));
                        c.close();
                        break;
                    case SAFCS_PENDING:
                        //if the parent is not itself a void request, mark it as voided (or voiding while locked); an unlocked parent needs no void record.
                        if (!noVoidCode.equals(NoVoidCode.getNoVoidCode(c.getInt(c.getColumnIndex(COLUMN_NO_VOID_CODE))))) {
                            SafCompletionStatus newStatusId;

                            // With a live lock the parent becomes VOIDING and the code goes on to
                            // insert this void record; without one it becomes VOIDED and the call
                            // returns before the insert.
                            if (lockStatus.equals(SafLockStatus.SAFLS_LOCKED)) {
                                newStatusId = SafCompletionStatus.SAFCS_VOIDING;
                            } else {
                                newStatusId = SafCompletionStatus.SAFCS_VOIDED;
                            }

                            // The new status is bound as a string; the INTEGER affinity of
                            // statusId stores it as a number.
                            String[] values = new String[]{Long.toString(newStatusId.getValue()), Long.toString(c.getInt(c.getColumnIndex(COLUMN_ROW_ID)))};

                            final String BUG_FIX_VOID_CALLERS_TRANSACTION = "UPDATE " + TABLE_SAFTRANS + " SET " +
                                    COLUMN_UPDATED_DATE + " = current_timestamp, " +
                                    COLUMN_STATUS_ID + " = ? where " + COLUMN_ROW_ID + " = ?;";

                            Cursor voidCursor = db.rawQuery(BUG_FIX_VOID_CALLERS_TRANSACTION, values);

                            logger.d(  "createRecord()#SAFCS_PENDING: " + sanitizedCursorToString(c));

                            voidCursor.moveToFirst(); // query is invoked by moving the cursor
                            voidCursor.close();

                            if (lockStatus.equals(SafLockStatus.SAFLS_NOT_LOCKED)) {
                                //we're done
                                error = SafErrorCode.SAF_ERROR_REQUEST_VOIDED;
                                c.close();
                                db.setTransactionSuccessful();
                                return builder.id(0).realRequestId(null).safErrorCode(error).build();
                            }
                        }

                        // Reached when the parent stays pending because it is locked or is itself
                        // a void request: the void joins the parent's chain one level deeper, so a
                        // parent in group 12 at depth 1 gives the void group 12 at depth 2,
                        // sorting after the parent at equal replay dates.
                        chainGroupId = c.getInt(c.getColumnIndex(COLUMN_EFFECTIVE_CHAIN_GROUP_ID));
                        chainDepth = c.getInt(c.getColumnIndex(COLUMN_CHAIN_DEPTH)) + 1;
                        break;
                    case SAFCS_VOIDING:
                        // A void is already in progress for the parent; the parent's own
                        // safRequestId is returned in the realRequestId field.
                        voidingTransactionId = c.getString(c.getColumnIndex(COLUMN_SAF_REQUEST_ID));
                        c.close();

                        db.setTransactionSuccessful();
                        return builder.id(0).realRequestId(voidingTransactionId).safErrorCode(SafErrorCode.SAF_ERROR_REQUEST_VOIDING).build();
                    case SAFCS_VOIDED:
                        c.close();
                        db.setTransactionSuccessful();
                        return builder.id(0).realRequestId(null).safErrorCode(SafErrorCode.SAF_ERROR_REQUEST_VOIDED).build();
                    default:
                        c.close();
                        return builder.id(0).realRequestId(null).safErrorCode(SafErrorCode.SAF_ERROR_UNKNOWN_ERROR).build();
                }
            } else if (parentRequestIdType.equals(RequestIdType.SAFRIT_SAF)) {
                Cursor c = dbLookup(requestTypeId, parentRequestId);
                logger.d("createRecord()#SAFRIT_SAF: " + sanitizedCursorToString(c));
                c.moveToFirst();

                error = parseDbResultForErrorCode(c);
                switch (error) {
                    case NO_ERROR:
                        parentRequestIdType = RequestIdType.SAFRIT_REAL;
                        parentRequestId = parseDbResultForRequestId(c); //this *handles c.close()*
                        break;
                    case SAF_ERROR_REQUEST_PENDING:
                    case SAF_ERROR_REQUEST_DECLINED:
                        //this must be a follow-on. we absorb follow-ons if we're against a pending transaction.
                        chainGroupId = c.getInt(c.getColumnIndex(COLUMN_EFFECTIVE_CHAIN_GROUP_ID));
                        // Joins the parent's chain one level deeper, so a parent in group 7 at
                        // depth 0 gives this row group 7 at depth 1, and keeps the parent link as
                        // passed in.
                        chainDepth = c.getInt(c.getColumnIndex(COLUMN_CHAIN_DEPTH)) + 1;
                        break;
                    default:
                        // A voided, voiding, missing or unreadable parent refuses the new row with
                        // that code and id 0.
                        return builder.id(0).realRequestId(null).safErrorCode(error).build();
                }
            }

            // Every new row starts at statusId 1 with the caller's response status; chainGroupId
            // is null for a chain root.
            String saf = "INSERT INTO " + TABLE_SAFTRANS +
                    " (" + COLUMN_SAF_REQUEST_ID + ", " + COLUMN_REQUEST_TYPE_ID + ", " + COLUMN_URL + ", " + COLUMN_POS_SYNC_ID + ", " + COLUMN_POS_SYNC_ATTEMPT_NUM + ", " + COLUMN_NO_VOID_CODE + ", " + COLUMN_REQUEST_DATA_FORMAT +
                    ", " + COLUMN_REQUEST_DATA + ", " + COLUMN_STATUS_ID + ", " + COLUMN_RESPONSE_STATUS + ", " + COLUMN_PARENT_REQUEST_ID_TYPE_ID + ", " + COLUMN_PARENT_REQUEST_ID + ", " + COLUMN_RETRY_AFTER + ", " +
                    COLUMN_REVERSAL_REQUEST + ", " + COLUMN_MONETARY_VALUE + ", " + COLUMN_MONETARY_VALUE_GROUP + ", " + COLUMN_CHAIN_GROUP_ID + ", " + COLUMN_CHAIN_DEPTH + ") ";

            saf += "values (?, ?, ?, ?, ?, ?, ?, ?, 1, ?, ?, ?, ?, ?, ?, ?, ?, ?);";

            SQLiteStatement s = db.compileStatement(saf);
            if (safRequestId != null) {
                s.bindString(1, safRequestId);
            } else {
                s.bindNull(1);
            }
            s.bindLong(2, requestTypeId);
            s.bindString(3, url);
            s.bindString(4, posSyncId);
            s.bindLong(5, posSyncAttemptNum);
            s.bindLong(6, noVoidCode.getValue());
            s.bindLong(7, requestDataFormat);
            if (requestData != null) {
                // Payload bytes are turned into a String with the platform charset before binding;
                // getSafRequestRecordFromCursor reads the column back with getBlob.
                s.bindString(8, new String(requestData));
            } else {
                s.bindNull(8);
            }
            s.bindLong(9, responseStatusId.getValue());
            s.bindLong(10, parentRequestIdType.getValue());

            if (parentRequestId != null) {
                s.bindString(11, parentRequestId);
            } else {
                s.bindNull(11);
            }

            // Without an explicit retry time the row gets a default-constructed SqlUtcDateString;
            // getRecordsToReplay only offers rows whose retry time is at or before now.
            if (retryAfter != null) {
                s.bindString(12, retryAfter.toString());
            } else {
                s.bindString(12, new SqlUtcDateString().toString());
            }

            s.bindLong(13, isReversal ? 1 : 0);

            // Stored as REAL, so amounts pass through double; getMonetaryValue and the record
            // reader round back to two decimals.
            s.bindDouble(14, monetaryValue.doubleValue());
            s.bindLong(15, monetaryGroup.getValueOf());

            //chain group and depth
            if (chainGroupId >= 0) {
                // A found chain group is stored as is; the -1 default goes to bindNull below, so
                // COALESCE later yields this row's own id.
                s.bindLong(16, chainGroupId);
            } else {
                s.bindNull(16);
            }
            s.bindLong(17, chainDepth);



            // Row id is narrowed to int for the builder and for the result insert.
            int rowId = (int) s.executeInsert();
            // A known reply is stored at once under the new row id; NO_RESPONSE rows get their
            // result later from unlockRecord. A null payload becomes an empty string.
            if (!responseStatusId.equals(SafResponseStatus.SAFRS_NO_RESPONSE)) {

                String[] values = new String[]{Long.toString(rowId),
                        Integer.toString(responseDataFormat),
                        responseData != null ? new String(responseData) : "",
                        realRequestId};

                String savePayload = "INSERT INTO " + TABLE_SAFTRANS_RESULT + " (" + COLUMN_ROW_ID + ", " + COLUMN_RESPONSE_DATA_FORMAT + ", " + COLUMN_RESPONSE_DATA + ", " + COLUMN_REAL_REQUEST_ID + ") VALUES (?, ?, ?, ?)";

                db.execSQL(savePayload, values);
            }

            db.setTransactionSuccessful();
            return builder.id(rowId).safErrorCode(SafErrorCode.NO_ERROR).build();
        } finally {
            db.endTransaction();
            writeLock.unlock();
        }
    }

    @Override
    public Long[] getRecordsToReplay(int maxRejectCount, int maxPoisonCount) {

        // Default batch size of 500 ids.
        return getRecordsToReplay(maxRejectCount, maxPoisonCount, 500);
    }

    /**
     * Returns ids of rows at status 1 or 5 whose retry time has come and whose reject and poison
     * counts are each at or under the limits, ordered by replay date, then chain depth, then id.
     * Limits are inclusive: with maxRejectCount 3 a row rejected three times is still offered, one
     * rejected four times is not.
     */
    @Override
    public Long[] getRecordsToReplay(int maxRejectCount, int maxPoisonCount, int maxRecordCount) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c;

        readLock.lock();
        try {
            c = db.rawQuery("SELECT " + COLUMN_ROW_ID + " FROM " + TABLE_SAFTRANS +
                    " WHERE " + COLUMN_STATUS_ID + " IN (1,5)" +
                    " AND " + COLUMN_RETRY_AFTER + " <= current_timestamp" +
                    " AND " + COLUMN_REJECT_COUNT + " <= ?" +
                    " AND " + COLUMN_POISON_COUNT + " <= ?" +
                    " ORDER BY " + COLUMN_REPLAY_DATE + ", " + COLUMN_CHAIN_DEPTH + ", " + COLUMN_ROW_ID + " LIMIT ?;", new String[]{Long.toString(maxRejectCount), Long.toString(maxPoisonCount), Long.toString(maxRecordCount)});
        } finally {
            readLock.unlock();
        }

        logger.d("getRecordsToReplay(): " + sanitizedCursorToString(c));

        // Array is sized from getCount, which also runs the query; the loop fills it in replay
        // order.
        Long[] result = new Long[c.getCount()];

        logger.d("maxReplayCount:" + maxRecordCount + " qty:" + result.length);

        int i = 0;
        c.moveToFirst();
        while (c.isAfterLast() == false) {
            result[i++] = c.getLong(c.getColumnIndex(COLUMN_ROW_ID));
            c.moveToNext();
        }

        c.close();
        return result;
    }

    /**
     * Tries to take the replay lock on one row with a single conditional UPDATE, then re-reads the
     * row in the same transaction to report the outcome. The row must exist, have no live lock, be
     * at status 1 and have a parentRequestIdTypeId other than 2. Success returns the full record
     * and a LockHandle holding the new lockDtUtc; failure returns a code naming the condition that
     * stopped it.
     */
    @Override
    public BundledSafResponse lockRecord(long recordId) {
        BundledSafResponse.Builder builder = new BundledSafResponse.Builder();

        SQLiteDatabase db = getWritableDatabase();
        // The UPDATE also stamps replayDtUtc, moving this row behind waiting rows for its next
        // attempt; unlockRecord later copies that date to the row's deeper follow-ons.
        SQLiteStatement s = db.compileStatement("UPDATE " + TABLE_SAFTRANS +
                " SET " + COLUMN_UPDATED_DATE + " = current_timestamp, " +
                COLUMN_REPLAY_DATE + " = current_timestamp, " +
                COLUMN_LOCK_STATUS + " = 1, " +
                COLUMN_LOCK_DATE_UTC + " = current_timestamp" +
                " WHERE " + COLUMN_ROW_ID + " = ?" +
                " AND NOT (" + COLUMN_LOCK_STATUS +
                " > 0 AND " + COLUMN_LOCK_DATE_UTC + " >= datetime(current_timestamp, '-15 minutes'))" +
                " AND " + COLUMN_STATUS_ID + " = 1" +
                " AND " + COLUMN_PARENT_REQUEST_ID_TYPE_ID + " != 2;");
        s.bindLong(1, recordId);

        writeLock.lock();
        db.beginTransaction();
        try {
            //if this doesn't do anything because the lock failed...
            //we'll catch the failure later.
            int numUpdated = s.executeUpdateDelete();
            // Throwing here leaves the transaction uncommitted, so the update is rolled back.
            if (numUpdated > 1) {
                throw new SQLException("Update statement somehow updated " + numUpdated + " rows!");
            }

            // getRecordRow takes the read lock while this thread holds the write lock, which
            // ReentrantReadWriteLock allows.
            Cursor c = getRecordRow(recordId);
            logger.d("lockRecord(): " + sanitizedCursorToString(c));

            if (c.getCount() <= 0) {
                c.close();
                return builder.id(recordId).safErrorCode(SafErrorCode.SAF_ERROR_REQUEST_NOT_FOUND).build();
            }

            c.moveToFirst();

            SafRequestRecord rec = getSafRequestRecordFromCursor(c);
            db.setTransactionSuccessful();

            SafErrorCode errCode;
            if (numUpdated == 1) {
                // The handle is the lockDtUtc just written, as read back inside this transaction.
                LockHandle token = new LockHandle(c.getString(c.getColumnIndex(COLUMN_LOCK_DATE_UTC)));
                c.close();
                errCode = SafErrorCode.NO_ERROR;
                return builder.id(recordId).safRequestRecord(rec).lockHandle(token).safErrorCode(errCode).build();
            } else {
                c.close();

                //the update didn't lock the record, so work out why from its current state.
                builder.lockHandle(null);
                builder.safRequestRecord(null);
                // No row id means no record. Otherwise a lock seen in the raw lockInstanceId
                // column wins, then the completion status; a row in none of those three statuses
                // is reported pending when its parent type is SAFRIT_SAF and unknown error
                // otherwise.
                if (rec.getId() <= 0) {
                    errCode = SafErrorCode.SAF_ERROR_REQUEST_NOT_FOUND;
                } else {
                    if (rec.getLockStatus().equals(SafLockStatus.SAFLS_LOCKED)) {
                        errCode = SafErrorCode.SAF_ERROR_RECORD_LOCKED;
                    } else {
                        switch (rec.getCompletionStatus()) {
                            case SAFCS_COMPLETE:
                                errCode = SafErrorCode.SAF_ERROR_REQUEST_COMPLETE;
                                break;
                            case SAFCS_VOIDING:
                                errCode = SafErrorCode.SAF_ERROR_REQUEST_VOIDING;
                                break;
                            case SAFCS_VOIDED:
                                errCode = SafErrorCode.SAF_ERROR_REQUEST_VOIDED;
                                break;
                            default:
                                if (rec.getParentRequestIdType().equals(RequestIdType.SAFRIT_SAF)) {
                                    errCode = SafErrorCode.SAF_ERROR_REQUEST_PENDING;
                                } else {
                                    errCode = SafErrorCode.SAF_ERROR_UNKNOWN_ERROR;
                                }
                                break;
                        }
                    }
                }

                return builder.safErrorCode(errCode).build();
            }
        } finally {
            db.endTransaction();
            writeLock.unlock();
        }
    }

    /**
     * Releases a lock taken by lockRecord and records the replay outcome in one transaction:
     * stores the reply when it is not weaker than the old one, updates follow-ons according to the
     * outcome, then updates status, counters, retry time and lock on the row itself. Returns
     * SAF_ERROR_LOCK_BROKEN when the handle no longer matches, and throws IllegalStateException
     * when the row is neither pending nor voiding or holds a response status other than
     * NO_RESPONSE, OFFLINE_INCOMPLETE or ONLINE_INCOMPLETE.
     */
    @Override
    public SafErrorCode unlockRecord(long recordId, LockHandle lockHandle, SafReplayResultData replayResultData) {
        SafResponseStatus responseStatusId = replayResultData.getResponseStatus();
        int responseDataFormat = replayResultData.getResponseDataFormat();
        byte[] responseData = replayResultData.getResponseData();
        String realRequestId = replayResultData.getRealRequestId();
        SqlUtcDateString retryAfter = replayResultData.getRetryAfter();
        boolean isReversal = replayResultData.isReversal();

        // Reversal results skip the data checks, so they may arrive without reply data or a real
        // request id.
        if (!isReversal) {
            validateResponseStatusAndData(responseStatusId, responseData, realRequestId);
        }

        SQLiteDatabase db = getWritableDatabase();
        writeLock.lock();
        db.beginTransaction();
        SafCompletionStatus oldStatusId;
        SafResponseStatus oldResponseStatusId;
        try {
            // Finds the row only when lockInstanceId is 1 and lockDtUtc equals the handle; a null
            // handle is replaced by a freshly built SqlUtcDateString, which matches only if it
            // equals the stored lock time.
            Cursor c = db.rawQuery(
                    "SELECT responseStatusId, statusId, safRequestId, requestTypeId, " +
                            "COALESCE(chainGroupId, id) AS effectiveChainGroupId, chainDepth, replayDtUtc " +
                            "FROM " + TABLE_SAFTRANS + " " +
                            "WHERE id = ? AND (lockInstanceId = 1 AND lockDtUtc = ?);",
                    new String[]{
                            Long.toString(recordId),
                            lockHandle != null ? lockHandle.toString() : new SqlUtcDateString().toString()});

            logger.d("unlockRecord(): " + sanitizedCursorToString(c));

            // Example: locked at 10:00, the lock expired and another replay relocked at 10:20; the
            // first holder's handle still says 10:00, matches nothing and gets LOCK_BROKEN.
            if (c.getCount() <= 0) {
                c.close();
                return SafErrorCode.SAF_ERROR_LOCK_BROKEN;
            }

            c.moveToFirst();

            // Chain data is read now for the replay-date update of follow-ons further down.
            int chainGroupId = c.getInt(c.getColumnIndex(COLUMN_EFFECTIVE_CHAIN_GROUP_ID));
            int chainDepth = c.getInt(c.getColumnIndex(COLUMN_CHAIN_DEPTH));
            String replayDate = c.getString(c.getColumnIndex(COLUMN_REPLAY_DATE));
            try {
                oldStatusId = SafCompletionStatus.getCompletionStatus(c.getInt(c.getColumnIndex(COLUMN_STATUS_ID)));
                oldResponseStatusId = SafResponseStatus.getResponseStatus(c.getInt(c.getColumnIndex(COLUMN_RESPONSE_STATUS)));
            } catch (IllegalArgumentException e) {
                // Leaving by return without setTransactionSuccessful commits nothing.
                return SafErrorCode.SAF_ERROR_UNKNOWN_ERROR;
            }

            if (!oldStatusId.equals(SafCompletionStatus.SAFCS_PENDING) && !oldStatusId.equals(SafCompletionStatus.SAFCS_VOIDING)) {
                throw new IllegalStateException("Unexpected oldStatus in UnlockRecord(" + recordId + "): " + oldStatusId);
            }

            if (!oldResponseStatusId.equals(SafResponseStatus.SAFRS_NO_RESPONSE) &&
                    !(oldResponseStatusId.equals(SafResponseStatus.SAFRS_OFFLINE_INCOMPLETE) ||
                            oldResponseStatusId.equals(SafResponseStatus.SAFRS_ONLINE_INCOMPLETE))) {
                throw new IllegalStateException("Unexpected oldResponseStatus in UnlockRecord(" + recordId + "): " + oldResponseStatusId);
            }

            // Writes the reply only when one arrived and its status value is not lower than the
            // stored one, so a weaker later result cannot replace a stronger one; INSERT OR
            // REPLACE covers both the first reply and a replacement.
            if (!responseStatusId.equals(SafResponseStatus.SAFRS_NO_RESPONSE) &&
                    responseStatusId.getValue() >= oldResponseStatusId.getValue()) {
                //only update the response data if the new response status is at least the old one. (this needs to happen before the update statement is run)

                String savePayload = "INSERT OR REPLACE INTO " + TABLE_SAFTRANS_RESULT +
                        " (" + COLUMN_ROW_ID + ", " + COLUMN_RESPONSE_DATA_FORMAT + ", " + COLUMN_RESPONSE_DATA + ", " + COLUMN_REAL_REQUEST_ID + ") VALUES (?, ?, ?, ?);";

                String[] values = new String[]{Long.toString(recordId), Long.toString(responseDataFormat), responseData != null ? new String(responseData) : "", realRequestId};;
                db.execSQL(savePayload, values);
            }

            int requestTypeId = c.getInt(c.getColumnIndex(COLUMN_REQUEST_TYPE_ID));
            String safRequestId = c.getString(c.getColumnIndex(COLUMN_SAF_REQUEST_ID));

            // Online completion: follow-ons at status 1 that point at this row's saf id with
            // parent type 2 and have a retry time are re-pointed at the real request id with type
            // 1, which lifts the parent-type condition in lockRecord.
            if (responseStatusId.equals(SafResponseStatus.SAFRS_ONLINE_COMPLETE)) {
                String sqlUpdateFollowons = "UPDATE " + TABLE_SAFTRANS +
                        " SET " + COLUMN_UPDATED_DATE + " = current_timestamp, " +
                        COLUMN_PARENT_REQUEST_ID_TYPE_ID + " = 1, " +
                        COLUMN_PARENT_REQUEST_ID + " = ?" +
                        " WHERE " + COLUMN_REQUEST_TYPE_ID + " = ? AND " +
                        COLUMN_PARENT_REQUEST_ID_TYPE_ID + " = 2 AND " +
                        COLUMN_PARENT_REQUEST_ID + " = ? AND " +
                        COLUMN_STATUS_ID + " = 1 AND " +
                        COLUMN_RETRY_AFTER + " IS NOT NULL;";

                db.execSQL(sqlUpdateFollowons, new String[]{realRequestId, Long.toString(requestTypeId), safRequestId});
            } else if (oldStatusId.equals(SafCompletionStatus.SAFCS_VOIDING)) {
                String sqlUpdateFollowons = "UPDATE " + TABLE_SAFTRANS +
                        " SET " + COLUMN_UPDATED_DATE + " = current_timestamp, " +
                        COLUMN_STATUS_ID + " = 2, " +
                        COLUMN_RESPONSE_STATUS + " = 5, " +
                        COLUMN_EVENT_COUNTER + " = " + COLUMN_EVENT_COUNTER + " + 1, " +
                        COLUMN_ACK_DATE + " = NULL, " +
                        COLUMN_RETRY_AFTER + " = NULL" +
                        " WHERE " + COLUMN_REQUEST_TYPE_ID + " = ? AND " +
                        COLUMN_PARENT_REQUEST_ID_TYPE_ID + " = 2 AND " +
                        COLUMN_PARENT_REQUEST_ID + " = ? AND " +
                        COLUMN_STATUS_ID + " = 1;";

                db.execSQL(sqlUpdateFollowons, new String[]{Long.toString(requestTypeId), safRequestId});
            } else {
                //mark any other outstanding follow-ons as able to fly (i.e., update their replay date)
                String sqlUpdateReplayDate = "UPDATE " + TABLE_SAFTRANS +
                        " SET " + COLUMN_REPLAY_DATE + " = ?" +
                        " WHERE " + COLUMN_CHAIN_GROUP_ID + " = ?" +
                        " AND " + COLUMN_CHAIN_DEPTH + " > ?" +
                        " AND " + COLUMN_REPLAY_DATE + " < ?" +
                        ";";

                // Deeper rows of the same chain dated earlier than this row are moved up to its
                // replay date, so at equal dates the depth sort keeps them behind it; a parent at
                // depth 0 locked at 10:05 lifts a depth-1 child dated 10:00 to 10:05, after the
                // parent.
                db.execSQL(sqlUpdateReplayDate, new String[]{replayDate, String.valueOf(chainGroupId), String.valueOf(chainDepth), replayDate});
            }

            // One UPDATE driven by the new response status value v: status 1 with v 4 becomes 2,
            // status 3 with v below 4 becomes 4, others keep theirs; the response status only
            // rises; v 3 adds a reject and zeroes poison, v 2 adds a poison; the lock is released
            // and the event counter and sync attempt number grow by one. Example: reject 2, poison
            // 1, response 1 and v 3 give reject 3, poison 0, response 3.
            String sqlUpdateStatus = "UPDATE " + TABLE_SAFTRANS +
                    " SET " + COLUMN_UPDATED_DATE + " = current_timestamp, " +
                    COLUMN_STATUS_ID + " = CASE WHEN " + COLUMN_STATUS_ID + " = 1 AND " + responseStatusId.getValue() + " = 4 THEN 2 WHEN " + COLUMN_STATUS_ID + " = 3 AND " + responseStatusId.getValue() + " < 4 THEN 4 ELSE " + COLUMN_STATUS_ID + " END, " +
                    COLUMN_RESPONSE_STATUS + " = CASE WHEN " + responseStatusId.getValue() + " > " + COLUMN_RESPONSE_STATUS + " THEN " + responseStatusId.getValue() + " ELSE " + COLUMN_RESPONSE_STATUS + " END, " +
                    COLUMN_REJECT_COUNT + " = CASE " + responseStatusId.getValue() + " WHEN 3 THEN " + COLUMN_REJECT_COUNT + " + 1 ELSE " + COLUMN_REJECT_COUNT + " END, " +
                    COLUMN_POISON_COUNT + " = CASE " + responseStatusId.getValue() + " WHEN 3 THEN 0 WHEN 2 THEN " + COLUMN_POISON_COUNT + " + 1 ELSE " + COLUMN_POISON_COUNT + " END, " +
                    COLUMN_EVENT_COUNTER + " = " + COLUMN_EVENT_COUNTER + " + 1, " +
                    COLUMN_ACK_DATE + " = NULL, " +
                    COLUMN_RETRY_AFTER + " = ?, " +
                    COLUMN_LOCK_STATUS + " = 0, " +
                    COLUMN_POS_SYNC_ATTEMPT_NUM + " = " + COLUMN_POS_SYNC_ATTEMPT_NUM + " + 1" +
                    " WHERE " + COLUMN_ROW_ID + " = ?;";

            // A null retry time is bound as NULL, which keeps the row out of getRecordsToReplay
            // because its filter needs a retry time at or before now.
            db.execSQL(sqlUpdateStatus, new String[]{retryAfter != null ? retryAfter.toString() : null, Long.toString(recordId)});

            c.close();
            db.setTransactionSuccessful();
            return SafErrorCode.NO_ERROR;
        } finally {
            db.endTransaction();
            writeLock.unlock();
        }
    }

    /**
     * Returns null when no row has this request type and saf id; otherwise the full record built
     * from the current row.
     */
    @Override
    public SafRequestRecord getRecordBySafRequestId(int requestTypeId, String safRequestId) {
        readLock.lock();
        try {
            Cursor c = getRecordRow(requestTypeId, safRequestId);
            if (c.getCount() <= 0) {
                return null;
            }

            c.moveToFirst();
            return getSafRequestRecordFromCursor(c);
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Returns null for an unknown row id; otherwise the full record.
     */
    @Override
    public SafRequestRecord getRecord(long recordId) {
        readLock.lock();
        try {
            Cursor c = getRecordRow(recordId);

            logger.d("getRecord(): " + sanitizedCursorToString(c));

            if (c.getCount() <= 0) {
                return null;
            }

            c.moveToFirst();
            return getSafRequestRecordFromCursor(c);
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Returns the safRequestId for a row id, or null when the id is unknown.
     */
    @Override
    public String getRequestId(long recordId) {
        SQLiteDatabase db = this.getReadableDatabase();

        readLock.lock();
        try {
            Cursor c = db.rawQuery("SELECT " + COLUMN_SAF_REQUEST_ID + "," + " CASE WHEN " +
                    COLUMN_LOCK_STATUS + " > 0 AND " + COLUMN_LOCK_DATE_UTC + " >= datetime(current_timestamp, '-15 minutes') " +
                    "THEN 1 ELSE 0 END AS lockStatusId FROM " + TABLE_SAFTRANS + " t" +
                    " LEFT JOIN " + TABLE_SAFTRANS_RESULT +
                    " r ON r." + COLUMN_ROW_ID + " = t." + COLUMN_ROW_ID +
                    " WHERE t." + COLUMN_ROW_ID + " = ?;", new String[]{Long.toString(recordId)});

            logger.d("getRecord(): " + sanitizedCursorToString(c));

            if (c.getCount() <= 0) {
                return null;
            }

            c.moveToFirst();
            String safRequestId = (
                    c.getString(c.getColumnIndex(COLUMN_SAF_REQUEST_ID))
            );
            return safRequestId;
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Lists every row whose ackDtUtc is null; with no such rows it returns an empty array, never
     * null.
     */
    @Override
    public SafRequestRecord[] getUpdatedRecords() {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c;

        readLock.lock();
        try {
            c = db.rawQuery("SELECT " + ALL_COLUMNS + ", " + "CASE WHEN " +
                            COLUMN_LOCK_STATUS + " > 0 AND " + COLUMN_LOCK_DATE_UTC +
                            " >= datetime(current_timestamp, '-15 minutes') " +
                            "THEN 1 ELSE 0 END AS lockStatusId, COALESCE(" + COLUMN_CHAIN_GROUP_ID +
                            ", t." + COLUMN_ROW_ID +
                            ") AS " + COLUMN_EFFECTIVE_CHAIN_GROUP_ID +
                            " FROM " + TABLE_SAFTRANS + " t" +
                            " LEFT JOIN " + TABLE_SAFTRANS_RESULT +
                            " r ON r." + COLUMN_ROW_ID + " = t." + COLUMN_ROW_ID +
                            " WHERE " + COLUMN_ACK_DATE + " IS NULL;",
                    null);
        } finally {
            readLock.unlock();
        }

        logger.d("getUpdatedRecords(): " + sanitizedCursorToString(c));

        if (c.getCount() <= 0) {
            c.close();
            return new SafRequestRecord[0];
        }

        SafRequestRecord[] result = new SafRequestRecord[c.getCount()];
        int i = 0;
        c.moveToFirst();
        while (c.isAfterLast() == false) {
            result[i++] = getSafRequestRecordFromCursor(c);
            c.moveToNext();
        }

        c.close();
        return result;
    }

    /**
     * Stamps ackDtUtc only when the row's eventCounter still equals the one the caller saw, so a
     * change in between keeps the row in getUpdatedRecords: reading at counter 4 and then an
     * unlock raising it to 5 makes acknowledgeRecord(id, 4) match no row.
     */
    @Override
    public void acknowledgeRecord(long recordId, int eventCounter) {
        SQLiteDatabase db = this.getWritableDatabase();

        Cursor c;

        writeLock.lock();
        try {
            c = db.rawQuery("UPDATE " + TABLE_SAFTRANS +
                    " SET " + COLUMN_ACK_DATE + " = current_timestamp" +
                    " WHERE " + COLUMN_ROW_ID + " = ? AND " + COLUMN_EVENT_COUNTER + " = ?;", new String[]{Long.toString(recordId), Long.toString(eventCounter)});
        } finally {
            writeLock.unlock();
        }

        // The UPDATE issued through rawQuery runs only when the cursor is stepped, and building
        // the dump for this debug line is what steps it, so removing the call would also remove
        // the acknowledgement.
        logger.d("acknowledgeRecord(): " + sanitizedCursorToString(c));
        c.close();
    }

    /**
     * Widens the window by a day before comparing: for a lastCheck of T it answers whether the
     * stored last online success is at or after T minus 24 hours.
     */
    @Override
    public boolean checkOnlineSince(SqlUtcDateString lastCheck) {
        SQLiteDatabase db = this.getReadableDatabase();
        Date old = lastCheck.toDate();
        old = FreewayDateUtil.addSubtractTime(old, -1, FreewayDateUtil.TimeType.DAYS);
        lastCheck = new SqlUtcDateString(old);
        int count = 0;
        Cursor c;

        readLock.lock();
        try {
            c = db.rawQuery("SELECT " + COLUMN_ROW_ID + " FROM lastonline WHERE " + COLUMN_LAST_ONLINE_TRANS + " >= ?", new String[]{lastCheck.toString()});
        } finally {
            readLock.unlock();
        }

        logger.d("checkOnlineSince(): " + sanitizedCursorToString(c));

        count = c.getCount();

        c.close();
        return count > 0;
    }

    /**
     * Returns the stored timestamp, or a default-constructed SqlUtcDateString when
     * recordOnlineSuccess has never written one.
     */
    @Override
    public SqlUtcDateString getLastOnlineSuccess() {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c;

        readLock.lock();
        try {
            c = db.rawQuery("SELECT " + COLUMN_LAST_ONLINE_TRANS + " FROM lastonline", null);
        } finally {
            readLock.unlock();
        }

        logger.d("getLastOnlineSuccess(): " + sanitizedCursorToString(c));

        if (c.getCount() > 0) {
            c.moveToFirst();
            String date = c.getString(c.getColumnIndex(COLUMN_LAST_ONLINE_TRANS));
            c.close();

            return new SqlUtcDateString(date);
        } else {
            c.close();

            return new SqlUtcDateString();
        }
    }

    /**
     * Writes the current time into lastonline row 1 at most about once an hour: after a write,
     * calls before the throttle time return without touching the database. Example: a success at
     * 10:00 writes, 10:30 is skipped, 11:00 writes again because equality passes the check.
     */
    @Override
    public void recordOnlineSuccess() {
        SqlUtcDateString now = new SqlUtcDateString(FreewayDateUtil.sqlUtcNow());
        if (onlineSuccessThrottle != null) {
            if (!(onlineSuccessThrottle.before(now.toDate()) || onlineSuccessThrottle.equals(now.toDate()))) {
                return;
            }
        }
        SQLiteDatabase db = this.getWritableDatabase();

        writeLock.lock();
        try {
            db.execSQL("INSERT OR REPLACE INTO lastonline (" + COLUMN_ROW_ID + ", " + COLUMN_LAST_ONLINE_TRANS + ") values (1, current_timestamp);");
        } finally {
            writeLock.unlock();
        }

        // Next write allowed one hour after this one.
        onlineSuccessThrottle = FreewayDateUtil.addSubtractTime(now.toDate(), 1, FreewayDateUtil.TimeType.HOURS);
    }

    /**
     * Picks a type value from the id's form, passes it as the first lookup key and maps the first
     * matching row to a record; null when nothing matches.
     */
    @Override
    public SafRequestRecord getReplayStatusById(String id) {
        int requestIdType = OfflineUtils.isSafRequestId(id) ? RequestIdType.SAFRIT_SAF.getValue() : RequestIdType.SAFRIT_REAL.getValue();
        Cursor c = dbLookup(requestIdType, id);
        SafRequestRecord rec = null;
        if (c.getCount() > 0) {
            c.moveToFirst();
            rec = getSafRequestRecordFromCursor(c);
        }
        c.close();

        return rec;
    }

    /**
     * Counts every row by completion status (pending, complete) and separately by response status
     * (offline incomplete, online incomplete), so one row can count in both groups and rows in
     * other statuses in neither. Example: a pending row with an offline-incomplete reply adds one
     * to pendingReplay and one to replayOffline.
     */
    @Override
    public SafRecordCounts getSafRecordCounts(int requestTypeId) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c;

        readLock.lock();
        try {
            c = db.rawQuery("SELECT " + COLUMN_STATUS_ID + ", " + COLUMN_RESPONSE_STATUS + ", " + COLUMN_REJECT_COUNT + " FROM " + TABLE_SAFTRANS + ";", new String[]{});
        } finally {
            readLock.unlock();
        }

        logger.d("getSafRecordCounts(): " + sanitizedCursorToString(c));

        int pendingCount = 0;
        int completeCount = 0;
        int offlineIncompleteCount = 0;
        int onlineincompleteCount = 0;

        SafCompletionStatus status;
        SafResponseStatus responseStatus;

        while (c.moveToNext()) {

            // An unrecognised status value makes the enum lookup throw, and the exception leaves
            // this method.
            status = SafCompletionStatus.getCompletionStatus(c.getInt(c.getColumnIndex(COLUMN_STATUS_ID)));
            responseStatus = SafResponseStatus.getResponseStatus(c.getInt(c.getColumnIndex(COLUMN_RESPONSE_STATUS)));

            switch (status) {
                case SAFCS_PENDING:
                    pendingCount++;
                    break;
                case SAFCS_COMPLETE:
                    completeCount++;
                    break;
                default:
                    break;
            }

            switch (responseStatus) {
                case SAFRS_OFFLINE_INCOMPLETE:
                    offlineIncompleteCount++;
                    break;
                case SAFRS_ONLINE_INCOMPLETE:
                    onlineincompleteCount++;
                    break;
            }
        }

        c.close();
        return (new SafRecordCounts.Builder()).pendingReplay(pendingCount).replayComplete(completeCount).replayIncomplete(onlineincompleteCount).replayOffline(offlineIncompleteCount).build();
    }

    /**
     * @param group The monetary value group to sum.
     * @return The sum of the monetary values of records with status 1 in the group, rounded to two decimals
     */

    @Override
    public BigDecimal getMonetaryValue(MonetaryValueGroup group) {
        // Sums monetaryValue over rows at status 1 in the group and rounds half-up to two
        // decimals; the double is converted exactly first, so 10.1 plus 20.2, held as
        // 30.299999999999997, becomes 30.30.
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c;

        readLock.lock();
        try{
            c = db.rawQuery("SELECT SUM(" + COLUMN_MONETARY_VALUE + ") AS SUM FROM " + TABLE_SAFTRANS + " WHERE " + COLUMN_STATUS_ID + " = 1" + " AND " + COLUMN_MONETARY_VALUE_GROUP + " = ?;", new String[]{String.valueOf(group.getValueOf())});
        } finally{
            readLock.unlock();
        }
        logger.d("getMonetaryValue(): " + sanitizedCursorToString(c));
        Double sum = 0.0;
        while (c.moveToNext()) {
            sum = c.getDouble(c.getColumnIndex("SUM"));
        }
        c.close();
        return new BigDecimal(sum).setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * Runs six separate sum queries, each taking the read lock on its own, so the figures can come
     * from different moments when writes interleave.
     */
    @Override
    public MonetaryValueGroups getMonetaryValueGroups() {
        return new MonetaryValueGroups.Builder()
                .defaultGroup(getMonetaryValue(MonetaryValueGroup.DEFAULT))
                .saleGroup(getMonetaryValue(MonetaryValueGroup.SALE))
                .refundGroup(getMonetaryValue(MonetaryValueGroup.REFUND))
                .voidGroup(getMonetaryValue(MonetaryValueGroup.VOID))
                .captureGroup(getMonetaryValue(MonetaryValueGroup.CAPTURE))
                .authGroup(getMonetaryValue(MonetaryValueGroup.AUTH))
                .build();
    }

    /**
     * Full-record lookup by request type and saf id with the effective chain group but no
     * lockStatusId column; the caller owns the returned cursor.
     */
    private Cursor dbLookup(int requestTypeId, String safRequestId) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c;

        readLock.lock();
        try {
            final String dbLookupFmt = "SELECT " + ALL_COLUMNS + ", " +
                    "COALESCE(" + COLUMN_CHAIN_GROUP_ID + ", t." + COLUMN_ROW_ID + ") AS " +
                    COLUMN_EFFECTIVE_CHAIN_GROUP_ID +
                    " FROM " + TABLE_SAFTRANS +
                    " t LEFT JOIN " + TABLE_SAFTRANS_RESULT +
                    " r ON r." + COLUMN_ROW_ID +
                    " = t." + COLUMN_ROW_ID +
                    " WHERE t." + COLUMN_REQUEST_TYPE_ID +
                    " = ? and t." + COLUMN_SAF_REQUEST_ID + " = ?;";
            c = db.rawQuery(dbLookupFmt, new String[]{Long.toString(requestTypeId), safRequestId});
        } finally {
            readLock.unlock();
        }
        return c;
    }

    /**
     * Full-record lookup by row id that adds the live-lock flag and the effective chain group; the
     * caller owns the returned cursor.
     */
    private Cursor getRecordRow(long recordId) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c;

        readLock.lock();
        try {
            final String getRecordRowFmt = "SELECT " + ALL_COLUMNS + ", " +
                    "CASE WHEN " + COLUMN_LOCK_STATUS + " > 0 AND " + COLUMN_LOCK_DATE_UTC +
                    " >= datetime(current_timestamp, '-15 minutes')  THEN 1 ELSE 0 END AS lockStatusId, " +
                    "COALESCE(" + COLUMN_CHAIN_GROUP_ID + ", t." + COLUMN_ROW_ID +
                    ") AS " + COLUMN_EFFECTIVE_CHAIN_GROUP_ID +
                    " FROM " + TABLE_SAFTRANS +
                    " t LEFT JOIN " + TABLE_SAFTRANS_RESULT +
                    " r ON r." + COLUMN_ROW_ID +
                    " = t." + COLUMN_ROW_ID +
                    " WHERE t." + COLUMN_ROW_ID +
                    " = ?;";
            c = db.rawQuery(getRecordRowFmt, new String[]{Long.toString(recordId)});
        } finally {
            readLock.unlock();
        }
        return c;
    }

    /**
     * Same select keyed by saf id and request type; the bind order follows the WHERE clause,
     * safRequestId first.
     */
    private Cursor getRecordRow(int requestTypeId, String safRequestId) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c;

        readLock.lock();
        try {
            final String getRecordRowFmt = "SELECT " + ALL_COLUMNS + ", " +
                    "CASE WHEN " + COLUMN_LOCK_STATUS + " > 0 AND " + COLUMN_LOCK_DATE_UTC +
                    " >= datetime(current_timestamp, '-15 minutes') THEN 1 ELSE 0 END AS lockStatusId, " +
                    "COALESCE(" + COLUMN_CHAIN_GROUP_ID + ", t." + COLUMN_ROW_ID +
                    ") AS " + COLUMN_EFFECTIVE_CHAIN_GROUP_ID +
                    " FROM " + TABLE_SAFTRANS +
                    " t LEFT JOIN " + TABLE_SAFTRANS_RESULT +
                    " r ON r." + COLUMN_ROW_ID +
                    " = t." + COLUMN_ROW_ID +
                    " WHERE t." + COLUMN_SAF_REQUEST_ID +
                    " = ? and t." + COLUMN_REQUEST_TYPE_ID +
                    " = ?;";
            c = db.rawQuery(getRecordRowFmt, new String[]{safRequestId, Integer.toString(requestTypeId)});
        } finally {
            readLock.unlock();
        }
        return c;
    }

    /**
     * Keeps only the error code of the full classification.
     */
    private SafErrorCode parseDbResultForErrorCode(Cursor c) {
        return parseDbResultForErrorCode(c, new BundledSafResponse.Builder()).getSafErrorCode();
    }

    /**
     * Classifies the current row without moving the cursor, so the caller positions it first; an
     * empty cursor gives NOT_FOUND. Pending rows are PENDING while there is no reply or an
     * offline-incomplete one and DECLINED with the real id after an online-incomplete one;
     * complete rows give NO_ERROR with the real id; voiding and voided give their own codes;
     * anything else is unknown error.
     */
    private BundledSafResponse parseDbResultForErrorCode(Cursor c, BundledSafResponse.Builder builder) {
        SafCompletionStatus completionStatus;
        SafResponseStatus responseStatus;
        SafErrorCode errCode = null;
        if (c.getCount() > 0) {
            try {
                completionStatus = SafCompletionStatus.getCompletionStatus(c.getInt(c.getColumnIndex(COLUMN_STATUS_ID)));
                responseStatus = SafResponseStatus.getResponseStatus(c.getInt(c.getColumnIndex(COLUMN_RESPONSE_STATUS)));
            } catch (IllegalArgumentException e) {
                return builder.realRequestId(null).safErrorCode(SafErrorCode.SAF_ERROR_UNKNOWN_ERROR).build();
            }

            switch (completionStatus) {
                case SAFCS_PENDING:
                    switch (responseStatus) {
                        case SAFRS_OFFLINE_INCOMPLETE:
                        case SAFRS_NO_RESPONSE:
                            return builder.realRequestId(null).safErrorCode(SafErrorCode.SAF_ERROR_REQUEST_PENDING).build();
                        case SAFRS_ONLINE_INCOMPLETE:
                            String realRequestID = c.getString(c.getColumnIndex(COLUMN_REAL_REQUEST_ID));
                            return builder.realRequestId(realRequestID).safErrorCode(SafErrorCode.SAF_ERROR_REQUEST_DECLINED).build();
                        default:
                            errCode = SafErrorCode.SAF_ERROR_UNKNOWN_ERROR;
                            break;
                    }
                    break;
                case SAFCS_COMPLETE:
                    String realRequestID = c.getString(c.getColumnIndex(COLUMN_REAL_REQUEST_ID));
                    return builder.realRequestId(realRequestID).safErrorCode(SafErrorCode.NO_ERROR).build();
                case SAFCS_VOIDING:
                    return builder.realRequestId(null).safErrorCode(SafErrorCode.SAF_ERROR_REQUEST_VOIDING).build();
                case SAFCS_VOIDED:
                    return builder.realRequestId(null).safErrorCode(SafErrorCode.SAF_ERROR_REQUEST_VOIDED).build();
                default:
                    errCode = SafErrorCode.SAF_ERROR_UNKNOWN_ERROR;
                    break;
            }
        } else {
            errCode = SafErrorCode.SAF_ERROR_REQUEST_NOT_FOUND;
        }
        return builder.realRequestId(null).safErrorCode(errCode).build();
    }

    /**
     * Returns the real request id for a completed row, or for a pending one with an
     * online-incomplete reply, and null otherwise. It closes the cursor whenever a row was read
     * without error, so callers must not use it afterwards; an empty cursor or an unrecognised
     * status leaves it open.
     */
    private String parseDbResultForRequestId(Cursor c) {
        SafCompletionStatus completionStatus;
        SafResponseStatus responseStatus;
        String realRequestID = null;
        if (c.getCount() > 0) {
            try {
                completionStatus = SafCompletionStatus.getCompletionStatus(c.getInt(c.getColumnIndex(COLUMN_STATUS_ID)));
                responseStatus = SafResponseStatus.getResponseStatus(c.getInt(c.getColumnIndex(COLUMN_RESPONSE_STATUS)));

                // Checked because a cursor lacking the joined result column reports index -1.
                if (c.getColumnIndex(COLUMN_REAL_REQUEST_ID) >= 0) {
                    realRequestID = c.getString(c.getColumnIndex(COLUMN_REAL_REQUEST_ID));
                }

            } catch (IllegalArgumentException e) {
                return null;
            }

            c.close();

            switch (completionStatus) {
                case SAFCS_PENDING:
                    switch (responseStatus) {
                        case SAFRS_ONLINE_INCOMPLETE:
                            return realRequestID;
                    }
                    break;
                case SAFCS_COMPLETE:
                    return realRequestID;
            }
        }
        return null;
    }

    /**
     * NO_RESPONSE must carry neither reply data nor a real request id, and every other status must
     * carry both; a violation throws IllegalArgumentException.
     */
    private void validateResponseStatusAndData(SafResponseStatus responseStatus, byte[] responseData, String realRequestId) {
        if (responseStatus == SafResponseStatus.SAFRS_NO_RESPONSE) {
            if (responseData != null || realRequestId != null) {
                throw new IllegalArgumentException("response status SAFRS_NO_RESPONSE should not have response data or a real request ID");
            }
        } else if (responseData == null || realRequestId == null) {
            throw new IllegalArgumentException("response status " + responseStatus.toString() + " requires response data and a real request ID");
        }
    }

    /**
     * Builds a record from the current row; the cursor must carry every column in ALL_COLUMNS. The
     * request type is always SAFRT_FREEWAY, the lock status comes from the raw lockInstanceId
     * column rather than the 15-minute check, and a row without a reply yields null response data
     * and real id.
     */
    private SafRequestRecord getSafRequestRecordFromCursor(Cursor c) {
        SafRequestRecord.Builder builder = new SafRequestRecord.Builder();

        builder.id(c.getInt(c.getColumnIndex(COLUMN_ROW_ID)))
                .safRequestid(c.getString(c.getColumnIndex(COLUMN_SAF_REQUEST_ID)))
                .requestType(RequestType.SAFRT_FREEWAY)
                .url(c.getString(c.getColumnIndex(COLUMN_URL)))
                .posSyncId(c.getString(c.getColumnIndex(COLUMN_POS_SYNC_ID)))
                .posSyncAttemptNum(c.getInt(c.getColumnIndex(COLUMN_POS_SYNC_ATTEMPT_NUM)))
                .noVoidCode(NoVoidCode.getNoVoidCode(c.getInt(c.getColumnIndex(COLUMN_NO_VOID_CODE))))
                .requestDataFormat(c.getInt(c.getColumnIndex(COLUMN_REQUEST_DATA_FORMAT)))
                .requestData(c.getBlob(c.getColumnIndex(COLUMN_REQUEST_DATA)))
                .completionStatus(SafCompletionStatus.getCompletionStatus(c.getInt(c.getColumnIndex(COLUMN_STATUS_ID))))
                .lockStatus(SafLockStatus.getLockStatus(c.getInt(c.getColumnIndex(COLUMN_LOCK_STATUS))))
                .responseStatus(SafResponseStatus.getResponseStatus(c.getInt(c.getColumnIndex(COLUMN_RESPONSE_STATUS))))
                .parentRequestId(c.getString(c.getColumnIndex(COLUMN_PARENT_REQUEST_ID)))
                .parentRequestIdType(RequestIdType.getRequestIdType(c.getInt(c.getColumnIndex(COLUMN_PARENT_REQUEST_ID_TYPE_ID))))
                .rejectCount(c.getInt(c.getColumnIndex(COLUMN_REJECT_COUNT)))
                .retryAfter(new SqlUtcDateString(c.getString(c.getColumnIndex(COLUMN_RETRY_AFTER))))
                .eventCounter(c.getInt(c.getColumnIndex(COLUMN_EVENT_COUNTER)))
                .ackDate(new SqlUtcDateString(c.getString(c.getColumnIndex(COLUMN_ACK_DATE))))
                .updateDate(new SqlUtcDateString(c.getString(c.getColumnIndex(COLUMN_UPDATED_DATE))))
                .createDate(new SqlUtcDateString(c.getString(c.getColumnIndex(COLUMN_CREATED_DATE))))
                .replayDate(new SqlUtcDateString(c.getString(c.getColumnIndex(COLUMN_REPLAY_DATE))))
                .responseData(c.getBlob(c.getColumnIndex(COLUMN_RESPONSE_DATA)))
                .realRequestId(c.getString(c.getColumnIndex(COLUMN_REAL_REQUEST_ID)))
                .isReversal(c.getInt(c.getColumnIndex(COLUMN_REVERSAL_REQUEST)) == 1)
                .monetaryValueGroup(MonetaryValueGroup.getGroup(c.getInt(c.getColumnIndex(COLUMN_MONETARY_VALUE_GROUP))))
                .monetaryValue(new BigDecimal(c.getDouble(c.getColumnIndex(COLUMN_MONETARY_VALUE))).setScale(2, RoundingMode.HALF_UP))
                .chainGroupId(c.getInt(c.getColumnIndex(COLUMN_CHAIN_GROUP_ID)))
                .chainDepth(c.getInt(c.getColumnIndex(COLUMN_CHAIN_DEPTH)));

        return builder.build();
    }

    //removes stored results whose real request id starts with 00Y and resets those records so they replay again
    private void checkForBrokenReplayedRecords(SQLiteDatabase db) {
        // Runs from onUpgrade inside the helper's transaction; for each matching reply it deletes
        // the result row and sets the request back to status 1 and response status 1, so
        // getRecordsToReplay can offer it again once its retry time has passed.
        writeLock.lock();
        try (Cursor c = db.rawQuery(BUG_FIX_FOLLOW_ON_REPLAY_FIX, new String[]{})) {

            logger.d("checkForBrokenReplayedRecords(): " + sanitizedCursorToString(c));

            c.moveToFirst();

            while (!c.isAfterLast()) {
                String rowId = c.getString(c.getColumnIndex(COLUMN_ROW_ID));
                db.execSQL(BUG_FIX_REMOVE_SAFTRANS_RESULT_RECORD, new String[]{rowId});
                db.execSQL(BUG_FIX_UPDATE_SAFTRANS_RECORD, new String[]{rowId});

                c.moveToNext();
            }
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Adds monetaryValueGroup and monetaryValue with the defaults onCreate uses; when the first
     * ALTER fails the second is skipped and the error is only logged.
     */
    private void addMonetaryValue(SQLiteDatabase db) {
        writeLock.lock();
        try {
            db.execSQL("ALTER TABLE " + TABLE_SAFTRANS + " ADD COLUMN " + COLUMN_MONETARY_VALUE_GROUP + " INT DEFAULT 0; ");
            db.execSQL("ALTER TABLE " + TABLE_SAFTRANS + " ADD COLUMN " + COLUMN_MONETARY_VALUE + " REAL DEFAULT 0.00; ");
        } catch (Exception e) {
            logger.e("Monetary Value and MonetaryValueGroup already attached to table");
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Adds chainDepth and chainGroupId as nullable columns and fills them from the parent links;
     * an exception from any step is caught and logged, so the steps that already ran stay in the
     * upgrade transaction.
     */
    private void addChainGroupAndChainDepth(SQLiteDatabase db) {
        writeLock.lock();
        try {
            //add columns, and backfill them from the data we have
            db.execSQL("ALTER TABLE " + TABLE_SAFTRANS + " ADD COLUMN " + COLUMN_CHAIN_DEPTH + " INTEGER; ");
            db.execSQL("ALTER TABLE " + TABLE_SAFTRANS + " ADD COLUMN " + COLUMN_CHAIN_GROUP_ID + " INTEGER; ");

            // records that don't reference a parent by saf request id start at depth zero
            db.execSQL("UPDATE " + TABLE_SAFTRANS +
                    " SET " + COLUMN_CHAIN_DEPTH + " = 0 WHERE " + COLUMN_PARENT_REQUEST_ID_TYPE_ID + " != 2; ");

            // Rows whose parent, matched by request type and saf id, already has a depth take that
            // parent's effective group and its depth plus one, so a child of root row 12 gets
            // group 12 and depth 1; rows with no such parent keep a NULL depth.
            db.execSQL("UPDATE " + TABLE_SAFTRANS + " SET " +
                    COLUMN_CHAIN_GROUP_ID + " = COALESCE(p. " + COLUMN_CHAIN_GROUP_ID +
                    ", p." + COLUMN_ROW_ID + ")," +
                    COLUMN_CHAIN_DEPTH + " = p." + COLUMN_CHAIN_DEPTH + " + 1 " +
                    "FROM " + TABLE_SAFTRANS + " p " +
                    "WHERE " + TABLE_SAFTRANS + "." + COLUMN_CHAIN_DEPTH +
                    " IS NULL AND p." + COLUMN_REQUEST_TYPE_ID + " = " +
                    TABLE_SAFTRANS + "." + COLUMN_REQUEST_TYPE_ID + " AND p." +
                    COLUMN_SAF_REQUEST_ID + " = " + TABLE_SAFTRANS + "." +
                    COLUMN_PARENT_REQUEST_ID + " AND p." + COLUMN_CHAIN_DEPTH +
                    " IS NOT NULL;");

            // Removes any index named saftrans_replayOrder_IX; onCreate defines
            // saftrans_replayOrder2_IX on replayDtUtc and chainDepth instead.
            db.execSQL("DROP INDEX IF EXISTS " + TABLE_SAFTRANS + "_replayOrder_IX");
        } catch (Exception e) {
            logger.e("ChainGroupId and ChainDepth already attached to table");
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Masks every match of each pattern in the cursor dump before logging, including those in
     * later rows of a multi-row dump.
     */
    private String sanitizedCursorToString(Cursor c) {
        // dumpCursorToString walks every row and then restores the cursor's position, and walking
        // it forces a not-yet-run query to execute.
        String s = DatabaseUtils.dumpCursorToString(c);
        for (Pattern pattern : cursorLogRegex) {
            s = pattern.matcher(s).replaceAll("$1**********$3");
        }
        return s;
    }
}
