/*
 * Serializable unit of one request to replay: the target URL, the transaction request, its
 * PosSyncId, an attempt counter and a reversal flag. The constructor rejects missing parts and
 * attempt numbers below 1. The counter and the flag are the only fields that can change
 * afterwards.
 */
package com.valrefen.network.freeway;

import java.net.URL;

import org.simpleframework.xml.Element;

public final class RequestBundle {
    @Element(name = "url")
    private final URL url;

    @Element(name = "request")
    private final TransactionRequest request;

    @Element(name = "posSyncId")
    private final PosSyncId posSyncId;

    /**
     * Starts at 1 for a new bundle; each increment marks another replay attempt.
     */
    @Element(name = "posSyncAttemptNum")
    private int posSyncAttemptNum;

    @Element(name = "isReversal")
    private boolean isReversal;

    public RequestBundle(URL url, TransactionRequest request, PosSyncId posSyncId) {
        this(url, request, posSyncId, 1, false);
    }

    public RequestBundle(URL url, TransactionRequest request, PosSyncId posSyncId, boolean isReversal) {
        this(url, request, posSyncId, 1, isReversal);
    }

    public RequestBundle(
            @Element(name = "url") URL url,
            @Element(name = "request") TransactionRequest request,
            @Element(name = "posSyncId") PosSyncId posSyncId,
            @Element(name = "posSyncAttemptNum") int posSyncAttemptNum,
            @Element(name = "isReversal") boolean isReversal) {
        if (url == null) {
            throw new IllegalArgumentException("Invalid URL!");
        }

        if (request == null) {
            throw new IllegalArgumentException("Invalid TransactionRequest!");
        }

        if (posSyncId == null) {
            throw new IllegalArgumentException("Invalid PosSyncId!");
        }

        if (posSyncAttemptNum <= 0) {
            throw new IllegalArgumentException("Invalid posSyncAttemptNum!");
        }


        this.posSyncAttemptNum = posSyncAttemptNum;
        this.url = url;
        this.request = request;
        this.posSyncId = posSyncId;
        this.isReversal = isReversal;
    }

    /**
     * Keeps the URL, sync id, attempt count and reversal flag; a null request is rejected by the
     * constructor.
     */
    public RequestBundle copyWithModifiedTransactionData(TransactionRequest transactionRequest){
        return new RequestBundle(this.url, transactionRequest, this.posSyncId, this.posSyncAttemptNum, this.isReversal);
    }

    public URL getUrl() {
        return url;
    }

    public TransactionRequest getRequest() {
        return request;
    }

    public PosSyncId getPosSyncId() {
        return posSyncId;
    }

    public void incrementPosSyncAttemptNum() {
        posSyncAttemptNum++;
    }

    public int getPosSyncAttemptNum() {
        return posSyncAttemptNum;
    }

    public boolean isReversal() {
        return isReversal;
    }

    /**
     * A non-empty orderRequestId marks a follow-on to an earlier order.
     */
    public boolean isFollowOn() {
        String orderRequestId = request.orderRequestId();

        return (orderRequestId != null) && (!orderRequestId.isEmpty());
    }

    /**
     * True once the counter has been incremented from 1 to 2 or more.
     */
    public boolean isReplay() {
        return posSyncAttemptNum > 1;
    }

    public void setReversal(boolean reversal) {
        isReversal = reversal;
    }
}
