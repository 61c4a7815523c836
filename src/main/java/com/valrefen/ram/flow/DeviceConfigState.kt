/*
 * Handles device configuration requests on top of the inherited file-write flow. A CONFIG write
 * updates one section:setting pair in the in-memory config. When updateSetting returns true, the
 * whole config is sent as a file, and the write's completion hook ends the request. A READ_CONFIG
 * request is answered at once from the in-memory config. Finishing a write reports
 * SET_CONFIG_COMPLETE and moves to the online or offline state chosen by deviceOnline.
 */
package com.valrefen.ram.flow

import com.valrefen.poilib.ConfigReadRequest
import com.valrefen.poilib.ConfigReadResult
import com.valrefen.poilib.ConfigReadResult.ConfigReadEntry
import com.valrefen.poilib.ConfigWriteRequest
import com.valrefen.poilib.FileWriteRequest
import com.valrefen.poilib.PosRequestMessage
import com.valrefen.poilib.PosRequestMessageType.CONFIG
import com.valrefen.poilib.PosRequestMessageType.READ_CONFIG
import com.valrefen.poilib.flow.RequestCompletePoiEvent
import com.valrefen.poilib.flow.RequestCompletePoiEvent.ResultType
import com.valrefen.ram.RamContext
import java.io.ByteArrayInputStream
import java.util.HashMap

internal class DeviceConfigState(
    context: RamContext,
    deviceOnline: Boolean
) : FileWriteState(context, deviceOnline) {

    override fun handlePosMessage(posMessage: PosRequestMessage) {
        logPosMessage(posMessage, "N/A")
        when (posMessage.type) {
            CONFIG -> {
                val configWriteRequest = posMessage.getData<Any?>() as ConfigWriteRequest
                val posFullKey = configWriteRequest.key
                val posKeys = posFullKey.split(":")
                val settingValue = configWriteRequest.inputValue

                // The key must split into exactly two parts on the colon. "A:B" passes, while "A"
                // or "A:B:C" fails with IllegalArgumentException.
                require(posKeys.size == 2) { "Invalid Config Key" }

                // When updateSetting returns false, the file write is skipped, but the request is
                // still reported as SET_CONFIG_COMPLETE.
                if (context.config.updateSetting(posKeys[0], posKeys[1], settingValue))
                    writeDeviceConfigFile(
                        "RAMCONFIG.INI",
                        context.config.toFileString()
                    )
                else configComplete(false)
            }
            READ_CONFIG -> {
                val configReadRequest = posMessage.getData<Any?>() as ConfigReadRequest
                setEvent(
                    RequestCompletePoiEvent(
                        ResultType.READ_CONFIG_COMPLETE,
                        getConfigReadResult(configReadRequest.keys)
                    )
                )
            }
            else -> super.handlePosMessage(posMessage)
        }
    }

    private fun getConfigReadResult(keys: List<String>) =
        keys.map {
            // A key with no colon makes section[1] throw, and any parts after the second are
            // ignored.
            val section = it.split(":")
            val sectionConfig = section[0]
            val settingConfig = section[1]
            val value = context.config.getValueStringOrNull(sectionConfig, settingConfig)
            // A missing value becomes a FailureEntry, so one unknown key does not fail the whole
            // read.
            value?.let { configValue ->
                ConfigReadEntry.SuccessEntry(it, configValue)
            } ?: ConfigReadEntry.FailureEntry(it)
        }.toTypedArray().let {
            ConfigReadResult(it)
        }

    private fun writeDeviceConfigFile(fileName: String, content: String) =
        content.toByteArray().let { byteArray ->
            startWriteRequest(
                FileWriteRequest(
                    fileName, ByteArrayInputStream(byteArray), byteArray.size.toLong(), HashMap()
                )
            )
        }

    /**
     * This is the completion hook of the inherited write flow, so a finished file write also ends
     * through configComplete.
     */
    override fun fileComplete() = configComplete()

    private fun configComplete(success: Boolean = true) {
        context.config.logConfig(context.logger)

        context.logger.d("Returning to ${if (deviceOnline) "online" else "offline"} state!")
        setEvent(RequestCompletePoiEvent(ResultType.SET_CONFIG_COMPLETE, null))
        // The target state follows the deviceOnline flag given at construction. Offline returns
        // pass false for both extra OfflineState arguments.
        if (deviceOnline) setNextState(OnlineState(context))
        else setNextState(OfflineState(context, false, false))
    }
}
