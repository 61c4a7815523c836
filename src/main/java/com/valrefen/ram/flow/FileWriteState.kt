/*
 * Writes one file from a POS FILE_WRITE request into the device's host folder, sending one command
 * per device reply. First the idle screen is stopped and the screen cleared. It then shows 0%
 * progress, queries the data file system status, adds all data files, and deletes the file under
 * its uppercase and lowercase paths. Small files go out in one CreateDataFile command, larger ones
 * as WriteDataBlock chunks with progress shown no more often than SCREEN_UPDATE_MS_DELAY. A final
 * AddAllDataFiles and Clear lead to a completion event and a return to the online or offline
 * state.
 */
package com.valrefen.ram.flow

import com.valrefen.poilib.FileWriteRequest
import com.valrefen.poilib.FileWriteResponse
import com.valrefen.poilib.PoiLibFailureException
import com.valrefen.poilib.PosRequestMessage
import com.valrefen.poilib.PosRequestMessageType
import com.valrefen.poilib.flow.DeviceState
import com.valrefen.poilib.flow.FileWritePoiEvent
import com.valrefen.poilib.flow.InformationalPoiEvent
import com.valrefen.poilib.flow.RequestCompletePoiEvent
import com.valrefen.poilib.util.ByteChunker
import com.valrefen.ram.RamContext
import com.valrefen.ram.RamMessage
import java.nio.charset.StandardCharsets

/**
 * Open, with deviceOnline and fileComplete protected, so subclasses can change where completion
 * leads.
 */
open class FileWriteState(context: RamContext, protected val deviceOnline: Boolean) :
    AbstractRamState(context) {
    /**
     * WRITING_FILE makes a Clear reply start the write; INACTIVE makes it finish.
     */
    private enum class Status {
        INACTIVE, WRITING_FILE,
    }

    private lateinit var writeRequest: FileWriteRequest
    private lateinit var chunker: ByteChunker
    private var status: FileWriteState.Status = FileWriteState.Status.INACTIVE
    /**
     * Starts at -1 so the first progress check always sees a changed percent; with lastUpdateTime
     * at 0 the time check also passes.
     */
    private var lastUpdatePercent = -1
    private var lastUpdateTime = 0L
    /**
     * Set once the last chunk is sent, so the next AddAllDataFiles reply ends the write instead of
     * starting the deletes.
     */
    private var doneWrite = false
    private var deletedLegacy = false
    /**
     * False until GetDFSStatus replies; it separates the opening 0% text from the progress texts
     * sent during block writes.
     */
    private var startedWrite = false

    private val wrappedPath: String
        get() = wrapPath(writeRequest.filename).uppercase()

    /**
     * Lowercases the whole wrapped path, prefix included, so "/HOST/A.TXT" becomes "/host/a.txt".
     */
    private val wrappedPathLegacy: String
        get() = wrapPath(writeRequest.filename).lowercase()

    /**
     * Shrinks as the path grows: "A.TXT" wraps to "/HOST/A.TXT", 11 characters, giving 1025 - 15 =
     * 1010.
     */
    private val maxSingleWriteSize: Int
        get() = 1025 - (wrappedPath.length + 4)

    override fun getErrorState(): DeviceState<RamMessage> =
        if (deviceOnline) OnlineState(context)
        else OfflineState(context, clearScreenOnInit = true, sendLaneClosedInit = false)

    override fun handlePosMessage(posMessage: PosRequestMessage) {
        logPosMessage(posMessage)
        when (posMessage.type) {
            PosRequestMessageType.FILE_WRITE -> startWriteRequest(posMessage.getData<Any?>() as FileWriteRequest)
            PosRequestMessageType.DEVICE_REMOVED -> handleDeviceRemovedEvent()
            // Cancel is only reported as an informational event; the write carries on.
            PosRequestMessageType.CANCEL -> {
                context.logger.d("Received cancel command during FileWrite!")
                setEvent(InformationalPoiEvent("Cannot cancel during filewrite on RAM devices."))
            }
            else -> context.logger.d("Ignoring POS message during FileWrite!")
        }
    }

    /**
     * If the device is waiting for the screensaver, nothing is sent here, and the chain starts
     * when an IdleScreen message arrives and is answered with a stop.
     */
    protected fun startWriteRequest(fileWriteRequest: FileWriteRequest) {
        writeRequest = fileWriteRequest
        doneWrite = false
        status = FileWriteState.Status.WRITING_FILE

        if(!context.waitingForScreensaver()) {
            context.writeMessage(RamMessage.Display.StopIdleScreen)
        }
    }

    private fun wrapPath(path: String): String {
        // The prefix check is case-sensitive, so a name starting "/host/" still gets "/HOST/"
        // added.
        val wrappedPath = if (path.startsWith(HOST_FOLDER)) path else "$HOST_FOLDER$path"

        // Example: a 92-character name plus the 6-character prefix gives 98, over MAX_PATH_LENGTH,
        // and fails with code 3129.
        if (wrappedPath.length > MAX_PATH_LENGTH) {
            throw PoiLibFailureException("Path length is too long for File Write!", 3129)
        }
        return wrappedPath
    }

    override fun handleDeviceMessage(deviceMessage: RamMessage) {
        if(!deviceMessage.skipLogging)
            logDeviceMessage(deviceMessage)

        when (deviceMessage) {
            is RamMessage.Display.IdleScreen ->
                context.writeMessage(RamMessage.Display.StopIdleScreen)
            is RamMessage.Display.StopIdleScreen ->
                context.writeMessage(RamMessage.Display.Clear)
            is RamMessage.Display.Clear -> { // Chain FileWrite with required commands
                if (status == FileWriteState.Status.WRITING_FILE) {
                    displayText(0)
                } else fileComplete()
            }
            is RamMessage.DisplayText -> {
                // The first DisplayText reply leads to GetDFSStatus; later ones come from progress
                // updates during block writes and send the next chunk.
                if(startedWrite) {
                    sendWriteMessage()
                }
                else {
                    context.writeMessage(RamMessage.DataFileCommand.GetDFSStatus)
                }
            }
            is RamMessage.DataFileCommand.GetDFSStatus -> {
                startedWrite = true
                context.writeMessage(RamMessage.DataFileCommand.AddAllDataFiles)
            }
            is RamMessage.DataFileCommand.AddAllDataFiles -> {
                if (!doneWrite) {
                    context.writeMessage(RamMessage.DataFileCommand.DeleteFile(wrappedPath))
                } else {
                    status = FileWriteState.Status.INACTIVE
                    context.writeMessage(RamMessage.Display.Clear)
                }
            }
            is RamMessage.DataFileCommand.DeleteFile -> { // Delete the file and its legacy lowercase form, then write
                // The first DeleteFile reply, for the uppercase path, triggers the lowercase
                // delete; the second reply starts the write.
                if (!deletedLegacy) {
                    deletedLegacy = true
                    context.writeMessage(RamMessage.DataFileCommand.DeleteFile(wrappedPathLegacy))
                } else {
                    // Strictly below the limit: with a limit of 1010, a 1009-byte file goes in one
                    // message and a 1010-byte file goes in blocks.
                    if (writeRequest.size < maxSingleWriteSize) { // Write in a single message
                        val bytes = writeRequest.inputStream.readBytes()
                        context.logger.d("Writing message: ${String(bytes, StandardCharsets.US_ASCII)}")

                        context.writeMessage(
                            RamMessage.DataFileCommand.CreateDataFile(
                                wrappedPath,
                                bytes,
                            )
                        )
                    } else { // Write in blocks
                        // Each block leaves TOTAL_FILE_SIZE_LENGTH_BYTES of room, so 1010 - 4 =
                        // 1006 bytes; every block also carries the whole file size.
                        val chunkSize = maxSingleWriteSize - TOTAL_FILE_SIZE_LENGTH_BYTES
                        chunker =
                            ByteChunker(chunkSize, writeRequest.inputStream)

                        context.writeMessage(
                            RamMessage.DataFileCommand.WriteDataBlock(
                                wrappedPath,
                                chunker.nextChunk,
                                writeRequest.size.toInt()
                            )
                        )
                    }
                }
            }
            is RamMessage.DataFileCommand.WriteDataBlock -> {
                // After a block is acknowledged, either progress is shown first and its
                // DisplayText reply sends the next block, or the next block goes out at once.
                if (shouldUpdateUI()) {
                    displayText(lastUpdatePercent)
                } else {
                    sendWriteMessage()
                }
            }
            is RamMessage.DataFileCommand.CreateDataFile -> {
                status = FileWriteState.Status.INACTIVE
                context.writeMessage(RamMessage.Display.Clear)
            }
            else -> throw PoiLibFailureException("Cannot handle device message in FileWriteState!", 3130)
        }
    }

    private fun displayText(percent: Int) {
        val msg =
            RamMessage.DisplayText(context.config.language.fileWrite(writeRequest.filename.uppercase(), percent))
        msg.skipLogging = true
        context.writeMessage(msg)
    }

    private fun sendWriteMessage() {
        // With 1006-byte chunks, a 2500-byte file sends three blocks before bytesRead reaches
        // 2500.
        if (chunker.bytesRead >= writeRequest.size) { // File is written, stop writing message
            doneWrite = true
            context.writeMessage(RamMessage.DataFileCommand.AddAllDataFiles)
        } else { // Write the next chunk
            context.writeMessage(
                RamMessage.DataFileCommand.WriteDataBlock(
                    wrappedPath,
                    chunker.nextChunk,
                    writeRequest.size.toInt()
                )
            )
        }
    }

    /**
     * Returns whether the UI will be updated with new file write progress.
     */
    private fun shouldUpdateUI(): Boolean {
        val percentDone = percentDone
        // Despite the name, this is a whole percentage: 503 of 1006 bytes gives 0.5, then 50.
        val percentDone2dp = (percentDone * 100).toInt()
        val now = System.currentTimeMillis()

        // Needs both a new whole percent and more than SCREEN_UPDATE_MS_DELAY since the last
        // update; the event carries the fraction, the screen the whole percent.
        if (percentDone2dp != lastUpdatePercent && now - lastUpdateTime > SCREEN_UPDATE_MS_DELAY) {
            setEvent(FileWritePoiEvent(writeRequest.filename, percentDone))
            lastUpdatePercent = percentDone2dp
            lastUpdateTime = now
            return true
        }

        return false
    }

    private val percentDone: Double
        get() = chunker.bytesRead.toDouble() / writeRequest.size.toDouble()

    /**
     * Unlike the error path, which asks for a cleared screen and no lane-closed message, the
     * offline return here passes clearScreenOnInit = false.
     */
    protected open fun fileComplete() {
        context.logger.d("Returning to ${if (deviceOnline) "online" else "offline"} state!")
        setEvent(
            RequestCompletePoiEvent(
                RequestCompletePoiEvent.ResultType.FILE_WRITE_COMPLETE,
                FileWriteResponse(writeRequest.filename, false)
            )
        )
        if (deviceOnline) setNextState(OnlineState(context))
        else setNextState(OfflineState(context, clearScreenOnInit = false))
    }
}
