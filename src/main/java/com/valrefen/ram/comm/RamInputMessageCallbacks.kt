package com.valrefen.ram.comm

import com.valrefen.poilib.PoiLibFailureException

/**
 * Receives events from the input handler; RamChannel implements these.
 */
interface RamInputMessageCallbacks {

    /**
     * Received an ACK
     */
    fun handleAck()

    /**
     * Received a NAK
     */
    fun handleNak()

    /**
     * Received a message with an invalid checksum.
     */
    fun handleInvalidChecksum()

    /**
     * Called for every valid message received
     * @param message content of message
     */
    @Throws(PoiLibFailureException::class)
    fun handleMessage(message: ByteArray)

    /**
     * Called if an error occurs with RAM reception
     *
     * @param e the error that must be handled by the channel
     */
    fun handleError(e: Exception)
}
