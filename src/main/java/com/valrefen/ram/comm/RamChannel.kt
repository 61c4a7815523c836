package com.valrefen.ram.comm

import com.valrefen.logger.LogLevel
import com.valrefen.logger.LogShim
import com.valrefen.logger.Logger
import com.valrefen.poilib.PoiLibFailureException
import com.valrefen.poilib.util.Hex
import com.valrefen.poilib.util.ImmutableByteBuffer
import com.valrefen.ram.RamMessage
import com.valrefen.ram.RamMessageConstants
import com.valrefen.ram.RamStatus
import com.valrefen.ram.parseFromBytes
import com.valrefen.ram.toByteArray

const val RAM_WRITE_TIMEOUT_MILLIS_DEFAULT: Long = 3000L

// Window within which a repeated received message is treated as a duplicate.
const val MESSAGE_REPLAY_WINDOW_MILLIS = 5000L

const val MAX_RETRIES = 3

/**
 * This component is responsible for coordinating with the RAM input and output channels.
 *
 * Prepare an instance of this class by calling initWithCallbacks, then write messages to initiate
 * command processing.
 */
open class RamChannel(
        private val input: RamInputMessageHandler,
        private val out: RamOutputMessageHandler,
        private val writeTimeout: Long)
    : RamInputMessageCallbacks, AutoCloseable {
    /**
     * Setting the logger also pushes it to both input and output handlers.
     */
    var logger: Logger = LogShim(null)
        set(logger) {
            field = logger
            input.setLogger(this.logger)
            out.setLogger(this.logger)
        }
    protected lateinit var messageReceivedCallbacks: RamMessageReceivedCallbacks


    /**
     *
     * Register the message callbacks and start the input handler.
     */
    internal fun initWithCallbacks(callbacks : RamMessageReceivedCallbacks){
        // Callbacks must be set before input.start(), since incoming messages are dispatched to
        // them.
        messageReceivedCallbacks = callbacks

        // register for input callbacks, and start the input handler
        input.setCallbacks(this)
        input.start()
    }

    /**
     * The message most recently written, awaiting its response.
     */
    protected var wroteMessage: RamMessage? = null

    /**
     * Lock for all asynchronous access to this RAM channel to prevent concurrent message writes.
     *
     */
    protected val messageWriteLock = Object()

    private val writeAcknowledgedEvent = AsyncBooleanEvent()

    /**
     * Empty payload passed with the response to an Initialize message.
     */
    private val emptyBuffer = ImmutableByteBuffer.create(byteArrayOf())

    protected var lastRxTimestamp: Long = 0
    /**
     *
     * Is the next message to be received a DFS message?
     *
     */
    protected var isDFSMessage = false

    /**
     * @return true if the last written message was an idle screen display.
     */
    internal fun waitingForScreensaver(): Boolean {
        return wroteMessage is RamMessage.Display.IdleScreen
    }

    /**
     * Write the given message to the device, retrying up to MAX_RETRIES times.
     * Returns true if the message was acknowledged, false otherwise.
     */
    open fun writeMessage(message: RamMessage) : Boolean {
        // Holding the lock for the whole retry loop keeps handleMessage from clearing wroteMessage
        // mid-write.
        synchronized(messageWriteLock) {
            // DFS commands require special handling of their response message.
            isDFSMessage = message is RamMessage.DataFileCommand
            // If the skip logging flag is set for the message,
            // inform the input handler so it knows not to log the reply message.
            val skipLoggingMsg = message.skipLogging
            input.ignoreLoggingOnNextMessage = skipLoggingMsg
            try {
                wroteMessage = message

                // Tries at most MAX_RETRIES times (3); each NAK or timeout triggers another full
                // write.
                for (count in MAX_RETRIES downTo 1) {
                    // Resetting before each write makes every attempt wait for its own ACK or NAK.
                    writeAcknowledgedEvent.reset()
                    out.writeMessage(message)

                    val result = writeAcknowledgedEvent.getResult(writeTimeout)
                    when (result) {
                        AsyncBooleanEvent.SUCCESS -> return true
                        AsyncBooleanEvent.FAILURE -> logger.d("Got NAK, retransmitting.")
                        AsyncBooleanEvent.TIMEOUT -> logger.d("Timed out waiting for ACK, retransmitting.")
                    }
                }

                // Every attempt failed; wroteMessage stays set.
                return false
            } catch (e: Exception) {
                //
                // In test mode, the input stream handler will not log the message if the skip logging flag is set for the
                // request message.  If this request failed, reset ignore logging mode so that the next message initiated
                // will be properly logged regardless of the skip logging flag set in that message.
                //
                input.ignoreLoggingOnNextMessage = false
                logger.e("Broken RamChannel", e)
                return false
            }

        }
    }

    override fun handleAck() {
        writeAcknowledgedEvent.setResult(true)
    }

    override fun handleNak() {
        writeAcknowledgedEvent.setResult(false)
    }

    override fun handleInvalidChecksum() {
        logger.log(LogLevel.WARN, "Ignoring message with invalid checksum from device!")
    }

    @Throws(PoiLibFailureException::class)
    override fun handleMessage(message: ByteArray) {
        handleTimeStamp(message)
        // Shares the write lock with writeMessage, so the reply is processed with wroteMessage
        // consistent.
        synchronized(messageWriteLock){
            val inMsg = ImmutableByteBuffer.create(message)
            // Needs two length bytes, one sequence byte and at least one more byte.
            if (inMsg.size() < 4) {
                logger.w("Short log message")
                return
            }

            // The first two bytes give the length of everything after them; for a 10-byte buffer,
            // 8 is expected.
            val expectedMessageLength = Int.parseFromBytes(inMsg, 0, 2)
            val actualMessageLength = inMsg.size() - 2

            if (expectedMessageLength == null || expectedMessageLength != actualMessageLength) {
                logger.e("Invalid message; reported length $expectedMessageLength did not match actual data length " +
                        "${inMsg.size() - 3}")
                return
            }
            // Acknowledge the received message immediately.
            try {
                // The byte after the length selects the ACK sequence to send back.
                val direction = RamOutputMessageHandler.MessageSequence.parse(inMsg.get(2))
                out.writeAck(direction, wroteMessage?.skipLogging ?: false)
            } catch (e: Exception) {
                messageReceivedCallbacks.deviceCommError("Failed to write ACK to device!", e)
                return
            }

            // A DFS reply keeps its status code at offset 5 instead of near the end.
            if (isDFSMessage) {
                // Reset the data file services message so it does not hang around for any other messages
                isDFSMessage = false
                // Parsing failure here throws through the non-null assertion.
                val dfsMessage = Int.parseFromBytes(inMsg, 5, 2)!!

                val dfsStatus = if (inMsg.size() > 7) inMsg.slice(7, inMsg.size() - 8) else ImmutableByteBuffer.create(byteArrayOf())

                handleDFS(dfsMessage, dfsStatus)
            } else if (inMsg.size() > 4) {

                // The status code sits three bytes before the end; the payload runs from offset 3
                // for size - 6 bytes.
                val statusCode = Int.parseFromBytes(inMsg, inMsg.size() - 3, 2)!!
                val data = inMsg.slice(3, inMsg.size() - 6)

                // EMV progress updates leave wroteMessage pending, since the final response is
                // still to come.
                if (handleStandard(statusCode, data))
                    return
            } else if (wroteMessage is RamMessage.Initialize) {
                handleInitialize()
            }

            // This must be done last. The reply is taken off the channel before it is handed on: the
            // state machine may at once ask whether the channel still waits (waitingForScreensaver).
            val received = wroteMessage
            wroteMessage = null
            if (received == null) {
                logger.w("Received unknown message " + Hex.encode(inMsg.toArray(), ' '))
            } else {
                messageReceivedCallbacks.messageReceived(received)
            }


        }
    }

    /**
     * Logs a received message that matches the last written message within the replay window;
     * otherwise extends the replay window from now.
     */
    fun handleTimeStamp(message: ByteArray) {
        val currentTime = System.currentTimeMillis()
        // Within the window, a message identical to the last written one is only logged;
        // processing still continues.
        if (currentTime <= lastRxTimestamp && wroteMessage?.let { message.contentEquals(it.buffer) } == true) {
            logger.log(LogLevel.DEBUG, "Dropped duplicate RX message!")
        }
        else {
            // Any other message pushes the window to 5000 ms from now.
            lastRxTimestamp = System.currentTimeMillis() + MESSAGE_REPLAY_WINDOW_MILLIS
        }
    }

    @Throws(PoiLibFailureException::class)
    fun handleDFS(dfsMessage: Int, dfsStatus: ImmutableByteBuffer){
        // Unknown DFS status codes throw instead of being passed to the message.
        if (RamMessageConstants.RAM_FILE_MESSAGES.indexOfKey(dfsMessage) < 0) {
            throw PoiLibFailureException("Unexpected message status: $dfsMessage")
        }

        val result = RamMessageConstants.RAM_FILE_MESSAGES[dfsMessage]!!

        if (result is RamStatus.RamError) {
            logger.e("Error Code: " + dfsMessage + ". Error: " + result.message)
            result.extraMessage?.let {
                logger.i("Error additional information: $it")
            }
        }
        wroteMessage?.response(dfsStatus, result)

    }

    fun handleStandard(statusCode: Int, data: ImmutableByteBuffer) : Boolean{


        when {
            RamMessageConstants.RAM_TRANSACTION_MESSAGES.indexOfKey(statusCode) >= 0 -> {
                // The error object comes from a shared table, so setting extraMessage changes it
                // for later lookups too.
                val result = RamMessageConstants.RAM_TRANSACTION_MESSAGES[statusCode]!!

                    if (result is RamStatus.RamError) {
                        if (data.size() > 0) {
                            // The payload is hex-encoded, space-separated, as the error detail.
                            result.extraMessage = Hex.encode(data.toArray(), ' ')
                        }
                        logger.d("Result: " + result.message)
                        result.extraMessage?.let {
                            logger.i("Error additional information: $it")
                        }
                    }
                    wroteMessage?.response(data, result)
            }
            RamMessageConstants.RAM_EMV_PROGRESS.indexOfKey(statusCode) >= 0 -> {
                val result = RamMessageConstants.RAM_EMV_PROGRESS[statusCode]
                logger.i("Result: " + result!!.message)
                messageReceivedCallbacks.updateProgress(result)
                return true
            }
            else -> {
                // Status codes in neither table reach the message as an UnknownError with the code
                // in hex.
                val resultString = Hex.encode(statusCode.toByteArray())
                wroteMessage?.response(data, RamStatus.RamError.UnknownError("Unexpected message status: $resultString"))
            }
        }
        return false
    }

    fun handleInitialize() {
        wroteMessage?.response(emptyBuffer, (RamStatus.RamSuccess as RamStatus))

    }

    override fun handleError(e: Exception) {
        messageReceivedCallbacks.deviceCommError("Error with RAM channel communication: ", e)
    }

    override fun close() {
        // Each close runs in its own try, so failing to close output still closes input.
        try {
            out.close()
        } catch (e: Exception) {
            logger.w("Error closing output stream!", e)
        }
        try {
            input.close()
        } catch (e: Exception) {
            logger.w("Error closing input stream!", e)
        }
    }
}
