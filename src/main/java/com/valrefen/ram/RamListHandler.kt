package com.valrefen.ram

import com.valrefen.poilib.PoiLibFailureException

/**
 * Lists a folder of the reader's file system: start() asks for the listing, parseReadResponse gives the file names (one a
 * line) once the whole listing came, null before.
 */
class RamListHandler(private val context: RamContext, private val path: String) : RamFileHandler() {

    @Throws(PoiLibFailureException::class)
    override fun start() {
        // Only asks; the listing arrives in later device messages.
        context.writeMessage(RamMessage.DataFileCommand.ListFiles(path))
    }

    @Throws(PoiLibFailureException::class)
    fun parseReadResponse(deviceMessage: RamMessage): List<String>? =
        readResponse(deviceMessage)?.split('\n', '\r', '\u0000')?.map { it.trim() }?.filter { it.isNotEmpty() }
}
