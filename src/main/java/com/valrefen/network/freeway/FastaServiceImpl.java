/*
 * Runs follow-up work for a completed online request on a supplied executor: a store-and-forward
 * success notification, then an acknowledge request through the given InternalApi, with each
 * step's failure only logged.
 */
package com.valrefen.network.freeway;

import com.valrefen.logger.LogShim;
import com.valrefen.logger.Logger;
import com.valrefen.network.freeway.interfaces.InternalApi;
import com.valrefen.network.freeway.saf.StoreAndForward;

import java.util.concurrent.ExecutorService;

class FastaServiceImpl implements FastaService {

    /**
     * Not final so that setLogger can replace it after construction.
     */
    private LogShim logger = new LogShim(null);
    private final ExecutorService executor;
    private final StoreAndForward storeAndForward;

    FastaServiceImpl(StoreAndForward storeAndForward, ExecutorService executorService) {
        this.executor = executorService;
        this.storeAndForward = storeAndForward;
    }

    @Override
    public void setLogger(Logger logger) {
        this.logger = new LogShim(logger);
    }

    /**
     * Returns right after submitting, so the caller gets no result or exception from either step.
     */
    @Override
    public void runAcknowledgement(InternalApi internalApi, RequestBundle responseBundle) {
        // notify SAF and acknowledge in the background; failures are only logged
        executor.submit(() -> {
            try {
                storeAndForward.completedSuccessfulOnlineRequestNotification();
            } catch (Exception e) {
                logger.i("Failed to save successful online request notification!");
            }
            // A separate try block lets the acknowledgement still run when the notification fails.
            try {
                internalApi.makeAcknowledgeRequest(responseBundle);
            } catch (Exception e) {
                logger.i("Failed acknowledge request!");
            }
        });

    }

}
