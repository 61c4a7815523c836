package com.valrefen.network.freeway.callbacks;

import com.valrefen.network.freeway.FailureAction;
import com.valrefen.network.freeway.PosStoredFreewayErrorCallbacks;
import com.valrefen.network.freeway.TransactionRequest;

/**
 * Notifies an implementing application to store the provided {@link PosStoredFreewayErrorCallbacks.TrackData} in some
 * way. The choice is entirely up to the developer implementing {@link PosStoredCallback}.
 *
 * Use for card data or other sensitive information with caution!
 */
@FunctionalInterface
public interface PosStoredCallback
{
  /**
   * Notifies the implementing application that a payment request could not be sent to the payment server.
   * Allows the application to determine how to store the {@link TransactionRequest} data.
   *
   * @param request the original transaction request that could not be sent to the payment server.
   * @param cardData the payment data for this transaction.
   * @return How this request should be resolved.
   */
  FailureAction.Type storeTransaction(final TransactionRequest request, final PosStoredFreewayErrorCallbacks.TrackData cardData);
}
