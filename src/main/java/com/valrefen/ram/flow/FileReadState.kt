/*
 * Collects a hash for each file in the device's host folder and reports them to the POS as device
 * file info. Each device reply triggers the next command, so work moves as a chain: stop idle,
 * clear, list the folder if needed, then show and read each file. fileId is the shared cursor into
 * files. Once it passes the last name, the collected list is sent as a completion event and the
 * state returns to online or offline according to deviceOnline.
 */
package com.valrefen.ram.flow

import com.valrefen.poilib.PoiLibFailureException
import com.valrefen.poilib.PosRequestMessage
import com.valrefen.poilib.PosRequestMessageType
import com.valrefen.poilib.file.PoiDeviceFile
import com.valrefen.poilib.file.PoiDeviceFilesData
import com.valrefen.poilib.flow.DeviceState
import com.valrefen.poilib.flow.RequestCompletePoiEvent
import com.valrefen.ram.RamContext
import com.valrefen.ram.RamListHandler
import com.valrefen.ram.RamMessage
import com.valrefen.ram.RamReadHandler
import com.valrefen.ram.getCrcHash

/**
 * An empty files array makes the state list HOST_FOLDER before reading anything.
 */
internal class FileReadState(
    context: RamContext,
    private val deviceOnline: Boolean,
    private var files: Array<String>,
) : AbstractRamState(context) {
    /**
     * Grows by one entry per file read, in the same order as files.
     */
    private val fileHashList: MutableList<PoiDeviceFile> = mutableListOf()
    private lateinit var listHandler: RamListHandler
    private lateinit var readHandler: RamReadHandler
    /**
     * Advanced only after the current file's hash is stored.
     */
    private var fileId = 0

    override fun handleDeviceMessage(deviceMessage: RamMessage) {
        if(deviceMessage !is RamMessage.DataFileCommand.ReadLargeDataFile) logDeviceMessage(deviceMessage)
        when (deviceMessage) {
            is RamMessage.Display.IdleScreen ->
                context.writeMessage(RamMessage.Display.StopIdleScreen)
            is RamMessage.Display.StopIdleScreen ->
                context.writeMessage(RamMessage.Display.Clear)
            is RamMessage.DataFileCommand.ListFiles -> {
                // A null parse result returns without changing files or moving on, so later
                // replies continue the listing; a parse exception becomes failure code 3130.
                files = try {
                    listHandler.parseReadResponse(deviceMessage)?.toTypedArray()
                } catch (e: Exception) {
                    throw PoiLibFailureException(
                        "File ${deviceMessage.path} could not be read.",
                        3130,
                        e,
                    )
                } ?: return
                // An empty listing goes straight to completion, since fileId 0 is not below size
                // 0.
                showNextFile()
            }
            is RamMessage.Display.Clear ->
                if (files.isEmpty()) {
                    listHandler = RamListHandler(context, HOST_FOLDER)
                    listHandler.start()
                } else showNextFile()
            is RamMessage.DisplayText -> readNextFile()
            is RamMessage.DataFileCommand.ReadLargeDataFile -> {
                val hash = try {
                    // As with listing, a null result leaves the reply ignored until the read
                    // finishes.
                    readHandler.parseReadResponse(deviceMessage)?.getCrcHash()
                } catch (e: Exception) {
                    throw PoiLibFailureException(
                        "File ${deviceMessage.path} could not be read.",
                        3130,
                        e,
                    )
                } ?: return

                // Example: with files ["A","B"], the first hash is stored under "A", fileId
                // becomes 1, and the next Clear shows "B".
                fileHashList.add(PoiDeviceFile(files[fileId], hash))
                fileId++
                context.writeMessage(RamMessage.Display.Clear)
            }
        }
    }

    override fun handlePosMessage(posMessage: PosRequestMessage) {
        logPosMessage(posMessage)
        // While the device is waiting for the screensaver, nothing is sent here.
        if(posMessage.type == PosRequestMessageType.DEVICE_FILES_INFO && !context.waitingForScreensaver()) {
            context.writeMessage(RamMessage.Display.StopIdleScreen)
        }
    }

    private fun showNextFile() {
        if (fileId < files.size) {
            context.writeMessage(
                RamMessage.DisplayText(
                    context.config.language.fileRead(
                        files[fileId]
                    )
                )
            )
        } else fileReadComplete()
    }

    private fun readNextFile() {
        if (fileId < files.size) {
            readHandler = RamReadHandler(context, HOST_FOLDER + files[fileId])
            readHandler.start()
        } else fileReadComplete()
    }

    private fun fileReadComplete() {
        context.logger.d("Returning to ${if (deviceOnline) "online" else "offline"} state!")
        setEvent(
            RequestCompletePoiEvent(
                RequestCompletePoiEvent.ResultType.DEVICE_FILES_INFO,
                PoiDeviceFilesData(fileHashList)
            )
        )
        if (deviceOnline) setNextState(OnlineState(context))
        else setNextState(OfflineState(context, clearScreenOnInit = true, sendLaneClosedInit = false))
    }

    /**
     * Errors return to the same state that normal completion chooses.
     */
    override fun getErrorState(): DeviceState<RamMessage> =
        if (deviceOnline) OnlineState(context)
        else OfflineState(context, clearScreenOnInit = true, sendLaneClosedInit = false)
}
