package com.valrefen.network.freeway.saf;

import com.valrefen.logger.Logger;
import com.valrefen.network.freeway.RequestBundle;

/**
 * Acts as the contract with the Store and Forward data store.
 */
public interface OfflineStore {

    /**
     * Saves the request bundle into SAF
     * @param request request which is called for saving
     * @param requestId Unique Request Id
     * @param previousRequestId if we want to map requestId to a previous RequestId (Void)
     * @return unique SAF Record Id (aka. SafRecordId)
     */
    long saveMessage(RequestBundle request, String requestId, LocalRequestId previousRequestId) throws Exception;

    /**
     * Marks this transaction as reconciled
     *
     * @param safRequestId real request id, stored in SAF
     */
    boolean setTransactionToOfflineComplete(long safRequestId);

    /**
     * Prepares a void request
     *
     * @param requestId original request id
     * @return Void request
     */
    OfflineVoidResponse prepareVoid(String requestId);

    /**
     * Find out which message with requestId is in SAF
     *
     * @param requestId request, we want to find out if the message is in SAF
     * @return A bundle of SAF responses
     */
    BundledSafResponse messageInSaf(String requestId);


    /**
     * Sets a logger to write messages to
     */
    void setLogger(Logger logger);


    /**
     * Returns whether the given record id indicates a problem inserting the data.
     *
     * @param safRequestId - Database record ID returned from insertion
     * @return true if the value returned was an error id
     */
    boolean isErrorId(long safRequestId);
}
