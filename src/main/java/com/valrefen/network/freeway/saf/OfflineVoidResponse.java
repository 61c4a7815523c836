/*
 * Result of preparing a void: an error code, the local request id, a PosSyncId, and the id type
 * and id the void refers back to. All fields are final and set once, either by the constructor or
 * by the nested builder, whose build() forwards them.
 */
package com.valrefen.network.freeway.saf;

import com.valrefen.network.freeway.PosSyncId;

public final class OfflineVoidResponse {

    private final SafErrorCode safErrorCode;
    private final LocalRequestId localRequestId;
    private final PosSyncId posSyncId;
    private final RequestIdType prevRequestIdType;
    private final String prevRequestId;

    /**
     * Parameters run in a different order from the fields, with posSyncId last, so a new call site
     * must match this order rather than the field list.
     */
    public OfflineVoidResponse(final SafErrorCode safErrorCode, final LocalRequestId localRequestId,
                               final RequestIdType prevRequestIdType, final String prevRequestId,
                               final PosSyncId posSyncId) {
        this.safErrorCode = safErrorCode;
        this.localRequestId = localRequestId;
        this.prevRequestIdType = prevRequestIdType;
        this.prevRequestId = prevRequestId;
        this.posSyncId = posSyncId;
    }

    public SafErrorCode getSafErrorCode() {
        return safErrorCode;
    }

    public LocalRequestId getLocalRequestId() {
        return localRequestId;
    }

    public PosSyncId getPosSyncId() {
        return posSyncId;
    }

    public RequestIdType getPrevRequestIdType() {
        return prevRequestIdType;
    }

    public String getPrevRequestId() {
        return prevRequestId;
    }

    @Override
    public String toString() {

        // A null prevRequestIdType prints as a blank, while the other null fields print as null.
        return "OfflineVoidResponse{" + "safErrorCode= " + safErrorCode + ", localRequestId= " + localRequestId +
                ", prevRequestIdType= " + (prevRequestIdType != null ? prevRequestIdType.name() : " ") +
                ", prevRequestId= " + prevRequestId + ", posSyncId= " + posSyncId + '}';
    }

    /**
     * Unset fields reach the constructor as null. The three named setters return the builder for
     * chaining, but the two prev setters return void and must be called as separate statements.
     */
    public static final class OfflineVoidResponseBuilder {
        private SafErrorCode safErrorCode;
        private LocalRequestId localRequestId;
        private PosSyncId posSyncId;
        private RequestIdType prevRequestIdType;
        private String prevRequestId;

        public OfflineVoidResponseBuilder safErrorCode(final SafErrorCode safErrorCode) {
            this.safErrorCode = safErrorCode;
            return this;
        }


        public OfflineVoidResponseBuilder localRequestId(final LocalRequestId localRequestId) {
            this.localRequestId = localRequestId;
            return this;
        }

        public OfflineVoidResponseBuilder posSyncId(final PosSyncId posSyncId) {
            this.posSyncId = posSyncId;
            return this;
        }

        public void setPrevRequestIdType(final RequestIdType prevRequestIdType) {
            this.prevRequestIdType = prevRequestIdType;
        }

        public void setPrevRequestId(final String prevRequestId) {
            this.prevRequestId = prevRequestId;
        }

        /**
         * Passes values in constructor order; each call returns a new response from the current
         * builder state.
         */
        public OfflineVoidResponse build() {
            return new OfflineVoidResponse(this.safErrorCode,
                    this.localRequestId, this.prevRequestIdType,
                    this.prevRequestId, this.posSyncId);
        }
    }
}
