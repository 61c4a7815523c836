package com.valrefen.network.freeway.saf;

/**
 * Interface for a ledger of SAF metadata that can be stored and retrieved for the purposes of
 * managing SAF.
 */

public interface SafMetadata {
    /**
     * Get the timestamp, in milliseconds, for the last time a replay operation (with any records
     * processed at all) was run.
     *
     * @return the timestamp in milliseconds since epoch (01-01-1970 00:00:00 GMT)
     */
    long getLastSafReplayTimestamp();

    /**
     * Get the timestamp, in milliseconds, for the last time Freeway short-circuited a SAF replay
     * operation (i.e. decided not to run a replay operation due to available records or eligibility
     * to replay).
     *
     * @return the timestamp in milliseconds since epoch (01-01-1970 00:00:00 GMT)
     */
    long getLastSafReplayShortCircuitTimestamp();

    /**
     * Get the timestamp, in milliseconds, for the last successful online request, which is used to
     * determine whether SAF should potentially be put online.
     *
     * @return the timestamp in milliseconds since epoch (01-01-1970 00:00:00 GMT)
     */
    long getLastSuccessfulOnlineRequestTimestamp();

    /**
     * Get the timestamp, in milliseconds, for the last SAF database performMaintenance call.
     *
     * @return the timestamp in milliseconds since epoch (01-01-1970 00:00:00 GMT)
     */
    long getLastSafMaintenanceTimestamp();

    /**
     * Get the currently available storage capacity, in megabytes, for the SAF datastore.
     *
     * @return the number of megabytes available for storage
     */
    long getAvailableStorageMegabytes();
}
