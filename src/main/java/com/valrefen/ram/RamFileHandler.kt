package com.valrefen.ram

import com.valrefen.poilib.PoiLibFailureException
import com.valrefen.poilib.util.ByteBuilder
import java.nio.charset.StandardCharsets

abstract class RamFileHandler {
    /**
     * The buffer persists across calls and is never cleared here, so one handler instance
     * accumulates a single file read.
     */
    private var byteBuilder = ByteBuilder(2048)
    private var doneRead = false

    @Throws(PoiLibFailureException::class)
    abstract fun start()

    @Throws(PoiLibFailureException::class)
    protected fun readResponse(deviceMessage: RamMessage): String? {
        // Each ReadHasMoreData chunk is appended and start() is re-entered to request the next,
        // recursing once per chunk. Only the final success returns the whole file as ASCII text,
        // and intermediate calls return null.
        return when (val messageStatus = deviceMessage.messageStatus) {
            is RamStatus.RamError -> {
                throw PoiLibFailureException("Got unexpected error on file read: ${messageStatus.message}")
            }
            is RamStatus.ReadHasMoreData -> {
                // Module response can be turned into a String here if necessary
                byteBuilder.add(deviceMessage.deviceResponse)
                start()
                null
            }
            else -> { // Only the remaining case is RamSuccess
                // Module response can be turned into a String here if necessary
                byteBuilder.add(deviceMessage.deviceResponse)
                doneRead = true
                byteBuilder.toArray().toString(StandardCharsets.US_ASCII)
            }
        }
    }
}
