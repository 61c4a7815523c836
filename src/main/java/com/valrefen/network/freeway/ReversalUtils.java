/*
 * Decides from the services a request runs whether it needs a reversal, and whether an accepted
 * response needs a void reversal.
 */
package com.valrefen.network.freeway;

import com.valrefen.network.freeway.models.IServiceRequest;

final class ReversalUtils {
    private ReversalUtils() {
        //do not allow instantiation of this class
    }

    /**
     * A running void service rules out a reversal; otherwise any running auth, credit or capture
     * service requires one. A service that is present but whose shouldRun is false does not count.
     */
    static boolean requiresReversal(TransactionRequest req) {
        if (shouldRun(req.voidService())) {
            return false;
        } else {
            return (shouldRun(req.ccAuthService()) || shouldRun(req.ccCreditService()) || shouldRun(req.ccCaptureService()));
        }
    }

    /**
     * Compares the decision case-insensitively, so "accept" also matches; the response decision
     * must be non-null.
     */
    static boolean requiresVoidReversal(TransactionRequest req, TransactionResponse res) {
        return (requiresReversal(req) && res.decision().equalsIgnoreCase("ACCEPT"));
    }

    private static boolean shouldRun(IServiceRequest req) {
        return req != null && req.shouldRun();
    }
}
