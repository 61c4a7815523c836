/*
 * Mutable result of one online SAF send. It is handed to SafDatabase.createRecord and unlockRecord
 * to record the response status, the response payload and its format, the real request ID and when
 * to retry.
 */
package com.valrefen.network.freeway.saf;

public class SafReplayResultData {
    /**
     * A single static, non-final instance made with the no-argument SqlUtcDateString constructor
     * and shared by every caller. Reassigning it changes the value for all later uses in the
     * process.
     */
    public static SqlUtcDateString RETRY_IMMEDIATELY = new SqlUtcDateString();

    private SafResponseStatus responseStatus;
    private int responseDataFormat;
    private byte[] responseData;
    private SqlUtcDateString retryAfter;
    private boolean isReversal;
    private String realRequestId;
    private boolean replaySkipped;

    /**
     * Factory for a send that got no response. It sets only the status to SAFRS_NO_RESPONSE and
     * retryAfter to the given date; the other fields keep Java defaults, meaning null payload,
     * format 0, null real ID and not a reversal.
     */
    public static SafReplayResultData NoResponse(final SqlUtcDateString retryAfter) {
        SafReplayResultData noResponse = new SafReplayResultData();
        noResponse.responseStatus = SafResponseStatus.SAFRS_NO_RESPONSE;
        noResponse.retryAfter = retryAfter;
        return noResponse;
    }

    public SafResponseStatus getResponseStatus() {
        return responseStatus;
    }

    public void setResponseStatus(final SafResponseStatus responseStatus) {
        this.responseStatus = responseStatus;
    }

    public int getResponseDataFormat() {
        return responseDataFormat;
    }

    public void setResponseDataFormat(int responseData) {
        this.responseDataFormat = responseData;
    }

    public byte[] getResponseData() {
        return responseData;
    }

    public void setResponseData(byte[] responseData) {
        this.responseData = responseData;
    }

    public String getRealRequestId() {
        return realRequestId;
    }

    public void setRealRequestId(String realRequestId) {
        this.realRequestId = realRequestId;
    }

    public SqlUtcDateString getRetryAfter() {
        return retryAfter;
    }

    public void setRetryAfter(final SqlUtcDateString retryAfter) {
        this.retryAfter = retryAfter;
    }

    public boolean isReversal() {
        return isReversal;
    }

    public void setIsReversal(boolean reversal) {
        isReversal = reversal;
    }
}
