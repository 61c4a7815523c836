package com.valrefen.network.freeway;

/**
 * Checked exception carrying only a message.
 */
public final class BadGatewayException extends Exception {

    /**
     * Constructs a new exception with the given detail message.
     *
     * @param message Message describing the exception.
     */
    public BadGatewayException(String message) {
        super(message);
    }
}
