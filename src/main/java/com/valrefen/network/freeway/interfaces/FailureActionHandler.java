/*
 * Declares how a failure handler reports which FailureAction types it supports, builds an action
 * for a given type, and exposes its transaction request and offline message.
 */
package com.valrefen.network.freeway.interfaces;

import com.valrefen.network.freeway.FailureAction;
import com.valrefen.network.freeway.TransactionRequest;
import com.valrefen.network.freeway.saf.OfflineMessage;

public interface FailureActionHandler {
    public boolean isActionSupported(FailureAction.Type type);

    public FailureAction generateAction(FailureAction.Type type) throws Exception;

    public TransactionRequest getTransactionRequest() throws IllegalStateException;

    public OfflineMessage getOfflineMessage();
}
