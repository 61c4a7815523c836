/*
 * Holds the local and offline request IDs for a request kept in SAF, plus a flag for whether a
 * failure must be reversed. The constructor sets all three fields. The fluent setters can change
 * them afterwards and each returns this, so calls can be chained. The accessors have the same
 * names as the fields they read.
 */
package com.valrefen.network.freeway.saf;

public final class SafStorageData {
    private LocalRequestId localRequestId;
    public LocalRequestId localRequestId() {return localRequestId;}

    private String offlineRequestId;
    public String offlineRequestId() {return offlineRequestId;}

    private boolean requiresReversalOnFailure;
    public boolean requiresReversalOnFailure() {return requiresReversalOnFailure;}

    public SafStorageData localRequestId(LocalRequestId localRequestId) {
        this.localRequestId = localRequestId;
        return this;
    }

    public SafStorageData offlineRequestId(String offlineRequestId) {
        this.offlineRequestId = offlineRequestId;
        return this;
    }

    public SafStorageData requiresReversalOnFailure(boolean requiresReversalOnFailure) {
        this.requiresReversalOnFailure = requiresReversalOnFailure;
        return this;
    }

    public SafStorageData(LocalRequestId localRequestId, String offlineRequestId, boolean reversalOnFailure) {
        this.localRequestId = localRequestId;
        this.offlineRequestId = offlineRequestId;
        this.requiresReversalOnFailure = reversalOnFailure;
    }
}
