package com.valrefen.network.freeway.saf;

import com.valrefen.network.freeway.RequestBundle;
import com.valrefen.network.freeway.interfaces.InternalApi;

/**
 * Implements interface that manages a persisted queue for performing auto-reversal of transactions.
 * This is managed as part of SAF since the reversal queues are used to perform an auto-reversal
 * when a request does not complete online (e.g., with no response or with a failure) within the normal
 * flow of a transaction. This in effect "moves" a reversal to SAF when it doesn't complete in
 * the normal process.
 */
public interface ReversalQueue {
    /**
     * Gets the number of times a reversal should be retried. As this is used in memory to
     * temporarily track the state of the retry count this value is not persisted.
     *
     * @return retry count set for field
     */
    public int getRetryCount();

    /**
     * Sets the retry count.
     *
     * @param retryCount Integer value which determines the number of times the retried
     *                   reversal attempt should be performed.  This field is not persisted.
     */
    public void setRetryCount(int retryCount);

    /**
     * The addReversalToQueue method will add the reversal to the persisted reversal queue.
     *
     * @param qRequestRequestBundle Returns the fully populated request bundle object from the
     *                              completed transaction request, i.e., the transaction that needs to be
     *                              reversed.
     * @see RequestBundle
     */
    public void addReversalToQueue(RequestBundle qRequestRequestBundle) throws Exception;

    /**
     * The attemptPendingReversal method will attempt to get the queue of failed requests and
     * attempt the tx reversal.
     *
     * @param qInternalApi Takes the initialized internal api object to be able to use methods
     *                     from the internal api to send the reversal request.
     * @see InternalApi
     */
    public boolean attemptPendingReversal(InternalApi qInternalApi);

    /**
     * Delete all pending reversals from persisted store
     */
    public void clearQueue();
}
