package com.valrefen.poilib.flow;

import java.util.ArrayDeque;

/**
 * This provides a simple event listener, which is topic-ignorant and has no additional
 * logic beyond buffering messages to be sent once it has a listener. (The listener can be attached
 * and removed as well).
 */
public class BufferedEventListener implements PoiEventListener {
  /**
   * Holds the events that arrive while no listener is attached; it is guarded by lock together
   * with listener.
   */
  private final ArrayDeque<PoiEvent> buffered = new ArrayDeque<>();
  private final Object lock = new Object();
  private PoiEventListener listener;

  public void removeEventListener() {
    synchronized (lock) {
      this.listener = null;
    }
  }

  public void setEventListener(PoiEventListener listener, boolean immediatelySendBuffered) {
    synchronized (lock) {
      // When true, events buffered earlier are discarded rather than delivered, which looks
      // inverted from the flag name.
      if (immediatelySendBuffered) {
        buffered.clear();
      }

      this.listener = listener;

      // Replays the buffer and then clears it, so each buffered event is delivered only once.
      for (PoiEvent event : buffered) {
        listener.onEvent(event);
      }
      buffered.clear();
    }
  }

  @Override
  public void onEvent(PoiEvent event) {
    synchronized (lock) {
      if (listener == null) {
        buffered.add(event);
      } else {
        // Runs the listener while holding lock, so a slow listener blocks every producer.
        this.listener.onEvent(event);
      }
    }
  }
}
