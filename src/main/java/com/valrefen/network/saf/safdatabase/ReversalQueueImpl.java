/*
 * Keeps at most one pending reversal in a SQLite table, keeps four SaF timestamps in a second
 * table, and reports free storage. addReversalToQueue strips the request data and saves it as a
 * SOAP blob under a fixed row id. attemptPendingReversal later rebuilds that bundle and sends it
 * through InternalApi. On success it deletes the row; on failure it counts an attempt, leaves the
 * row for a later try, or hands it to StoreAndForward. Timestamp reads go through a static cache
 * that is filled lazily from the DB, and a static lock serializes queue and timestamp work across
 * all instances.
 */
package com.valrefen.network.saf.safdatabase;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.StatFs;

import com.valrefen.logger.LogShim;
import com.valrefen.logger.Logger;
import com.valrefen.network.freeway.BadGatewayException;
import com.valrefen.network.freeway.PosSyncId;
import com.valrefen.network.freeway.RequestBundle;
import com.valrefen.network.freeway.SoapSerializer;
import com.valrefen.network.freeway.TransactionRequest;
import com.valrefen.network.freeway.interfaces.InternalApi;
import com.valrefen.network.freeway.saf.ReversalQueue;
import com.valrefen.network.freeway.saf.StoreAndForward;

import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

// Holds a failed reversal until it is executed or moved to SaF
class ReversalQueueImpl extends SQLiteOpenHelper implements ReversalQueue, SafMetadataInternal {

    /**
     * Seeded into every timestamp row when the table is created, and returned when a timestamp
     * cannot be read from the DB.
     */
    static final long MISSING_TIMESTAMP_VALUE = -1;

    // Marks a cached timestamp that has not been read from the DB yet.
    private static final long TIMESTAMP_NOT_LOADED_VALUE = Long.MIN_VALUE;

    private static final String DB_NAME = "REVERSAL_QUEUE_DATABASE.db";
    /**
     * Raising this runs onUpgrade on existing databases, whose steps are keyed to old versions
     * below 2 and below 3.
     */
    private static final int DB_VERSION = 3;

    private static final String REVERSAL_QUEUE_TABLE_NAME = "reversalQueue";
    private static final String COLUMN_ROW_ID = "id";
    private static final String COLUMN_URL = "url";
    private static final String COLUMN_POS_SYNC_ID = "posSyncId";
    private static final String COLUMN_POS_SYNC_ATTEMPT_NUM = "posSyncAttemptNum";
    private static final String COLUMN_REQUEST_DATA = "requestData";
    private static final String COLUMN_REQUEST_DATA_FORMAT = "requestDataFormat";

    /**
     * The attempt count defaults to 1 when no value is given. The data format column holds 0, the
     * SOAP encoding written by addReversalToQueue.
     */
    private static final String REVERSAL_DB_CREATE = "CREATE TABLE " + REVERSAL_QUEUE_TABLE_NAME + " (" +
            COLUMN_ROW_ID + " INTEGER PRIMARY KEY NOT NULL," +
            COLUMN_URL + " TEXT NOT NULL," +
            COLUMN_POS_SYNC_ID + " TEXT NOT NULL," +
            COLUMN_POS_SYNC_ATTEMPT_NUM + " INTEGER NOT NULL DEFAULT 1," +
            COLUMN_REQUEST_DATA_FORMAT + " INTEGER NOT NULL," +
            COLUMN_REQUEST_DATA + " BLOB NOT NULL" + ");";

    private static final String COLUMN_TIMESTAMP_NAME = "timestampName";
    private static final String COLUMN_TIMESTAMP = "timestamp";
    private static final String TIMESTAMP_TABLE_NAME = "timestampTable";

    private static final String TIMESTAMP_DB_CREATE = "CREATE TABLE " + TIMESTAMP_TABLE_NAME + " (" +
            COLUMN_ROW_ID + " INTEGER PRIMARY KEY NOT NULL," +
            COLUMN_TIMESTAMP_NAME + " TEXT," +
            COLUMN_TIMESTAMP + " INTEGER" + ");";
    /**
     * Used only to seed one row per timestamp id; later writes are updates by id.
     */
    private static final String SEED_DB_INSERT = "INSERT INTO " + TIMESTAMP_TABLE_NAME +
            " (" + COLUMN_ROW_ID + ", " + COLUMN_TIMESTAMP_NAME + ", " + COLUMN_TIMESTAMP + ")" +
            " values (?, ?, ?)";

    // Only one row is kept in the reversal queue, always under this ID
    private static final int SINGLE_RECORD_ID = 1;

    /**
     * Row ids of the timestamp table. The cache index is id - 1, so the ids must stay 1 to
     * NUMBER_OF_TIMESTAMPS with no gaps.
     */
    private static final int LAST_SUCCESSFUL_ONLINE_REQ_TIMESTAMP_ID = 1;
    private static final int LAST_SAF_REPLAY_TIMESTAMP_ID = 2;
    private static final int LAST_SAF_MAINTENANCE_TIMESTAMP_ID = 3;
    private static final int SAF_REPLAY_SHORT_CIRCUIT_RETRY_AFTER_TIMESTAMP_ID = 4;
    private static final int NUMBER_OF_TIMESTAMPS = 4;
    /**
     * Static, so every instance and the static timestamp cache are guarded by the same monitor.
     */
    private static final Object lock = new Object();

    /**
     * Shared by all instances; a slot holds TIMESTAMP_NOT_LOADED_VALUE until its value is read or
     * written.
     */
    private static final long[] CACHED_TIMESTAMPS = new long[NUMBER_OF_TIMESTAMPS];

    static {
        resetTimestampCache(); // Marks every timestamp as not loaded
    }

    /**
     * The SoapSerializer used for storing and retrieving request data in the DB
     */
    private final SoapSerializer serializer;
    /**
     * Receives reversals that exceed the retry count or that the server rejects with
     * BadGatewayException.
     */
    private final StoreAndForward storeAndForward;

    /**
     * The app files directory, whose file system getAvailableStorageMegabytes measures.
     */
    private final String storagePath;
    /**
     * Number of failed attempts tolerated before the reversal moves to SaF; see updateFailedBundle
     * for the comparison.
     */
    private int retryCount;
    private Logger logger = new LogShim(null);

    // last time checked
    long cachedTimestampStorage;
    // last checked value
    private long cachedMegabytesAvailable;

    /**
     * 3,600,000 ms; free storage is measured again at most once per this interval.
     */
    private static final int ONE_HOUR_IN_MILLIS = 1000 * 60 * 60;

    /**
     * Holds the request bundle built from the request data stored in the DB
     */
    private static class DbReversalRecord {
        final RequestBundle requestBundle;
        final int id;

        DbReversalRecord(int id, RequestBundle requestBundle) {
            this.requestBundle = requestBundle;
            this.id = id;
        }
    }

    /**
     * Clears only the in-memory values; the next read for each id goes to the DB again.
     */
    static void resetTimestampCache() {
        Arrays.fill(CACHED_TIMESTAMPS, TIMESTAMP_NOT_LOADED_VALUE);
    }

    /**
     * The database is not opened here. SQLiteOpenHelper opens it on the first getReadableDatabase
     * or getWritableDatabase call, running onCreate or onUpgrade as needed.
     */
    public ReversalQueueImpl(final Context context, final StoreAndForward storeAndForward, int retryCount) {
        super(context, DB_NAME, null, DB_VERSION);
        this.storeAndForward = storeAndForward;
        this.serializer = SoapSerializer.getInstance();
        this.retryCount = retryCount;
        this.storagePath = context.getFilesDir().getPath();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Builds the full current schema directly, so a fresh install needs no upgrade steps.
        db.execSQL(REVERSAL_DB_CREATE);
        createTimestampTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        logger.w("Upgrade SaF helper db from version " + oldVersion + " to " + newVersion);
        // createTimestampTable already inserts the fourth row, so the version-3 step must not also
        // run for databases older than 2; hence else-if.
        if (oldVersion < 2) {
            createTimestampTable(db);
        } else if (oldVersion < 3) {
            addShortCircuitToTable(db);
        }
    }

    /**
     * Seeds rows 1 to 3 with MISSING_TIMESTAMP_VALUE, then row 4 through addShortCircuitToTable,
     * so every id the cache uses has a row that later updates can hit.
     */
    private void createTimestampTable(SQLiteDatabase db) {
        db.execSQL(TIMESTAMP_DB_CREATE);

        SQLiteStatement insertRetryTimestamp = db.compileStatement(SEED_DB_INSERT);
        insertRetryTimestamp.bindLong(1, LAST_SUCCESSFUL_ONLINE_REQ_TIMESTAMP_ID);
        insertRetryTimestamp.bindString(2, "LastSuccessfulOnlineRequest");
        insertRetryTimestamp.bindLong(3, MISSING_TIMESTAMP_VALUE);
        insertRetryTimestamp.executeInsert();

        insertRetryTimestamp = db.compileStatement(SEED_DB_INSERT);
        insertRetryTimestamp.bindLong(1, LAST_SAF_REPLAY_TIMESTAMP_ID);
        insertRetryTimestamp.bindString(2, "LastSafReplay");
        insertRetryTimestamp.bindLong(3, MISSING_TIMESTAMP_VALUE);
        insertRetryTimestamp.executeInsert();

        insertRetryTimestamp = db.compileStatement(SEED_DB_INSERT);
        insertRetryTimestamp.bindLong(1, LAST_SAF_MAINTENANCE_TIMESTAMP_ID);
        insertRetryTimestamp.bindString(2, "LastSafMaintenance");
        insertRetryTimestamp.bindLong(3, MISSING_TIMESTAMP_VALUE);
        insertRetryTimestamp.executeInsert();

        addShortCircuitToTable(db);
    }

    /**
     * Shared by table creation and by the upgrade from version 2, where rows 1 to 3 already exist.
     */
    private void addShortCircuitToTable(SQLiteDatabase db) {
        SQLiteStatement insertRetryTimestamp = db.compileStatement(SEED_DB_INSERT);
        insertRetryTimestamp.bindLong(1, SAF_REPLAY_SHORT_CIRCUIT_RETRY_AFTER_TIMESTAMP_ID);
        insertRetryTimestamp.bindString(2, "SafReplayShortCircuitRetryAfterTimestamp");
        insertRetryTimestamp.bindLong(3, MISSING_TIMESTAMP_VALUE);
        insertRetryTimestamp.executeInsert();
    }

    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    int getPendingReversalCount() {
        synchronized (lock) {
            SQLiteDatabase db = getReadableDatabase();
            try (Cursor c = db.rawQuery("SELECT count(*) FROM " + REVERSAL_QUEUE_TABLE_NAME, null)) {
                // count(*) yields one row; the 0 fallback only covers a cursor with no rows.
                return c.moveToFirst() ? c.getInt(0) : 0;
            }
        }
    }

    /**
     * Rebuilds the stored bundle without sending it. A row that fails to rebuild is deleted, and
     * null is returned.
     */
    RequestBundle getPendingRequestBundle() {
        synchronized (lock) {
            SQLiteDatabase db = getReadableDatabase();
            DbReversalRecord pendingReversal = getRecordById(db, SINGLE_RECORD_ID);
            return pendingReversal != null ? pendingReversal.requestBundle : null;
        }
    }

    @Override
    public boolean attemptPendingReversal(InternalApi api) {
        // Returns true when the queue no longer blocks the caller: empty, sent, deleted as
        // malformed, or moved to SaF. Returns false when the reversal stays queued for another
        // try.
        synchronized (lock) {
            SQLiteDatabase db = getWritableDatabase();
            DbReversalRecord pendingReversal = getRecordById(db, SINGLE_RECORD_ID);

            if (pendingReversal == null) {
                return true; // nothing in DB essentially, move on.
            }

            RequestBundle rb = pendingReversal.requestBundle;
            // updateFailedBundle compares this incremented count with retryCount and writes it
            // back. After a successful send the count is not persisted, because the row is
            // deleted.
            rb.incrementPosSyncAttemptNum();

            try {
                api.makeReversalRequest(rb);
            } catch (IllegalArgumentException e) {
                logger.w("Incorrectly formatted reversal with id: " + rb.getPosSyncId() + ". Deleting from queue.");
                deleteById(db, pendingReversal.id);
                return true;
            } catch (BadGatewayException e) {
                // The row is deleted only if the SaF store succeeds; see moveToSaf.
                logger.i("Server has indicated that the reversal request is likely poisoned. Data: " + e.getMessage());
                // Move to full SaF
                moveToSaf(db, rb, pendingReversal.id);
                return true;
            } catch (UnknownHostException e) {
                // An unresolvable known host is treated as no connectivity. It returns false
                // without saving the incremented count, so these failures use up no retries, while
                // unresolvable other hosts count as normal failures.
                if (isKnownUrl(rb.getUrl())) {
                    logger.i("Could not resolve known host URL, assuming no internet!");
                    return false;
                }
                return updateFailedBundle(db, rb, e);
            } catch (Exception e) {
                return updateFailedBundle(db, rb, e);
            }
            // Reached only when makeReversalRequest returned without throwing.
            deleteById(db, pendingReversal.id);
            return true;
        }
    }

    /**
     * The switch compares the whole host string exactly and case-sensitively, so subdomains or
     * other letter case do not match.
     */
    boolean isKnownUrl(URL url) {
        String host = url.getHost();
        switch (host) {
            // add further hosts here
            case "cs.payments.example":
            case "cs.uat.payments.example":
                return true;
            default:
                return false;

        }
    }

    @Override
    public void addReversalToQueue(RequestBundle reversal) throws Exception {
        synchronized (lock) {
            // Rejects non-reversals before the DB is touched.
            if (!reversal.isReversal()) {
                throw new IllegalArgumentException("Can only store reversals in reversal queue!");
            }
            // strip out the sensitive data.
            RequestBundle safeReversal = SafUtil.stripDataFromReversalsBeforeStorage(reversal);
            SQLiteDatabase db = getWritableDatabase();
            SQLiteStatement s = db.compileStatement("INSERT INTO " + REVERSAL_QUEUE_TABLE_NAME +
                    String.format(" (%s, %s, %s, %s, %s, %s) values (?, ?, ?, ?, ?, ?)",
                            COLUMN_ROW_ID,
                            COLUMN_URL,
                            COLUMN_POS_SYNC_ID,
                            COLUMN_POS_SYNC_ATTEMPT_NUM,
                            COLUMN_REQUEST_DATA_FORMAT,
                            COLUMN_REQUEST_DATA
                            ));
            // A fixed id on a primary key column means the table holds one reversal at a time.
            s.bindLong(1, SINGLE_RECORD_ID);
            s.bindString(2, safeReversal.getUrl().toString());
            // Stored unmasked so that getRecordById can rebuild the same PosSyncId from the text.
            s.bindString(3, safeReversal.getPosSyncId().toUnmaskedString());
            s.bindLong(4, safeReversal.getPosSyncAttemptNum());
            s.bindLong(5, 0); // request data format
            // Only the stripped request is serialized, stored as UTF-8 SOAP text.
            s.bindBlob(6, serializer.serializeSoap(safeReversal.getRequest()).getBytes(StandardCharsets.UTF_8));
            if (s.executeInsert() == -1){
                throw new IllegalStateException("Unable to add reversal to the queue!");
            }
        }
    }

    @Override
    public void clearQueue() {
        synchronized (lock) {
            SQLiteDatabase db = getWritableDatabase();
            deleteById(db, SINGLE_RECORD_ID);
        }
    }

    @Override
    public void setRetryCount(int retryCount) {
        // Kept only in memory and applied at the next failure check; it is not stored in the DB.
        this.retryCount = retryCount;
    }

    @Override
    public int getRetryCount() {
        return this.retryCount;
    }

    /**
     * Makes sure the attempted retry counter is updated in memory and in the DB, if it goes above the configured retry
     * count, then move the reversal request to the SaF queue and return true so we can begin checking that queue.
     */
    private boolean updateFailedBundle(SQLiteDatabase db, RequestBundle rb, Exception e) {
        logger.i("Failed pending reversal: " + e.getMessage());

        // Example with retryCount 3 and a stored count of 1: failures raise and store the count as
        // 2, 3 and 4. The fourth failure raises it to 5, and 5 - 1 = 4 > 3, so the reversal moves
        // to SaF and true is returned.
        if ((rb.getPosSyncAttemptNum() - 1) > retryCount) {
            logger.w("Failed reversal more than retry count: " + retryCount + ".");
            moveToSaf(db, rb, SINGLE_RECORD_ID);
            return true;
        }
        // Persists the incremented count so it survives restarts; a row count other than 1 is only
        // logged.
        int rowsAffected = updateFailedBundleQuery(db, rb, SINGLE_RECORD_ID);
        if (rowsAffected != 1) {
            logger.w("Failed to update count after failed reversal: " + rowsAffected);
        }
        // false tells the caller that the reversal is still queued.
        return false;
    }

    private int updateFailedBundleQuery(SQLiteDatabase db, RequestBundle rb, int id) {
        SQLiteStatement s = db.compileStatement("UPDATE " + REVERSAL_QUEUE_TABLE_NAME +
                " SET posSyncAttemptNum = ? WHERE id=?");
        s.bindLong(1, rb.getPosSyncAttemptNum());
        s.bindLong(2, id);
        return s.executeUpdateDelete();
    }

    private int deleteById(SQLiteDatabase db, int id) {
        SQLiteStatement s = db.compileStatement("DELETE FROM " + REVERSAL_QUEUE_TABLE_NAME +
                " WHERE id=?");
        s.bindLong(1, id);
        return s.executeUpdateDelete();
    }

    /**
     * deleteById runs only after storeReversalForExecution returns. If that call throws, the row
     * stays in the queue and false is returned.
     */
    private boolean moveToSaf(SQLiteDatabase db, RequestBundle rb, int id) {
        try {
            logger.i("Moving reversal to SaF for later execution. PosSyncID: " + rb.getPosSyncId());
            // we will delete it from the queue IF we were able to move it successfully
            storeAndForward.storeReversalForExecution(rb);
            deleteById(db, id);
            return true;
        } catch (Exception e) {
            logger.e("Failed to move reversal from queue to SaF!");
            return false;
        }
    }

    RequestBundle getBundleForTesting() {
        SQLiteDatabase db = getWritableDatabase();
        DbReversalRecord r = getRecordById(db, SINGLE_RECORD_ID);

        return r.requestBundle;
    }

    // We will start with the first data format, which is the SOAP serializer format.
    private DbReversalRecord getRecordById(SQLiteDatabase db, int id) {

        // Reads the first row of the table and returns it tagged with the given id; with one row
        // per table, that row is the queued reversal.
        try (Cursor cursor = db.rawQuery("SELECT * from " + REVERSAL_QUEUE_TABLE_NAME, null)){
            while (cursor.moveToNext()) {
                String bundleUrlString = cursor.getString(cursor.getColumnIndex(COLUMN_URL));
                String posSyncId = cursor.getString(cursor.getColumnIndex(COLUMN_POS_SYNC_ID));
                int posSyncAttemptNum = cursor.getInt(cursor.getColumnIndex(COLUMN_POS_SYNC_ATTEMPT_NUM));
                byte[] requestData = cursor.getBlob(cursor.getColumnIndex(COLUMN_REQUEST_DATA));
                logger.d("attemptingPendingReversal() for PosSyncID: " + posSyncId + " AttemptNum: " + posSyncAttemptNum);

                TransactionRequest request;
                try{
                    request =
                            serializer.deserializeSoap(TransactionRequest.class, new String(requestData));
                } catch (Exception e) {
                    logger.w("Unable to deserialize reversal data. " +
                            "Attempting to reverse with empty transactionRequest.");
                    // Undecodable data still yields a bundle, with an empty TransactionRequest, so
                    // the reversal is attempted rather than dropped.
                    request = new TransactionRequest();
                }

                RequestBundle rb;
                try {
                    // A bad URL or sync id cannot be retried, so the row is deleted and null is
                    // returned, as if the queue were empty.
                    rb = new RequestBundle(new URL(bundleUrlString),
                            request, new PosSyncId(posSyncId), posSyncAttemptNum, true);
                } catch (Exception e) {
                    logger.e("Failed to create reversal request bundle! Deleting it and continuing.", e);
                    deleteById(db, id);
                    return null;
                }

                return new DbReversalRecord(id, rb);
            }
        }
        // No rows in the table.
        return null;
    }

    // All timestamp updates are expected to return > 0 if no error occurs, so negative numbers indicate update failures
    private int updateTimestampQuery(final int idColumn, final long timestamp) {
        // Returns the number of rows changed (1 for a seeded row), or -1 when the write throws.
        // The cache takes the new value once the statement runs, even if no row matched.
        synchronized (lock) {
            try {
                SQLiteDatabase db = getWritableDatabase();
                SQLiteStatement s = db.compileStatement("UPDATE " + TIMESTAMP_TABLE_NAME +
                        " SET timestamp=? WHERE id=?");
                s.bindLong(1, timestamp);
                s.bindLong(2, idColumn);
                int rowsAffected = s.executeUpdateDelete();
                CACHED_TIMESTAMPS[idColumn - 1] = timestamp;
                return rowsAffected;
            } catch (Exception e) {
                logger.e("Failed timestamp update at index: " + idColumn, e);
                return -1;
            }
        }
    }

    private long getTimestampQuery(final int idColumn) {
        synchronized (lock) {
            // The cache index is id - 1; for example, id 4 uses slot 3.
            long storedTimestamp = CACHED_TIMESTAMPS[idColumn - 1];
            // Only the first read of each id goes to the DB; later reads come from the cache until
            // resetTimestampCache runs.
            if (storedTimestamp == TIMESTAMP_NOT_LOADED_VALUE) {
                try {
                    SQLiteDatabase db = getReadableDatabase();
                    SQLiteStatement s = db.compileStatement("SELECT timestamp FROM " + TIMESTAMP_TABLE_NAME +
                            " WHERE id=?");
                    s.bindLong(1, idColumn);
                    storedTimestamp = s.simpleQueryForLong();
                } catch (Exception e) {
                    logger.e("No value for timestamp at index: " + idColumn, e);
                    // A failed read is cached as missing too, so it is not retried until the cache
                    // is reset.
                    storedTimestamp = MISSING_TIMESTAMP_VALUE;
                }
                CACHED_TIMESTAMPS[idColumn - 1] = storedTimestamp;
            }
            return storedTimestamp;
        }
    }

    @Override
    public int updateLastSuccessfulOnlineRequestTimestamp(long timestamp) {
        return updateTimestampQuery(LAST_SUCCESSFUL_ONLINE_REQ_TIMESTAMP_ID, timestamp);
    }

    @Override
    public int updateLastSafReplayTimestamp(long timestamp) {
        return updateTimestampQuery(LAST_SAF_REPLAY_TIMESTAMP_ID, timestamp);
    }

    @Override
    public int updateLastSafMaintenanceTimestamp(long timestamp) {
        return updateTimestampQuery(LAST_SAF_MAINTENANCE_TIMESTAMP_ID, timestamp);
    }

    @Override
    public int updateSafReplayShortCircuitRetryAfterTimestamp(long timestamp) {
        return updateTimestampQuery(SAF_REPLAY_SHORT_CIRCUIT_RETRY_AFTER_TIMESTAMP_ID, timestamp);
    }

    @Override
    public long getLastSafReplayShortCircuitTimestamp() {
        return getTimestampQuery(SAF_REPLAY_SHORT_CIRCUIT_RETRY_AFTER_TIMESTAMP_ID);
    }

    @Override
    public long getLastSuccessfulOnlineRequestTimestamp() {
        return getTimestampQuery(LAST_SUCCESSFUL_ONLINE_REQ_TIMESTAMP_ID);
    }

    @Override
    public long getLastSafReplayTimestamp() {
        return getTimestampQuery(LAST_SAF_REPLAY_TIMESTAMP_ID);
    }

    @Override
    public long getLastSafMaintenanceTimestamp() {
        return getTimestampQuery(LAST_SAF_MAINTENANCE_TIMESTAMP_ID);
    }

    @Override
    public long getAvailableStorageMegabytes() {
        if (shouldCheckStorage()) {
            StatFs stats = new StatFs(storagePath);
            // Example: 4096-byte blocks times 262,144 free blocks is 1 GiB, and dividing twice by
            // 1024 gives 1024 MB; integer division rounds down.
            cachedMegabytesAvailable = (stats.getBlockSizeLong() * stats.getAvailableBlocksLong()) / 1024 / 1024;
            // Records when this value was measured, for shouldCheckStorage.
            cachedTimestampStorage = System.currentTimeMillis();
        }

        return cachedMegabytesAvailable;
    }

    boolean shouldCheckStorage() {
        // True when the stored time is MIN_VALUE or more than an hour old; a measurement at t = 0
        // is reused until t passes 3,600,000. The field's initial 0 also triggers a measurement,
        // since now minus an hour is above 0.
        return cachedTimestampStorage == Long.MIN_VALUE
                || (System.currentTimeMillis() - ONE_HOUR_IN_MILLIS) > cachedTimestampStorage;
    }

    /**
     * Stores raw values in the reversal queue without any validation, for tests.
     */
    void storeJunkReversalForTesting(String bundleUrlString, String posSyncId, int posSyncRetries, String dataString) {
        // Writes the same columns as addReversalToQueue but skips the reversal check, the
        // stripping and the lock, so tests can plant rows that fail to rebuild.
        SQLiteDatabase db = getWritableDatabase();
        SQLiteStatement s = db.compileStatement("INSERT INTO " + REVERSAL_QUEUE_TABLE_NAME +
                String.format(" (%s, %s, %s, %s, %s, %s) values (?, ?, ?, ?, ?, ?)",
                        COLUMN_ROW_ID,
                        COLUMN_URL,
                        COLUMN_POS_SYNC_ID,
                        COLUMN_POS_SYNC_ATTEMPT_NUM,
                        COLUMN_REQUEST_DATA_FORMAT,
                        COLUMN_REQUEST_DATA
                ));
        s.bindLong(1, SINGLE_RECORD_ID);
        s.bindString(2, bundleUrlString);
        s.bindString(3, posSyncId);
        s.bindLong(4, posSyncRetries);
        s.bindLong(5, 0); // request data format
        s.bindBlob(6, dataString.getBytes(StandardCharsets.UTF_8));
        s.executeInsert();
    }
}
