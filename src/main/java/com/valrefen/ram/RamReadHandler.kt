package com.valrefen.ram

import com.valrefen.poilib.PoiLibFailureException

/**
 * Reads one file of the reader's file system: start() asks for (the next block of) the file, parseReadResponse gives the
 * whole file once its last block came, null before.
 */
class RamReadHandler(private val context: RamContext, private val path: String) : RamFileHandler() {

    @Throws(PoiLibFailureException::class)
    override fun start() {
        // Only asks; blocks arrive as device messages.
        context.writeMessage(RamMessage.DataFileCommand.ReadLargeDataFile(path))
    }

    /**
     * null until the last block came.
     */
    @Throws(PoiLibFailureException::class)
    fun parseReadResponse(deviceMessage: RamMessage): String? = readResponse(deviceMessage)
}
