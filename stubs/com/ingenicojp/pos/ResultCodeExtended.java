package com.ingenicojp.pos;

/**
 * Stand-in for the Ingenico Japan POS SDK's extended result codes (vendor SDK, not served by any
 * registry): why a transaction did not complete (0 is success).
 */
public enum ResultCodeExtended {
    SUCCESS, CARD_DECLINED, CANCELLED_BY_USER, TIMEOUT, COMMUNICATION_ERROR, UNKNOWN_ERROR
}
