package com.valrefen.poilib.sigcap;

/**
 * An enumeration for the possible state of a pen such as recorded in a signature.
 */
public enum SigCapPenState {
  /**
   * The pen is down (making a mark).
   */
  DOWN,

  /**
   * The pen is moving down (going from PenState.UP to PenState.DOWN).
   */
  GOING_DOWN,

  /**
   * The pen is UP.
   */
  UP,

  /**
   * The signature is at an end.
   */
  EOF
}
