package com.valrefen.network.freeway.callbacks;

import com.valrefen.network.freeway.FailureAction;
import com.valrefen.network.freeway.interfaces.FailureActionHandler;

import java.util.concurrent.BlockingQueue;

/**
 * Defines a callback interface to return data that requires blocking the current thread to get a value.
 */
@FunctionalInterface
public interface BlockingCallback
{
  /**
   * Notifies the implementing application that input is required to retrieve additional data.
   * The queue passed into this callback is used to express the {@link FailureAction.Type} for the event.
   * The current thread is blocked until this queue receives a {@link FailureAction.Type}.
   *
   * @param handler the helper to generate a required {@link FailureAction} for this event.
   * @param queue the queue to post a {@link FailureAction.Type} to for this event.
   */
  void onActionRequired(final FailureActionHandler handler, final BlockingQueue<FailureAction.Type> queue);
}
