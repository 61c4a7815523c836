/*
 * Turns a raw byte stream into framed messages on a background thread. The thread keeps having the
 * subclass fill readBuffer, and handleBytes feeds each byte to a two-state machine. Between frames
 * only start, ACK and NAK bytes count. Inside a frame, bytes are unescaped, XOR-checked and
 * collected until the end byte. Outcomes go to callbacks, and the parser state stays in fields, so
 * a frame split across reads picks up where it stopped.
 */
package com.valrefen.ram.comm

import com.valrefen.logger.LogLevel
import com.valrefen.logger.Logger
import com.valrefen.poilib.PoiLibFailureException
import com.valrefen.poilib.util.ByteUtil
import java.io.IOException

abstract class RamInputMessageHandler(
    private val messageDebugLogger: RamMessageDebugLogger
) : AutoCloseable {
    /**
     * Must be set through setCallbacks before start, because the first callback otherwise fails on
     * the unset lateinit property.
     */
    protected lateinit var callbacks: RamInputMessageCallbacks
    /**
     * Suppresses the debug log of ACKs and of the next frame, and is cleared only after a frame
     * passes its checksum, not after an ACK.
     */
    internal var ignoreLoggingOnNextMessage: Boolean = false

    private var running: Boolean = false
    private var escapeNextChar: Boolean = false
    private var readState: ReadState? = ReadState.WaitMessageStart
    /**
     * Running XOR of the start byte and every decoded frame byte, checksum byte included, so a
     * correct frame ends at 0.
     */
    private var currentLrc = 0

    protected var currentMessageLength: Int = 0
    protected val readBuffer = ByteArray(8192)
    protected val currentMessageBuffer = ByteArray(8192)

    @Throws(IOException::class)
    abstract fun readIntoBuffer(): Int
    @Throws(IOException::class)
    abstract fun closeInternal()

    private val thread = Thread(this::readLoop)

    fun setLogger(logger: Logger) {
        messageDebugLogger.setLogger(logger)
    }

    internal fun setCallbacks(callbacks: RamInputMessageCallbacks) {
        this.callbacks = callbacks
    }

    @Throws(IllegalThreadStateException::class, IllegalStateException::class)
    fun start() {
        running = true
        thread.start()
    }

    @Throws(IOException::class)
    override fun close() {
        running = false
        closeInternal()
    }

    private fun readLoop() {
        // A negative read count is treated as end of stream and, like any other exception, is
        // reported once through handleError before the loop stops.
        while (running) {
            try {
                val amount = readIntoBuffer()
                if (amount < 0) {
                    running = false
                    throw IOException("Got end of stream! Should not have been closed...")
                }

                handleBytes(amount)
            } catch (e: Exception) {
                // TODO: How do we handle the read state machine if a read breaks in the middle of a message?
                callbacks.handleError(e)
                running = false
            }
        }
    }

    @Throws(PoiLibFailureException::class)
    open fun handleBytes(length: Int) {
        for (i in 0 until length) {
            val byte = readBuffer[i]
            when(readState) {
                ReadState.WaitMessageStart -> handleWaitingForMessageStart(byte)
                ReadState.WaitMessageEnd -> handleWaitingForMessageEnd(byte)
                null -> {}
            }
        }
    }

    /**
     * Resets the frame accumulators, and is also used when a start byte arrives mid-frame, which
     * discards the partial frame.
     */
    private fun setToWaitingForMessage() {
        escapeNextChar = false
        // The checksum starts with the start-of-message byte
        currentLrc = 2
        currentMessageLength = 0
        readState = ReadState.WaitMessageEnd
    }

    private fun handleWaitingForMessageStart(byte: Byte) {
        when (byte) {
            // start of message
            2.toByte() -> setToWaitingForMessage()
            // NAK
            21.toByte() -> {
                messageDebugLogger.log(LogLevel.DEBUG, "Got NAK")
                callbacks.handleNak()
            }
            // ACK0, ACK1
            6.toByte(), 5.toByte() -> {
                if (!ignoreLoggingOnNextMessage) {
                    messageDebugLogger.log(
                        LogLevel.DEBUG,
                        "Got ACK" + if (byte == 6.toByte()) "0" else "1"
                    )
                }
                callbacks.handleAck()
            }
            else -> messageDebugLogger.log(LogLevel.WARN, "Dropping invalid out of message byte: $byte")
        }
    }

    @Throws(PoiLibFailureException::class)
    private fun handleWaitingForMessageEnd(byte: Byte) {
        when(byte) {
            // start of message
            2.toByte() -> {
                messageDebugLogger.log(LogLevel.DEBUG, "Got unexpected start of message while reading a message of length: $currentMessageLength")
                setToWaitingForMessage()
            }
            // end of message
            3.toByte() -> {
                readState = ReadState.WaitMessageStart
                // Example: decoded bytes 0x41, 0x43 give 2 xor 0x41 = 0x43, then 0x43 xor 0x43 =
                // 0, so the frame is accepted; a failing frame is dropped and the state is back to
                // waiting for a start byte.
                if (currentLrc != 0) {
                    callbacks.handleInvalidChecksum()
                }
                else {
                    if (!ignoreLoggingOnNextMessage) {
                        messageDebugLogger.logDebugMessage(currentMessageBuffer, 0, currentMessageLength)
                    }
                    ignoreLoggingOnNextMessage = false

                    val buffer = ByteUtil.copy(currentMessageBuffer, currentMessageLength)
                    callbacks.handleMessage(buffer)
                }

            }
            // escape marker for the next byte
            7.toByte() -> escapeNextChar = true
            else -> {
                var realByte = byte

                // Escaped bytes arrive shifted up by 32: marker 7 then 0x22 decodes to 0x02, which
                // lets frame-control bytes appear inside a frame.
                if (escapeNextChar) {
                    escapeNextChar = false
                    realByte = (byte - 32).toByte()
                }

                // Checked after decoding, so the overflowing byte and the partial frame are
                // discarded, and bytes up to the next start byte are then logged as invalid
                // out-of-message bytes.
                if (currentMessageLength >= currentMessageBuffer.size) {
                    messageDebugLogger.log(LogLevel.WARN, "Dropping message exceeding max length: ${currentMessageBuffer.size}")
                    escapeNextChar = false
                    currentMessageLength = 0
                    readState = ReadState.WaitMessageStart
                    return
                }

                currentMessageBuffer[currentMessageLength++] = realByte
                currentLrc = currentLrc xor realByte.toInt()
            }
        }
    }

    protected enum class ReadState {
        WaitMessageStart,
        WaitMessageEnd,
    }
}
