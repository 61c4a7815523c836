package com.valrefen.network.freeway.saf;

import com.valrefen.logger.Logger;
import com.valrefen.network.freeway.RequestBundle;
import com.valrefen.network.freeway.TransactionResponse;

import java.math.BigDecimal;

/**
 * Store-and-forward operations for queueing requests while offline and exposing queue state.
 */
public interface StoreAndForward {
    /**
     * You must call this method any time you complete a successful online request. This will give the library the
     * information it needs to determine if you need to enable or disable store and forward capabilities based on your
     * throttling settings and will check if it is time to send an end of day.
     */
    void completedSuccessfulOnlineRequestNotification();

    /**
     * Get a TransactionResponse object populated with relevant information for creating an v1 TransactionResponse
     *
     * @param request the request that was sent
     * @param offlineVoidResponse the response from BeginOfflineTransaction. This is used for the void logic
     * @param success set to true if the request was successful
     * @return the resulting object
     */
    TransactionResponse createOfflineResponse(RequestBundle request, OfflineVoidResponse offlineVoidResponse, boolean success);

    /**
     * This should be used when enqueuing any request to freeway (or to any list for continued processing). Pass in the
     * request you're sending and the result to be saved for maintaining authcode, tran date, etc. if
     * {@link OfflineConfig} to previous to according to configuration variables. A new request id if necessary will be
     * set on the request.
     *
     * @param request the request to be queued
     * @param result the result
     */
    void storeForExecution(RequestBundle request, TransactionResponse result) throws Exception;

    /**
     * Queues a reversal for later execution; may throw if the request cannot be stored.
     */
    void storeReversalForExecution(RequestBundle request) throws Exception;

    /**
     * Set the logger to Redirect log message through provided logging engine
     *
     * @param logger the logging engine to use
     */
    void setLogger(Logger logger);

    /**
     * Accessors for the metadata, configuration, queues and counters backing store and forward.
     */
    SafMetadata getSafMetadata();

    OfflineConfig getOfflineConfig();

    ReversalQueue getReversalQueue();

    OfflineStore getOfflineStore();

    BigDecimal getOfflineTransactionAmount();

    SafRecordCounts getSafRecordCounts();
}
