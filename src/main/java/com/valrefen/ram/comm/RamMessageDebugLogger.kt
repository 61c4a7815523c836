/*
 * Sends protocol trace lines to a replaceable Logger and tags each with RX or TX, as chosen at
 * construction; message contents are rendered through Hex.encode at DEBUG level.
 */
package com.valrefen.ram.comm

import com.valrefen.logger.LogLevel
import com.valrefen.logger.LogShim
import com.valrefen.logger.Logger
import com.valrefen.poilib.chip.KnownTagIds
import com.valrefen.poilib.util.Hex
import com.valrefen.ram.RamMessage
import java.util.regex.Pattern

class RamMessageDebugLogger(isInput: Boolean) {
    private val prefixTags: List<String>
    /**
     * Starts as a LogShim wrapping null until setLogger replaces it, and all output goes through
     * whichever logger is current.
     */
    private var logger: Logger = LogShim(null)

    private val regex = mutableListOf<Pattern>()

    init {
        // The prefix list is fixed here, so an instance keeps a single tag for its whole life.
        prefixTags = listOf(if (isInput) IN_PREFIX else OUT_PREFIX)
        // One pattern per do-not-log tag: a literal T, the tag id in uppercase hex, then the
        // shortest text up to a literal [FS].
        for (tagToRedact in KnownTagIds.getDoNotLogTags()) {
            val pat: Pattern = Pattern.compile(String.format(TAG_REGEX, tagToRedact))
            regex.add(pat)
        }
    }

    fun setLogger(logger: Logger) {
        this.logger = logger
    }

    /**
     * Delegates to the current logger, so the answer can change after setLogger.
     */
    fun willLog(level: LogLevel): Boolean {
        return logger.willLog(level)
    }

    fun log(level: LogLevel, message: String) {
        logger.log(level, prefixTags, message)
    }

    private fun logError(message: String, offset: Int, length: Int, messageBytes: ByteArray) {
        logger.log(LogLevel.DEBUG, prefixTags, message)
        var hexStr = Hex.encode(messageBytes, offset, length, ' ')
        logger.log(LogLevel.DEBUG, prefixTags, hexStr)
    }

    fun logDebugMessage(messageBytes: ByteArray, offset: Int, length: Int) {
        val messageHex = Hex.encode(messageBytes, offset, length, ' ')
        logger.log(LogLevel.DEBUG, prefixTags, messageHex)
    }

    fun logDebugMessage(messageBytes: ByteArray) {
        val messageHex = Hex.encode(messageBytes, ' ')
        logger.log(LogLevel.DEBUG, prefixTags, messageHex)
    }

    /**
     * Produces one DEBUG line made of the message name, a separator, then the whole message buffer
     * through Hex.encode.
     */
    fun log(message: RamMessage) {
        val builder = StringBuilder()
        builder.append(message.name)
        builder.append(" | ")

        builder.append(Hex.encode(message.buffer, 0, message.buffer.size, ' '))

        logger.log(LogLevel.DEBUG, prefixTags, builder.toString())
    }

    companion object {
        private const val SENSITIVE_DATA: String = "[******************]"

        private const val IN_PREFIX: String = "RX"
        private const val OUT_PREFIX: String = "TX"
        private const val INVALID_MESSAGE_ERROR: String =
            "REQUEST_FAILED: Bytes do not represent a valid message!"
        private const val MISSING_ETX_BYTE: String = "REQUEST_FAILED: Missing ETX byte!"
        private const val TAG_REGEX = "(T%X)(.*?)(\\[FS\\])"

        fun formatInnerMessage(
            builder: StringBuilder,
            messageBytes: ByteArray,
            start: Int,
            messageLength: Int
        ) {
        }
    }
}
