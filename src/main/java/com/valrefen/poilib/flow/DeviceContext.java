package com.valrefen.poilib.flow;

import com.valrefen.poilib.InteracData;

/**
 * The context used by a DeviceStateMachine.
 */
public interface DeviceContext {
  /**
   * Read when building each error event, to mark whether the host transaction must be reversed.
   */
  boolean requiresHostReversal();
  InteracData getInteracData();
  /**
   * Called by the state machine once, the first time error 8004 reports a disconnect.
   */
  void onDeviceRemoved();
}
