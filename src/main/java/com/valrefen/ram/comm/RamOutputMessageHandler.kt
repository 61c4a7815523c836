/*
 * Frames outgoing messages and writes them, along with single-byte ACKs, to an OutputStream.
 * writeMessage builds each frame in one reusable buffer: a start byte, two size bytes, the
 * sequence byte, the payload and an XOR checksum, with every middle byte passed through
 * addEscapedByte, then the end byte. The sequence byte alternates between Odd and Even after each
 * written message, and an Initialize message restarts it at Setup.
 */
package com.valrefen.ram.comm

import com.valrefen.logger.LogLevel
import com.valrefen.logger.Logger
import com.valrefen.ram.RamMessage
import com.valrefen.ram.toByteArray
import java.io.IOException
import java.io.OutputStream

open class RamOutputMessageHandler(
    private val out: OutputStream,
    private var messageDebugLogger: RamMessageDebugLogger?
) : AutoCloseable {

    /**
     * parse throws IllegalArgumentException for any byte other than the three listed.
     */
    enum class MessageSequence(val byte: Byte) {
        Setup(0xFE.toByte()),
        Odd(0xFB.toByte()),
        Even(0xFA.toByte());

        companion object {
            @JvmStatic
            fun parse(byte: Byte): MessageSequence {
                return when (byte) {
                    MessageSequence.Setup.byte -> Setup
                    MessageSequence.Even.byte -> Even
                    MessageSequence.Odd.byte -> Odd
                    else -> throw IllegalArgumentException("Unknown message sequence identifier")
                }
            }
        }
    }

    private var sendSequence = MessageSequence.Odd
    private var heartbeatsSinceLastLog = 0
    // Start and end bytes, plus size, sequence, payload and checksum each possibly escaped to two bytes
    private val buffer = ByteArray(1 + 2 * (2 + 1 + 8190 + 1) + 1)
    /**
     * With the 8190-byte payload limit the frame buffer above holds 1 + 2 * 8194 + 1 = 16390
     * bytes; offset is its write position, reset by writeMessage and advanced by addEscapedByte,
     * so writeMessage calls must not overlap.
     */
    private var offset = 0

    fun setLogger(logger: Logger) {
        // Throws NullPointerException when no debug logger was given.
        messageDebugLogger!!.setLogger(logger)
    }

    fun setDebugLogger(logger: RamMessageDebugLogger) {
        messageDebugLogger = logger
    }

    @Throws(IOException::class)
    open fun writeMessage(message: RamMessage?) {
        require(message != null) {
            "Cannot have null arguments for writeMessage!"
        }
        val payload = message.buffer;
        require(payload.size <= 8190) {
            "Payload exceeds max message size (64Kb)!"
        }

        if (message is RamMessage.Initialize) {
            sendSequence = MessageSequence.Setup
        }

        // The size field is the payload length plus 2, so a 10-byte payload sends 12.
        val frameSize = payload.size + 2
        var lrc: Byte = 0

        offset = 0
        // start of message
        buffer[offset++] = 2
        lrc = 2

        // frame size as two bytes
        val frameSizeBytes = frameSize.toByteArray(2)
        for (byte in frameSizeBytes) {
            lrc = addEscapedByte(buffer, byte, lrc)
        }

        lrc = addEscapedByte(buffer, sendSequence.byte, lrc)

        for (byte in payload) {
            lrc = addEscapedByte(buffer, byte, lrc)
        }

        // Append the checksum, escaped like any other byte
        lrc = addEscapedByte(buffer, lrc, lrc)

        // end of message
        buffer[offset++] = 3

        // Escaping can double a byte, so the buffer is sized for a frame in which every byte is
        // escaped.
        out.write(buffer, 0, offset)

        if (messageDebugLogger != null) {
            if (!message.skipLogging && payload.isNotEmpty()) {
                messageDebugLogger!!.log(message)
            }
        }

        // Flip the sequence
        sendSequence = when (sendSequence) {
            // The flip only runs when the write did not throw, so a failed send leaves the
            // sequence unchanged.
            MessageSequence.Even, MessageSequence.Setup -> MessageSequence.Odd
            MessageSequence.Odd -> MessageSequence.Even
        }
    }

    /**
     * The range check is signed, so bytes 0x80 to 0xFF are negative and go out unescaped, while
     * 0x03 goes out as 0x07, 0x23.
     */
    private fun addEscapedByte(buffer: ByteArray, byte: Byte, lrc: Byte): Byte {
        // Bytes 0..7 are sent as an escape marker followed by the byte shifted by 32
        if (byte >= 0 && byte <= 7) {
            buffer[offset++] = 7
            buffer[offset++] = (byte + 32).toByte()
        } else {
            buffer[offset++] = byte
        }

        // The checksum uses the unescaped value, which matches the receiver, since it XORs after
        // unescaping.
        return (lrc.toInt() xor byte.toInt()).toByte()
    }

    @Throws(IOException::class)
    open fun writeAck(sequence: MessageSequence, isHeartbeat: Boolean = false) {
        var isEven = true
        when (sequence) {
            MessageSequence.Odd -> {
                out.write(ACK1_MESSAGE)
                isEven = false
            }
            MessageSequence.Even, MessageSequence.Setup -> {
                out.write(ACK0_MESSAGE)
            }
        }

        if (!isHeartbeat) {
            messageDebugLogger!!.log(LogLevel.DEBUG, "Sent ACK" + if (isEven) "0" else "1")
        }
    }

    @Throws(IOException::class)
    override fun close() {
        out.close()
    }

    companion object {
        private const val MAX_HEARTBEATS_UNTIL_LOG = 10

        private val ACK0_MESSAGE: ByteArray = byteArrayOf(6)
        private val ACK1_MESSAGE: ByteArray = byteArrayOf(5)
        private val NAK_MESSAGE: ByteArray = byteArrayOf(21)
    }
}
