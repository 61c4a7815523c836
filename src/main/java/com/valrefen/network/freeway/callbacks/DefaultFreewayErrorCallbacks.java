/*
 * Resolves every error event the same way: it asks the given handler to build an abort action and
 * returns it, whatever the error type.
 */
package com.valrefen.network.freeway.callbacks;

import com.valrefen.network.freeway.FailureAction;
import com.valrefen.network.freeway.FreewayErrorType;
import com.valrefen.network.freeway.interfaces.FailureActionHandler;

/**
 * The default implementation of {@link FreewayErrorCallbacks}.
 *
 * This will abort the request.
 */
public final class DefaultFreewayErrorCallbacks implements FreewayErrorCallbacks
{
  @Override
  public FailureAction requiresAction(final FreewayErrorType type, final FailureActionHandler handler) throws Exception
  {
    // Any exception from generateAction is not caught here and passes straight to the caller of
    // requiresAction.
    return handler.generateAction(FailureAction.Type.ABORT);
  }
}
