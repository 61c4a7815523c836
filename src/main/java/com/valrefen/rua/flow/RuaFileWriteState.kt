/*
 * Writes a file sent in a FILE_WRITE request, either into the config directory or, when the
 * request marks it as firmware, onto the reader. The firmware path takes three steps: enable
 * firmware update mode; on the device's success reply, copy the stream to the app cache and pass
 * that path to updateFirmware; on the UpdateFirmware reply, report completion. Status records
 * which step the device replies belong to. The init block installs a progress callback that emits
 * FileWritePoiEvent. Both exit paths, goToNextState and getErrorState, run cleanup and then move
 * to the online or offline state chosen by deviceOnline.
 */
package com.valrefen.rua.flow

import androidx.annotation.VisibleForTesting
import com.valrefen.poilib.FileWriteRequest
import com.valrefen.poilib.FileWriteResponse
import com.valrefen.poilib.PoiLibFailureException
import com.valrefen.poilib.PosRequestMessage
import com.valrefen.poilib.PosRequestMessageType
import com.valrefen.poilib.flow.FileWritePoiEvent
import com.valrefen.poilib.flow.PoiEvent
import com.valrefen.poilib.flow.RequestCompletePoiEvent
import com.valrefen.rua.RuaContext
import com.valrefen.rua.RuaMessage
import com.valrefen.rua.log
import com.valnetia.roamreaderunifiedapi.constants.Command
import com.valnetia.roamreaderunifiedapi.constants.Parameter
import java.io.File
import java.io.FileOutputStream

class RuaFileWriteState(
    context: RuaContext,
    private val deviceOnline: Boolean
) : RuaAbstractState(context) {

    /**
     * handleDeviceMessage dispatches on this, and CANCEL only acts while it is WRITING_FILE.
     */
    var status = Status.INACTIVE
    /**
     * Set only on the firmware path; cleanup deletes it on every exit.
     */
    var cachedFile: File? = null
    private var fileWriteRequest: FileWriteRequest? = null

    enum class Status {
        INACTIVE,
        WAITING_FOR_FIRMWARE_ENABLE,
        WRITING_FILE
    }

    init {
        // The callback dereferences fileWriteRequest with !!, so progress must not be reported
        // before a FILE_WRITE request arrives; cleanup clears the callback again.
        context.fileWriteProgress = { pos: Double ->
            val fileName = fileWriteRequest!!.filename
            setEvent(FileWritePoiEvent(fileName, pos))
        }
    }

    override fun handlePosMessage(posMessage: PosRequestMessage) {
        when (posMessage.type) {
            PosRequestMessageType.FILE_WRITE -> {
                // A null payload fails here, and a payload of another type makes the cast throw.
                fileWriteRequest = posMessage.getData<Any?>() as FileWriteRequest?
                if (fileWriteRequest == null) throw PoiLibFailureException("Invalid FileWriteRequest")
                // A missing "isfirmware" key yields null and falls back to a plain save; only an
                // explicit true starts the firmware path.
                if (fileWriteRequest!!.extraInfo["isfirmware"] as Boolean? ?: false) {
                    status = Status.WAITING_FOR_FIRMWARE_ENABLE
                    logger.i("Enabling Firmware Install Mode!")
                    // The reply returns through ruaMessageResponseHandler into handleDeviceMessage
                    // while status is WAITING_FOR_FIRMWARE_ENABLE.
                    context.deviceManager.enableFirmwareUpdateMode(context.ruaMessageResponseHandler)
                } else saveFile(fileWriteRequest!!)
            }
            PosRequestMessageType.CANCEL -> {
                // A cancel sent while waiting for firmware mode, or when inactive, is ignored.
                if (status == Status.WRITING_FILE) {
                    context.deviceManager.cancelFirmwareUpdate()
                    goToNextState()
                }
            }
            else -> super.handlePosMessage(posMessage)
        }
    }

    override fun handleDeviceMessage(deviceMessage: RuaMessage) {
        deviceMessage.log(logger)
        // Any failed reply aborts the flow, whatever the status, and quotes the device error code
        // or "unknown".
        if (!deviceMessage.isSuccess()) throw PoiLibFailureException("Failed to install firmware: ${deviceMessage.data[Parameter.ErrorCode] ?: "unknown"}")
        when (status) {
            Status.WAITING_FOR_FIRMWARE_ENABLE -> {
                logger.d("Updating firmware using: ${fileWriteRequest!!.filename}")
                // The stream is copied to the cache because the firmware update takes a file path,
                // not a stream; copy errors are only logged and clear cachedFile, hence the null
                // check.
                createCachedFileFromInputStream()
                if (cachedFile == null) {
                    throw PoiLibFailureException("Failed to resolve file")
                }
                // Status changes before updateFirmware is called, so its reply is handled by the
                // WRITING_FILE branch.
                status = Status.WRITING_FILE
                context.deviceManager.updateFirmware(cachedFile!!.absolutePath, context.ruaMessageResponseHandler)
            }
            Status.WRITING_FILE -> {
                // Other successful replies in this status are ignored without an event.
                if (deviceMessage[Parameter.Command] == Command.UpdateFirmware) {
                    logger.i("Success. Waiting for device to power up…")
                    // The reader restarts after a firmware update, so it is treated as removed
                    // before the state changes; the response flag true marks a firmware write.
                    context.onDeviceRemoved()
                    goToNextState()
                    setEvent(
                        RequestCompletePoiEvent(
                            RequestCompletePoiEvent.ResultType.FILE_WRITE_COMPLETE,
                            FileWriteResponse(fileWriteRequest!!.filename, true)
                        )
                    )
                }
            }
            else -> handleUnknownMessageEvent(deviceMessage)
        }
    }

    /**
     * Writes synchronously on the caller's thread and finishes the request in the same call, with
     * the response flag false.
     */
    private fun saveFile(request: FileWriteRequest) {
        status = Status.WRITING_FILE
        // The name is resolved against the config directory and checked, so "../x" or an empty
        // name throws before anything is written.
        val fullPath = requireInside(context.getConfigDir(), File(context.getConfigDir(), request.filename))
        request.inputStream.use { stream ->
            fullPath.outputStream().use { outputStream ->
                stream.copyTo(outputStream)
            }
        }
        context.getConfigDir().walk().forEach { logger.d("${it.absolutePath}: ${fullPath.length()}") }
        goToNextState()
        setEvent(
            RequestCompletePoiEvent(
                RequestCompletePoiEvent.ResultType.FILE_WRITE_COMPLETE,
                FileWriteResponse(request.filename, false)
            )
        )
    }

    /**
     * Errors are caught, any partial file is deleted, and cachedFile is left null so that the
     * caller can report the failure.
     */
    private fun createCachedFileFromInputStream() {
        try {
            val cacheDirPath = context.applicationContext.cacheDir.toString()
            cachedFile = requireInside(
                context.applicationContext.cacheDir,
                File("$cacheDirPath/${fileWriteRequest!!.filename}")
            )

            // using to ensure the file outputstream gets disposed properly
            FileOutputStream(cachedFile!!).use { outputStream ->
                fileWriteRequest!!.inputStream.copyTo(outputStream)
            }
        } catch (e: Exception) {
            logger.e("Error creating file ${e.message}", e)
            cachedFile?.delete()
            cachedFile = null
        }
    }

    /**
     * Canonical paths resolve ".." and links, and Path.startsWith compares whole components, so
     * "/cache2/a" is not inside "/cache". A target equal to the base (an empty name) is rejected.
     */
    private fun requireInside(baseDir: File, file: File): File {
        val base = baseDir.canonicalFile.toPath()
        val target = file.canonicalFile.toPath()
        if (target == base || !target.startsWith(base)) {
            throw PoiLibFailureException("Invalid file name: ${file.name}")
        }
        return file
    }

    override fun getErrorState(): RuaAbstractState {
        cleanup()
        // The firmware update is cancelled whatever the current status is.
        context.deviceManager.cancelFirmwareUpdate()
        return handleNextState()
    }

    private fun goToNextState() {
        cleanup()
        setNextState(handleNextState())
    }

    private fun cleanup() {
        status = Status.INACTIVE
        context.fileWriteProgress = null
        cachedFile?.delete()
    }

    private fun handleNextState(): RuaAbstractState {
        return if (deviceOnline) {
            RuaOnlineState(context)
        } else {
            RuaOfflineState(context)
        }
    }

    @VisibleForTesting
    fun getEventForTesting(): PoiEvent? {
        return event
    }
}
