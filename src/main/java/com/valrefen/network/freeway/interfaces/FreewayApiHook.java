package com.valrefen.network.freeway.interfaces;

import com.valrefen.network.freeway.PosSyncId;
import com.valrefen.network.freeway.RequestBundle;
import com.valrefen.network.freeway.TransactionResponse;

/**
 * The hook's return value is the application id that is later passed back to afterResponse or
 * afterReversal.
 */
public interface FreewayApiHook {
    /**
     * This method will get invoked before any auth request.
     * @return your program specific application id
     */
    String beforeRequest(RequestBundle requestBundle);

    /**
     * Equivalent to {@link #beforeRequest(RequestBundle)} but specifically to be invoked before any reversal request.
     * @return your program specific application id
     */
    String beforeReversal(RequestBundle requestBundle);

    /**
     * This method will get invoked after any auth request.
     * @param applicationId specified by your application (for auth) or {@link #beforeReversal(RequestBundle)} (for reversal)
     */
    void afterResponse(String applicationId, TransactionResponse response);

    /**
     * @param applicationId specified by your application (for auth) or {@link #beforeReversal(RequestBundle)} (for reversal)
     * @param isSuccessful Whether or not the reversal was successful
     * @param posSyncId The web server id that a Success reversal response has; will be null if {@link HttpUtilHelper#isReversalResponseSuccessful(boolean, TransactionResponse)} is false
     * @param attempt The number of attempts that the reversal required to achieve success
     */
    void afterReversal(String applicationId, boolean isSuccessful, PosSyncId posSyncId, int attempt);
}
