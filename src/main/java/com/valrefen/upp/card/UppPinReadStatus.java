/*
 * Maps a PIN-entry status, received as a single ASCII digit, to a constant.
 */
package com.valrefen.upp.card;

/**
 * The return status for PIN entry.
 */
public enum UppPinReadStatus{
  // Status codes arrive as ASCII digits '0' to '9'.

  PIN_ENTERED(0),
  CANCELLED_OR_INVALID_FORM (1),
  INVALID_LENGTH (2),
  INVALID_INDEX (3),
  PIN_KEY_PRESSED (4),
  INVALID_PROMPT (6),
  PAN_DOES_NOT_MATCH (7),
  REQUEST_DECLINED (9);

  private final int value;

  UppPinReadStatus(int value){
      this.value = value;
  }
  public static UppPinReadStatus getStatus (final int value){
    for (final UppPinReadStatus code : UppPinReadStatus.values()) {
      // Subtracting 0x30 turns the ASCII digit into its number. For example, '4' (0x34) becomes 4,
      // which is PIN_KEY_PRESSED.
      if(code.value == (value - 0x30)){
        return code;
      }
    }
    // Digits 5 and 8 have no constant, so they throw here, as does any non-digit.
    throw new IllegalArgumentException("Status not found for: " + value);
  }

  public int getValue() {
    return value;
  }
}
