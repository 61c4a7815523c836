package com.valrefen.upp;

/**
 * Results from the input reader. All are called on the reader thread, in the order the bytes
 * arrived.
 */
interface UppInputMessageCallbacks {
    /**
     * Called when a valid upp message has been read.
     *
     * @param data The bytes of a valid Upp message
     */
    void handleMessage(byte[] data);

    /**
     * Called when a Nak has been read.
     */
    void handleNak();

    /**
     * Called when an Ack has been read.
     */
    void handleAck();

    /**
     * Called when there is an invalid checksum for a message
     */
    void handleInvalidChecksum();

    /**
     * Called when the socket/handler has an error while reading messages.
     *
     * @param e The {@link Exception} thrown by the {@link UppInputMessageHandler}
     */
    void handleError(Exception e);
}
