package com.valrefen.network.freeway.callbacks;

import com.valrefen.network.freeway.FailureAction;
import com.valrefen.network.freeway.FreewayErrorType;
import com.valrefen.network.freeway.interfaces.FailureActionHandler;

/**
 * SDK callbacks. Used to notify implementing clients of events that occur during transaction processing.
 */
@FunctionalInterface
public interface FreewayErrorCallbacks
{
  /**
   * Notifies the implementing application that input is required to retrieve additional data.
   *
   * !!<b>Important:</b>!! Make sure to only return an action that is supported. See {@link FailureActionHandler} for more details.
   *
   * @param type the type of event that occurred.
   * @param actionHandler the {@link FailureActionHandler} that can be used to return a valid {@link FailureAction}.
   * @return a configured instance of {@link FailureAction} from the provided handler.
   * @throws Exception if an error occurs while generating the action.
   */
  FailureAction requiresAction(final FreewayErrorType type, final FailureActionHandler actionHandler) throws Exception;
}
