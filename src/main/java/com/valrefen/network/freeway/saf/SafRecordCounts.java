/*
 * Immutable snapshot of SAF record counts per replay status, in the form returned by
 * SafDatabase.getSafRecordCounts. The constructor is private, so instances come only from Builder,
 * which copies its four counts into final fields when build is called.
 */
package com.valrefen.network.freeway.saf;

/**
 * Model used to hold counts of the various replay statuses for SAF records
 */
public class SafRecordCounts {
    private final int pendingReplay;
    public int getPendingReplay() { return pendingReplay; }

    private final int replayComplete;
    public int getReplayComplete() { return replayComplete; }

    private final int replayIncomplete;
    public int getReplayIncomplete() { return replayIncomplete; }

    private final int replayOffline;
    public int getReplayOffline() { return replayOffline; }

    private SafRecordCounts(Builder builder) {
        this.pendingReplay = builder.pendingReplay;
        this.replayComplete = builder.replayComplete;
        this.replayIncomplete = builder.replayIncomplete;
        this.replayOffline = builder.replayOffline;
    }

    /**
     * Any count that is never set stays 0, so a bare builder yields all-zero counts. Each setter
     * returns the builder for chaining, and each build makes a new object, so the builder can be
     * reused.
     */
    public static class Builder {
        private int pendingReplay;
        private int replayComplete;
        private int replayIncomplete;
        private int replayOffline;
        public Builder pendingReplay(int pendingReplay) { this.pendingReplay = pendingReplay; return this; }
        public Builder replayComplete(int replayComplete) { this.replayComplete = replayComplete; return this; }
        public Builder replayIncomplete(int replayIncomplete) { this.replayIncomplete = replayIncomplete; return this; }
        public Builder replayOffline(int replayOffline) { this.replayOffline = replayOffline; return this; }
        public SafRecordCounts build() {
            return new SafRecordCounts(this);
        }
    }
}
