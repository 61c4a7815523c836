/*
 * Builds a copy of a reversal bundle whose transaction request is empty, except that the network
 * data is kept when InteracReversalHelper.isInteracRequest accepts the request, so the queue
 * stores no other request fields.
 */
package com.valrefen.network.saf.safdatabase;

import com.valrefen.network.freeway.InteracReversalHelper;
import com.valrefen.network.freeway.RequestBundle;
import com.valrefen.network.freeway.TransactionRequest;

final class SafUtil {
    private SafUtil() {
    }

    static RequestBundle stripDataFromReversalsBeforeStorage(RequestBundle original) {
        TransactionRequest empty;

        TransactionRequest.TransactionRequestBuilder b = TransactionRequest.builder();
        if (InteracReversalHelper.isInteracRequest(original.getRequest())) {
            b.networkData(original.getRequest().networkData());
        }
        empty = b.build();
        return original.copyWithModifiedTransactionData(empty);
    }
}
