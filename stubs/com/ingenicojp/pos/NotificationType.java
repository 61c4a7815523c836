package com.ingenicojp.pos;

/**
 * Stand-in for the Ingenico Japan POS SDK's notification types (vendor SDK, not served by any
 * registry): what the terminal reports while a transaction runs. The card service shows a name
 * with "_" as spaces, translated by the keys of CreditCardService4JAP.init.
 */
public enum NotificationType {
    WAIT_CARD, PROCESSING, CARD_DETECTED, REMOVE_CARD, WAIT_PIN_ENTRY, PIN_RETRY, PIN_REJECTED, PIN_ACCEPTED, UNKNOWN
}
