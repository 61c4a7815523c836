/*
 * Adds write access to the four SaF timestamps on top of the read-only SafMetadata; in the shown
 * implementation, each update returns the rows changed, or -1 on failure.
 */
package com.valrefen.network.saf.safdatabase;

import com.valrefen.network.freeway.saf.SafMetadata;

/**
 * Writable SaF timestamps. Read-only access goes through {@link com.valrefen.network.freeway.saf.SafMetadata}.
 */
interface SafMetadataInternal extends SafMetadata {
     int updateLastSafMaintenanceTimestamp(long timestampInMillis);

     int updateLastSafReplayTimestamp(long timestampInMillis);

     int updateLastSuccessfulOnlineRequestTimestamp(long timestampInMillis);

     int updateSafReplayShortCircuitRetryAfterTimestamp(long timestampInMillis);
}
