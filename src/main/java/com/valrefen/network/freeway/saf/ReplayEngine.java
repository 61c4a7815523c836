package com.valrefen.network.freeway.saf;

import java.math.BigDecimal;
import java.util.List;

/**
 * Replays stored offline requests and reports on the store's state. Most operations take the
 * OfflineConfig that bounds them.
 */
public interface ReplayEngine {
    /**
     * Executes all queued SAF records.
     *
     * @param offlineConfig configuration values
     */
    void playOfflineRequests(final OfflineConfig offlineConfig);

    /**
     * Attempts to process only a specific set of retained offline records.
     *
     * @param offlineConfig configuration values
     * @param safIds System generated IDs identifying SAF records to play offline
     */
    void playOfflineRequests(final OfflineConfig offlineConfig, Iterable<String> safIds);


    /**
     * Fetches a list of replayable offline records.
     *
     * @return a list of SAF Replay Records that need processing
     */
    List<SafRequestRecord> getReplayableRecords(final OfflineConfig offlineConfig);

    /**
     * Fetches a list of request IDs for replayable offline records.
     *
     * @return a list of request IDs that need to be replayed
     */
    List<String> getReplayableRequestIds(final OfflineConfig offlineConfig);

    /**
     * Fetches SAF engine related information pertaining to the current state of the database.
     *
     * @return metadata information pertaining the current state of the SAF engine.
     */
    SafMetadata getSafMetadata();


    /**
     * Returns the status of the SAF record based on its ID.
     *
     * @param safRequestId the SAF request id
     * @return the SAF record for that ID
     * @see SafRequestRecord
     */
    SafRequestRecord getReplayStatusById(final String safRequestId);


    /**
     * Counts are computed against the given config, which is why it is passed in.
     */
    SafRecordCounts getSafRecordCounts(final OfflineConfig offlineConfig);

    /**
     * Performs maintenance tasks on the offline data store.
     */
    public void performMaintenance(final OfflineConfig offlineConfig);

    /**
     * Total held for one group; compare MonetaryValueGroups, which may report null for a group.
     */
    BigDecimal getMonetaryValue(final MonetaryValueGroup group);

    /**
     * All group totals at once; individual entries may be null.
     */
    MonetaryValueGroups getMonetaryValueGroups();

}
