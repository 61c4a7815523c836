package com.ingenicojp.pos;

/**
 * Stand-in for the Ingenico Japan POS SDK's notification types (vendor SDK, not served by any
 * registry): what the terminal reports while a transaction runs.
 */
public enum NotificationType {
    INSERT_CARD, READING_CARD, ENTER_PIN, PROCESSING, REMOVE_CARD, UNKNOWN
}
