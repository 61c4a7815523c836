package com.valrefen.network.freeway.callbacks;

import com.valrefen.network.freeway.FailureAction;
import com.valrefen.network.freeway.FreewayErrorType;
import com.valrefen.network.freeway.interfaces.FailureActionHandler;

/**
 * Implementation of {@link FreewayErrorCallbacks} that will generate a {@link FailureAction} of
 * {@link FailureAction.Type#APPROVE_OFFLINE} if supported.
 * If {@link FailureAction.Type#APPROVE_OFFLINE} is not supported, {@link FailureAction.Type#ABORT} will be used.
 */
public final class SafFreewayErrorCallbacks implements FreewayErrorCallbacks
{
  @Override
  public FailureAction requiresAction(final FreewayErrorType type, final FailureActionHandler handler) throws Exception
  {
    // Checked first because asking the handler for an action it does not support is not allowed,
    // as the callback interface warns.
    if (handler.isActionSupported(FailureAction.Type.APPROVE_OFFLINE))
    {
      return handler.generateAction(FailureAction.Type.APPROVE_OFFLINE);
    }

    // fall-back to abort if approve-offline is not supported by this handler.
    return handler.generateAction(FailureAction.Type.ABORT);
  }
}
