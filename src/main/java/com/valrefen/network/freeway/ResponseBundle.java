/*
 * Holds the outcome of one request: a response, an error type, or both for a failure that still
 * returned a response, plus an optional offline void response attached later.
 */
package com.valrefen.network.freeway;

import com.valrefen.network.freeway.saf.OfflineVoidResponse;

final class ResponseBundle {
    private final TransactionResponse res;
    private final FreewayErrorType errorType;
    /**
     * The only mutable field; stays null until setOfflineVoidResponse is called.
     */
    private OfflineVoidResponse offlineVoidResponse;

    ResponseBundle(TransactionResponse res) {
        this(null, res);
    }

    ResponseBundle(FreewayErrorType errorType) {
        this(errorType, null);
    }

    private ResponseBundle(FreewayErrorType errorType, TransactionResponse res) {
        this.res = res;
        this.errorType = errorType;
    }

    /**
     * The only way to carry both a response and an error type, always with FAILURE.
     */
    static ResponseBundle createFailureBundle(TransactionResponse res) {
        return new ResponseBundle(FreewayErrorType.FAILURE, res);
    }

    TransactionResponse getResponse() {
        return res;
    }

    FreewayErrorType getFreewayErrorType() {
        return errorType;
    }

    void setOfflineVoidResponse(OfflineVoidResponse offlineVoidResponse) {
        this.offlineVoidResponse = offlineVoidResponse;
    }

    OfflineVoidResponse getOfflineVoidResponse() {
        return offlineVoidResponse;
    }

    /**
     * Calls equals on the constant, so a bundle with a null error type gives false instead of
     * throwing.
     */
    boolean isFailureBundle() {
        return FreewayErrorType.FAILURE.equals(errorType);
    }
}
