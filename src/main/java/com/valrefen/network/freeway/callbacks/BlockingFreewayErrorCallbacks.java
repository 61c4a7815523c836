package com.valrefen.network.freeway.callbacks;

import com.valrefen.network.freeway.FailureAction;
import com.valrefen.network.freeway.FreewayErrorType;
import com.valrefen.network.freeway.interfaces.FailureActionHandler;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * Implements {@link FreewayErrorCallbacks} to allow blocking the current thread to retrieve data.
 */
public final class BlockingFreewayErrorCallbacks implements FreewayErrorCallbacks
{
  private final BlockingCallback callback;

  /**
   * Construct an instance of {@link FreewayErrorCallbacks} that can block the current thread to retrieve additional data.
   * !!<b>CAUTION</b>!!: The current thread waits until a result is posted for the current event.
   *
   * @param callback the callback for the implementing application to communicate events to before continuing.
   */
  public BlockingFreewayErrorCallbacks(final BlockingCallback callback)
  {
    if (callback == null)
    {
      throw new IllegalArgumentException("Callback must be passed for BlockingFreewayErrorCallbacks");
    }
    this.callback = callback;
  }

  @Override
  public FailureAction requiresAction(final FreewayErrorType type, final FailureActionHandler handler) throws Exception
  {
    // Capacity one: the application answers each event with a single action, and take() below
    // waits until it arrives.
    final BlockingQueue<FailureAction.Type> queue = new ArrayBlockingQueue<>(1);
    // The callback may post to the queue on another thread; if it never posts, this thread waits
    // until it is interrupted.
    callback.onActionRequired(handler, queue);
    final FailureAction.Type action = queue.take();
    // The handler decides whether the chosen action is valid for this error.
    return handler.generateAction(action);
  }
}
