package com.valrefen.network.freeway;

import com.valrefen.logger.LogShim;
import com.valrefen.logger.Logger;
import com.valrefen.network.freeway.interfaces.FailureActionHandler;
import com.valrefen.network.freeway.saf.OfflineConfig;
import com.valrefen.network.freeway.saf.OfflineMessage;
import com.valrefen.network.freeway.saf.SafMetadata;
import com.valrefen.network.freeway.saf.SafRecordCounts;

import java.math.BigDecimal;

/**
 * Implementation of the {@link FailureActionHandler} interface
 *
 * It will generate the following failure actions:
 * RETRY -> increments the Sync attempt number
 * ABORT -> increments the Sync attempt number
 * APPROVE_OFFLINE / POS_STORED -> Does not change the Sync attempt number; only available when the request can be saved offline
 *
 */
class FailureActionHandlerImpl implements FailureActionHandler {

    /**
     * Mutated by RETRY and ABORT, which bump its sync attempt number.
     */
    private final RequestBundle requestBundle;
    private final OfflineConfig offlineConfig;
    private final SafMetadata safMetadata;
    private final SafRecordCounts safRecordCounts;
    private final BigDecimal offlineTransactionAmount;
    private final Logger logger;

    /**
     * Computed lazily once and cached, so every later check in this handler gives the same answer
     * even if SAF counts change.
     */
    private OfflineMessage offlineMessage;


    FailureActionHandlerImpl(RequestBundle requestBundle,
                             OfflineConfig offlineConfig,
                             SafMetadata safMetadata,
                             Logger logger,
                             SafRecordCounts safRecordCounts,
                             BigDecimal offlineTransactionAmount) {
        this.requestBundle = requestBundle;
        this.offlineConfig = offlineConfig;
        this.safMetadata = safMetadata;
        this.safRecordCounts = safRecordCounts;
        this.offlineTransactionAmount = offlineTransactionAmount;
        // Wrapped in a shim so the logger passed in may be null.
        this.logger = new LogShim(logger);
    }


    /**
     * Performs the selected {@link FailureAction.Type}.
     *
     * ABORT and RETRY are always available and increment the sync attempt number.
     *
     * APPROVE_OFFLINE and POS_STORED are only available when the request can be saved offline.
     * If this is NOT the case, an IllegalArgument exception will be raised
     *
     * @param actionType -> The action by type to perform.  If it is not supported, an IllegalArgumentException is raised
     * @return -> The newly generated FailureAction.  This cannot be null
     * @throws IllegalArgumentException when the actionType is null, or the action is not supported for the request
     */
    @Override
    public FailureAction generateAction(FailureAction.Type actionType) throws IllegalArgumentException {
        if (actionType == null) {
            throw new IllegalArgumentException("FailureAction.Type cannot be null!");
        }
        // adjust the request bundle
        switch (actionType) {
            case RETRY: {
                // bump the sync attempt count by 1 for the next attempt
                if (!isActionSupported(FailureAction.Type.RETRY)) {
                    throw new IllegalArgumentException("FailureAction " + actionType + " operation not supported!");
                }
                // The attempt number is incremented only after the support check passes, so an
                // unsupported request leaves the bundle unchanged.
                requestBundle.incrementPosSyncAttemptNum();
                return FailureAction.RETRY_ACTION;
            }
            case ABORT: {
                // bump the sync attempt count by 1 for the next attempt
                if (!isActionSupported(FailureAction.Type.ABORT)) {
                    throw new IllegalArgumentException("FailureAction " + actionType + " operation not supported!");
                }
                requestBundle.incrementPosSyncAttemptNum();
                return FailureAction.ABORT_ACTION;
            }
            case APPROVE_OFFLINE: {
                // auto-approve the offline request if possible
                if (!isActionSupported(FailureAction.Type.APPROVE_OFFLINE)) {
                    throw new IllegalArgumentException("FailureAction " + actionType + " operation not supported!");
                }
                // Offline approval does not change the attempt number.
                return FailureAction.APPROVE_OFFLINE_ACTION;
            }
            case POS_STORED: {
                // do not run anything against the request, it is already approved in the eyes of POS, OR will become POS SAF
                if (!isActionSupported(FailureAction.Type.APPROVE_OFFLINE)) {
                    throw new IllegalArgumentException("FailureAction " + actionType + " operation not supported!");
                }
                return FailureAction.POS_STORED;
            }
            default: {
                throw new IllegalArgumentException("FailureAction " + actionType + " operation not available!");
            }
        }
    }


    /**
     * Performs validity checks to determine if the action type selected by POS is indeed valid based on the
     * current configuration of the library.  This allows POS to determine what actions to display to the
     * merchant during a failed transaction
     *
     * RETRY & ABORT are always true and should always have the option to be selected
     *
     * APPROVE_OFFLINE & POS_STORED options are evaluated using the safStorage configuration for functionality
     *
     * @param actionType -> The type of action to check support for
     * @return -> true if the type is supported, false if the specified action type does not make sense.
     * @throws IllegalArgumentException when actionType is null
     */
    @Override
    public boolean isActionSupported(FailureAction.Type actionType) {
        if (actionType == null) {
            throw  new IllegalArgumentException("FailureAction.Type cannot be null!");
        }

        switch (actionType) {
            // these are always supported by the library.  They are left to POS to manage.
            case ABORT:
            case RETRY:
                return true;
            // check as both types require that the transaction can be saved to the safStorage
            case APPROVE_OFFLINE:
            case POS_STORED:
                // retrieve a message, it will tell us what we need to do (if it saved yet)
                if (offlineMessage == null) {
                    // The first call for either offline type fills the cache shared with
                    // getOfflineMessage.
                    offlineMessage = OfflineUtils.shouldSaveOffline(requestBundle.getRequest(), offlineConfig, safMetadata, safRecordCounts, offlineTransactionAmount, logger);
                }
                logger.i(offlineMessage.toString());
                return offlineMessage.shouldSaveOffline();
            default:
                throw new IllegalArgumentException("Unsupported action");
        }
    }

    /**
     * Retrieves the exact message that we generated for why the {@link FailureAction.Type}
     * is or is not supported.  This allows POS to decide what to show the merchant when a transaction
     * fails and can be used for debugging
     *
     * @return the OfflineMessage generated
     */
    @Override
    public OfflineMessage getOfflineMessage() {
        if (offlineMessage == null) {
            // Same lazy computation as in isActionSupported; whichever runs first fills the cache.
            offlineMessage = OfflineUtils.shouldSaveOffline(requestBundle.getRequest(), offlineConfig, safMetadata, safRecordCounts, offlineTransactionAmount, logger);
        }
        return offlineMessage;
    }

    @Override
    public TransactionRequest getTransactionRequest() throws IllegalStateException {
        // The request is only exposed when it may be saved offline; otherwise this throws.
        if (!isActionSupported(FailureAction.Type.APPROVE_OFFLINE)) {
            throw new IllegalStateException("Transaction cannot be stored offline!");
        }
        return requestBundle.getRequest();
    }
}
