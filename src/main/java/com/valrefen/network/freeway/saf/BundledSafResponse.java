/*
 * Carries one result of looking up a request in the store-and-forward data: an error code, the
 * resolved request id, a lock handle, the stored record, and the id type and id it was mapped
 * from. Instances come either from the seven-argument constructor or from the nested Builder,
 * whose build() passes its fields in constructor order. Every field is final except the
 * messageInSaf flag, which starts false and changes only through its setter.
 */
package com.valrefen.network.freeway.saf;

public final class BundledSafResponse {

    private final long id;
    private final SafErrorCode safErrorCode;
    private final String realRequestId;
    private final LockHandle lockHandle;
    private final SafRequestRecord safRequestRecord;
    private final RequestIdType prevRequestIdType;
    private final String prevRequestId;
    /**
     * The one mutable field. It is not part of the constructor or the Builder, so it reads false
     * until setMessageInSaf is called on the built object.
     */
    private boolean messageInSaf;

    public BundledSafResponse(long id, SafErrorCode safErrorCode, String realRequestId, LockHandle lockHandle,
                              SafRequestRecord safRequestRecord, RequestIdType prevRequestIdType, String prevRequestId) {
        this.id = id;
        this.safErrorCode = safErrorCode;
        this.realRequestId = realRequestId;
        this.lockHandle = lockHandle;
        this.safRequestRecord = safRequestRecord;
        this.prevRequestIdType = prevRequestIdType;
        this.prevRequestId = prevRequestId;
    }

    public SafErrorCode getSafErrorCode() {
        return safErrorCode;
    }

    public String getRealRequestId() {
        return realRequestId;
    }

    public LockHandle getLockHandle() {
        return lockHandle;
    }

    public SafRequestRecord getSafRequestRecord() {
        return safRequestRecord;
    }

    public long getId() {
        return id;
    }

    public RequestIdType getPrevRequestIdType() {
        return prevRequestIdType;
    }

    public String getPrevRequestId() {
        return prevRequestId;
    }

    public boolean isMessageInSaf() {
        return messageInSaf;
    }

    public void setMessageInSaf(boolean messageInSaf) {
        this.messageInSaf = messageInSaf;
    }

    /**
     * Chainable builder; any field never set reaches the constructor as null, and id as 0. Two
     * setters keep the set prefix yet still return the builder, so they chain like the rest.
     */
    public static final class Builder {
        private long id;
        private SafErrorCode safErrorCode;
        private String realRequestId;
        private LockHandle lockHandle;
        private SafRequestRecord safRequestRecord;
        private RequestIdType prevRequestIdType;
        private String prevRequestId;

        public Builder safErrorCode(SafErrorCode safErrorCode) {
            this.safErrorCode = safErrorCode;
            return this;
        }

        public Builder realRequestId(String realRequestId) {
            this.realRequestId = realRequestId;
            return this;
        }

        public Builder lockHandle(LockHandle lockHandle) {
            this.lockHandle = lockHandle;
            return this;
        }

        public Builder safRequestRecord(SafRequestRecord safRequestRecord) {
            this.safRequestRecord = safRequestRecord;
            return this;
        }

        public Builder id(long id) {
            this.id = id;
            return this;
        }

        public Builder setPrevRequestIdType(RequestIdType prevRequestIdType) {
            this.prevRequestIdType = prevRequestIdType;
            return this;
        }

        public Builder setPrevRequestId(String prevRequestId) {
            this.prevRequestId = prevRequestId;
            return this;
        }

        /**
         * Each call creates a new instance from the current builder values, so one builder can
         * produce several responses.
         */
        public BundledSafResponse build() {
            return new BundledSafResponse(id, safErrorCode, realRequestId, lockHandle, safRequestRecord
                    , prevRequestIdType, prevRequestId);
        }

    }
}
