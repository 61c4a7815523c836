/*
 * In-memory form of one stored SAF request row, returned by SafDatabase.getRecord,
 * getRecordBySafRequestId, getReplayStatusById and getUpdatedRecords. The class has getters but no
 * setters. To change a value, callers call toBuilder, set fields and build a new record. The byte
 * arrays are passed by reference through Builder, build and the getters, so changing a returned
 * array changes the data the record holds.
 */
package com.valrefen.network.freeway.saf;

import java.math.BigDecimal;

/**
 * Java representation of a SAF request record stored in the database.
 */

public class SafRequestRecord {
    /**
     * Storage row ID. SafDatabase.getRecord, getRequestId, lockRecord, unlockRecord and
     * acknowledgeRecord use this value as their key.
     */
    private long id;
    /**
     * SAF request ID. SafDatabase.getRecordBySafRequestId and getReplayStatusById find records by
     * this kind of ID, and getRealRequestIdFromSafRequestId maps it to realRequestId.
     */
    private String safRequestid;
    /**
     * Defaults to SAFRT_FREEWAY here and in Builder, so a record built without calling
     * requestType() still holds that value instead of null.
     */
    private RequestType requestType = RequestType.SAFRT_FREEWAY;
    /**
     * Whether the request may be voided. As documented on createRecord, a missing value leads to
     * manual intervention when a reversal decides whether to create a void.
     */
    private NoVoidCode noVoidCode;
    private String url;
    /**
     * External ID from the source system, used to sync with the SAF record; it may be null.
     */
    private String posSyncId;
    /**
     * Separates multiple attempts for a single void or no-response case that share one posSyncId.
     */
    private int posSyncAttemptNum;
    /**
     * A format value from Constants.DataFormat that describes how requestData is serialized.
     */
    private int requestDataFormat;
    /**
     * Serialized request bytes, which may be null; toString prints null as an empty string.
     */
    private byte[] requestData;
    /**
     * Codes 1 to 4 from SafCompletionStatus; null if the builder never set it.
     */
    private SafCompletionStatus completionStatus;
    private SafLockStatus lockStatus;
    /**
     * SafDatabase.getRecordsToReplay picks only records whose status is SAFRS_NO_RESPONSE (code 1)
     * and that are not rejected.
     */
    private SafResponseStatus responseStatus;
    /**
     * Tells whether parentRequestId holds a real or a SAF ID. With SAFRIT_NONE, storage cannot
     * link this record to the parent's real or SAF request ID.
     */
    private RequestIdType parentRequestIdType;
    /**
     * ID of the parent request for a parent/child pair such as a void of a refund; it is read
     * according to parentRequestIdType.
     */
    private String parentRequestId;
    private int rejectCount;
    private int poisonCount;
    /**
     * Earliest time a replay should be retried, taken from SafReplayResultData.retryAfter when a
     * record is unlocked or created.
     */
    private SqlUtcDateString retryAfter;
    private int eventCounter;
    private SqlUtcDateString ackDate;
    private SqlUtcDateString createDate;
    private SqlUtcDateString updateDate;
    private SqlUtcDateString replayDate;
    private int responseDataFormat;
    private byte[] responseData;
    /**
     * Real request ID, once the online side has assigned one; until then it may be null or empty.
     */
    private String realRequestId;
    /**
     * Marks an entry stored for automatic reversal, matching the isReversal flag passed to
     * createRecord.
     */
    private boolean isReversal;
    /**
     * Amount tied to this request, if any. Its kind is given by monetaryValueGroup, and
     * SafDatabase.getMonetaryValue totals amounts by group.
     */
    private BigDecimal monetaryValue;
    private MonetaryValueGroup monetaryValueGroup;
    /**
     * Records that share a non-zero chain group are replayed in chain order: getRecordsToReplay
     * locks the oldest eligible record in the chain before any newer one.
     */
    private int chainGroupId;
    private int chainDepth;

    public long getId() {
        return id;
    }
    public String getSafRequestid() {
        return safRequestid;
    }
    public RequestType getRequestType() {
        return requestType;
    }
    public String getUrl() {
        return url;
    }
    public String getPosSyncId() {
        return posSyncId;
    }
    public int getPosSyncAttemptNum() {
        return posSyncAttemptNum;
    }
    public NoVoidCode getNoVoidCode() {
        return noVoidCode;
    }
    public int getRequestDataFormat() {
        return requestDataFormat;
    }
    public byte[] getRequestData() {
        return requestData;
    }
    public SafCompletionStatus getCompletionStatus() {
        return completionStatus;
    }
    public SafLockStatus getLockStatus() {
        return lockStatus;
    }
    public SafResponseStatus getResponseStatus() {
        return responseStatus;
    }
    public RequestIdType getParentRequestIdType() {
        return parentRequestIdType;
    }
    public String getParentRequestId() {
        return parentRequestId;
    }
    public int getRejectCount() {
        return rejectCount;
    }
    public int getPoisonCount() {
        return poisonCount;
    }
    public SqlUtcDateString getRetryAfter() {
        return retryAfter;
    }
    public int getEventCounter() {
        return eventCounter;
    }
    public SqlUtcDateString getAckDate() {
        return ackDate;
    }
    public SqlUtcDateString getCreateDate() {
        return createDate;
    }
    public SqlUtcDateString getUpdateDate() {
        return updateDate;
    }
    public SqlUtcDateString getReplayDate() {
        return replayDate;
    }
    public int getResponseDataFormat() {
        return responseDataFormat;
    }
    public byte[] getResponseData() {
        return responseData;
    }
    public String getRealRequestId() {
        return realRequestId;
    }
    public boolean isReversal() {
        return isReversal;
    }
    public BigDecimal getMonetaryValue() {
        return monetaryValue;
    }
    public MonetaryValueGroup getMonetaryValueGroup() {
        return monetaryValueGroup;
    }
    public int getChainGroupId() {
        return chainGroupId;
    }
    public int getChainDepth() {
        return chainDepth;
    }

    /**
     * Create a builder filled with the current values of the object
     *
     * @return a builder with the object's data
     */
    public SafRequestRecord.Builder toBuilder() {
        // Copies all thirty fields, with the byte arrays passed by reference, so the builder and
        // this record share the same arrays. For example,
        // record.toBuilder().lockStatus(SafLockStatus.SAFLS_LOCKED).build() yields a new record
        // that differs only in lock status, and the original stays unchanged.
        return new SafRequestRecord.Builder()
                .id(id)
                .safRequestid(safRequestid)
                .requestType(requestType)
                .noVoidCode(noVoidCode)
                .url(url)
                .posSyncId(posSyncId)
                .posSyncAttemptNum(posSyncAttemptNum)
                .requestDataFormat(requestDataFormat)
                .requestData(requestData)
                .completionStatus(completionStatus)
                .lockStatus(lockStatus)
                .responseStatus(responseStatus)
                .parentRequestIdType(parentRequestIdType)
                .parentRequestId(parentRequestId)
                .rejectCount(rejectCount)
                .poisonCount(poisonCount)
                .retryAfter(retryAfter)
                .eventCounter(eventCounter)
                .ackDate(ackDate)
                .createDate(createDate)
                .updateDate(updateDate)
                .replayDate(replayDate)
                .responseDataFormat(responseDataFormat)
                .responseData(responseData)
                .realRequestId(realRequestId)
                .isReversal(isReversal)
                .monetaryValue(monetaryValue)
                .monetaryValueGroup(monetaryValueGroup)
                .chainGroupId(chainGroupId)
                .chainDepth(chainDepth);
    }

    @Override
    public String toString() {
        // Representation of request data and response data will depend upon what was saved. Some
        // requests may not have this data and therefore a byte array may be null.
        String requestData = "";
        String responseData = "";
        // new String(byte[]) decodes with the platform default charset, so binary payloads print
        // as unreadable text. The string also contains the full request and response payloads.
        if (this.requestData != null) {
            requestData = new String(this.requestData);
        }
        if (this.responseData != null) {
            responseData = new String(this.responseData);
        }

        return "SafRequestRecord{" +
                "id=" + id +
                ", safRequestid='" + safRequestid + '\'' +
                ", requestType=" + requestType +
                ", noVoidCode=" + noVoidCode +
                ", url='" + url + '\'' +
                ", posSyncId='" + posSyncId + '\'' +
                ", posSyncAttemptNum=" + posSyncAttemptNum +
                ", requestDataFormat=" + requestDataFormat +
                ", requestData=" + requestData +
                ", completionStatus=" + completionStatus +
                ", lockStatus=" + lockStatus +
                ", responseStatus=" + responseStatus +
                ", parentRequestIdType=" + parentRequestIdType +
                ", parentRequestId='" + parentRequestId + '\'' +
                ", rejectCount=" + rejectCount +
                ", poisonCount=" + poisonCount +
                ", retryAfter=" + retryAfter +
                ", eventCounter=" + eventCounter +
                ", ackDate=" + ackDate +
                ", createDate=" + createDate +
                ", updateDate=" + updateDate +
                ", replayDate=" + replayDate +
                ", responseDataFormat=" + responseDataFormat +
                ", responseData=" + responseData +
                ", realRequestId='" + realRequestId + '\'' +
                ", isReversal=" + isReversal +
                ", monetaryValue=" + monetaryValue +
                ", monetaryValueGroup=" + monetaryValueGroup +
                ", chainGroupId=" + chainGroupId +
                ", chainDepth=" + chainDepth +
                '}';
    }

    /**
     * All fields start at Java defaults (0, false or null) except requestType. Nothing is required
     * or validated, so build() on a fresh builder gives id 0 and null statuses, dates and IDs.
     */
    public final static class Builder {
        private long id;
        private String safRequestid;
        private RequestType requestType = RequestType.SAFRT_FREEWAY;
        private NoVoidCode noVoidCode;
        private String url;
        private String posSyncId;
        private int posSyncAttemptNum;
        private int requestDataFormat;
        private byte[] requestData;
        private SafCompletionStatus completionStatus;
        private SafLockStatus lockStatus;
        private SafResponseStatus responseStatus;
        private RequestIdType parentRequestIdType;
        private String parentRequestId;
        private int rejectCount;
        private int poisonCount;
        private SqlUtcDateString retryAfter;
        private int eventCounter;
        private SqlUtcDateString ackDate;
        private SqlUtcDateString createDate;
        private SqlUtcDateString updateDate;
        private SqlUtcDateString replayDate;
        private int responseDataFormat;
        private byte[] responseData;
        private String realRequestId;
        private boolean isReversal;
        private BigDecimal monetaryValue;
        private MonetaryValueGroup monetaryValueGroup;
        private int chainGroupId;
        private int chainDepth;

        public Builder id(final long id) {
            this.id = id;
            return this;
        }

        public Builder safRequestid(final String safRequestid) {
            this.safRequestid = safRequestid;
            return this;
        }

        public Builder requestType(final RequestType requestType) {
            this.requestType = requestType;
            return this;
        }

        public Builder url(final String url) {
            this.url = url;
            return this;
        }

        public Builder posSyncId(final String posSyncId) {
            this.posSyncId = posSyncId;
            return this;
        }

        public Builder posSyncAttemptNum(final int posSyncAttemptNum) {
            this.posSyncAttemptNum = posSyncAttemptNum;
            return this;
        }

        public Builder noVoidCode(final NoVoidCode noVoidCode) {
            this.noVoidCode = noVoidCode;
            return this;
        }

        public Builder requestDataFormat(final int requestDataFormat) {
            this.requestDataFormat = requestDataFormat;
            return this;
        }

        public Builder requestData(final byte[] requestData) {
            this.requestData = requestData;
            return this;
        }

        public Builder completionStatus(final SafCompletionStatus completionStatus) {
            this.completionStatus = completionStatus;
            return this;
        }

        public Builder lockStatus(final SafLockStatus lockStatus) {
            this.lockStatus = lockStatus;
            return this;
        }

        public Builder responseStatus(final SafResponseStatus responseStatus) {
            this.responseStatus = responseStatus;
            return this;
        }

        public Builder parentRequestIdType(final RequestIdType parentRequestIdType) {
            this.parentRequestIdType = parentRequestIdType;
            return this;
        }

        public Builder parentRequestId(final String parentRequestId) {
            this.parentRequestId = parentRequestId;
            return this;
        }

        public Builder rejectCount(final int rejectCount) {
            this.rejectCount = rejectCount;
            return this;
        }

        public Builder poisonCount(final int poisonCount) {
            this.poisonCount = poisonCount;
            return this;
        }

        public Builder retryAfter(final SqlUtcDateString retryAfter) {
            this.retryAfter = retryAfter;
            return this;
        }

        public Builder eventCounter(final int eventCounter) {
            this.eventCounter = eventCounter;
            return this;
        }

        public Builder ackDate(final SqlUtcDateString ackDate) {
            this.ackDate = ackDate;
            return this;
        }

        public Builder createDate(final SqlUtcDateString createDate) {
            this.createDate = createDate;
            return this;
        }

        public Builder updateDate(final SqlUtcDateString updateDate) {
            this.updateDate = updateDate;
            return this;
        }

        public Builder replayDate(final SqlUtcDateString replayDate) {
            this.replayDate = replayDate;
            return this;
        }

        public Builder responseDataFormat(final int responseDataFormat) {
            this.responseDataFormat = responseDataFormat;
            return this;
        }

        public Builder responseData(final byte[] responseData) {
            this.responseData = responseData;
            return this;
        }

        public Builder realRequestId(final String realRequestId) {
            this.realRequestId = realRequestId;
            return this;
        }

        public Builder isReversal(final boolean isReversal) {
            this.isReversal = isReversal;
            return this;
        }

        public Builder monetaryValue(final BigDecimal monetaryValue) {
            this.monetaryValue = monetaryValue;
            return this;
        }

        public Builder monetaryValueGroup(final MonetaryValueGroup monetaryValueGroup ) {
            this.monetaryValueGroup = monetaryValueGroup;
            return this;
        }

        public Builder chainGroupId(final int chainGroupId ) {
            this.chainGroupId = chainGroupId;
            return this;
        }

        public Builder chainDepth(final int chainDepth ) {
            this.chainDepth = chainDepth;
            return this;
        }

        /**
         * Each call creates a new record and copies every field from the builder. No field depends
         * on another, so the order of assignment does not matter. A new field has to be added to
         * the class, to Builder with a setter, and to toBuilder, build and toString; if any of
         * these is missed, the field silently keeps its default.
         */
        public SafRequestRecord build() {
            SafRequestRecord result = new SafRequestRecord();
            result.lockStatus = this.lockStatus;
            result.updateDate = this.updateDate;
            result.requestDataFormat = this.requestDataFormat;
            result.requestData = this.requestData;
            result.parentRequestIdType = this.parentRequestIdType;
            result.rejectCount = this.rejectCount;
            result.poisonCount = this.poisonCount;
            result.parentRequestId = this.parentRequestId;
            result.realRequestId = this.realRequestId;
            result.safRequestid = this.safRequestid;
            result.responseDataFormat = this.responseDataFormat;
            result.responseData = this.responseData;
            result.responseStatus = this.responseStatus;
            result.eventCounter = this.eventCounter;
            result.id = this.id;
            result.retryAfter = this.retryAfter;
            result.noVoidCode = this.noVoidCode;
            result.ackDate = this.ackDate;
            result.createDate = this.createDate;
            result.replayDate = this.replayDate;
            result.requestType = this.requestType;
            result.completionStatus = this.completionStatus;
            result.posSyncId = this.posSyncId;
            result.posSyncAttemptNum = this.posSyncAttemptNum;
            result.url = this.url;
            result.isReversal = this.isReversal;
            result.monetaryValue = this.monetaryValue;
            result.monetaryValueGroup = this.monetaryValueGroup;
            result.chainGroupId = this.chainGroupId;
            result.chainDepth = this.chainDepth;
            return result;
        }
    }
}
