package com.valrefen.fcc.pal.engine

import com.valrefen.fcc.pal.parser.PalHistory
import com.valrefen.logger.Logger
import com.valrefen.poilib.ConfigReadResult
import com.valrefen.poilib.FileWriteResponse
import com.valrefen.poilib.file.PoiDeviceFilesData
import com.valrefen.poilib.flow.ErrorPoiEvent
import com.valrefen.poilib.flow.FileWritePoiEvent
import com.valrefen.poilib.flow.InformationalPoiEvent
import com.valrefen.poilib.flow.PoiEvent
import com.valrefen.poilib.flow.PoiEventType
import com.valrefen.poilib.flow.RequestCompletePoiEvent

/**
 * Base for engine callbacks; rebootPending stays true once set, because nothing here ever clears
 * it.
 */
internal abstract class PalEngineCallbacks {
    //Indicate that the device is about to reboot, so we shouldn't show errors that look like they come from a disconnect/reboot
    var rebootPending = false

    /**
     * Called to indicate that a reboot is pending. Stores the current PAL state as pending.
     */
    fun notifyOfPendingReboot(state: PalEngineState) {
        // Set before storing so a channel-broken error that arrives during the store is already
        // ignored.
        rebootPending = true
        storePendingPal(state)
    }

    /**
     * Called if an error or other unexpected thing happens and callbacks should be notified.
     */
    abstract fun onFailure(response: PalUpdateFailureResponse)

    /**
     * Called when a pal engine has finished.
     */
    abstract fun onComplete(response: PalUpdateCompleteResponse)

    abstract fun storePendingPal(state: PalEngineState)

    /**
     * Called by an engine to indicate that it is better to wait for this engine to finish and call back before
     * continuing to use callbacks to process other activities.
     */
    abstract fun waitForResult(state: PalEngineState, callbacks: PalEngineCallbacks)

    /**
     * Generalized method of handling poiflow events while the pal engine is talking to the device.
     */
    fun handleEventDuringPal(event: PoiEvent, state: PalEngineState, callbacks: PalEngineCallbacks, history: PalHistory, logger: com.valrefen.logger.Logger) {
        // Only REQUEST_COMPLETE advances the engine; progress, informational and ignored errors
        // leave the command sequence where it is.
        when (event.getType()) {
            PoiEventType.REQUEST_COMPLETE -> {
                val requestComplete = event as RequestCompletePoiEvent
                when (requestComplete.resultType) {
                    RequestCompletePoiEvent.ResultType.SET_CONFIG_COMPLETE -> logger.i("Set Config Complete.")
                    RequestCompletePoiEvent.ResultType.READ_CONFIG_COMPLETE -> PalVerifyHelper.validateConfig(requestComplete.getData<Any>() as ConfigReadResult, state, logger)
                    RequestCompletePoiEvent.ResultType.FILE_WRITE_COMPLETE -> {
                        // Data may be null here, so the cast is nullable and a null response falls
                        // through to the next command.
                        val fileResponse = requestComplete.getData<Any>() as FileWriteResponse?
                        if (fileResponse != null && fileResponse.isFirmware) {
                            //If this is a firmware update, we need to stop immediately, the device will reboot.
                            notifyOfPendingReboot(state)
                            // Returns without running the next command: the device is about to
                            // reboot, and sending more would fail on the broken channel.
                            return
                        }
                    }
                    RequestCompletePoiEvent.ResultType.DEVICE_FILES_INFO -> PalVerifyHelper.validateFiles(requestComplete.getData<Any>() as PoiDeviceFilesData, state, logger)
                    else -> {
                        // Unexpected completions are only logged; the engine still moves on to the
                        // next command.
                        logger.w("Got unexpected request complete event during PAL: ${requestComplete.resultType.name}")
                    }
                }
                //Continue with the next command
                PalEngine.runNextCommand(state, history, callbacks, logger)
            }
            PoiEventType.REQUEST_FAILED -> {
                // 8004 and 8007 are the only codes skipped; every other code ends the run through
                // onFailure.
                val errorCode = event.getValue<ErrorPoiEvent>().errorCode
                // 8004: channel broken
                if (rebootPending && errorCode == 8004) {
                    //We got a channel broken message in response to the device rebooting. This is what we expect!
                    logger.i("Ignoring channel broken message since we were expecting a device reboot!")
                    // Channel broken is tolerated only after a firmware write set rebootPending;
                    // otherwise it is a real failure.
                    return //ignore this message if we're expecting a reboot, otherwise we should error out
                }
                // 8007: lane open
                if (errorCode == 8007) {
                    // Lane open is always ignored during PAL, whether or not a reboot is pending.
                    logger.i("Ignoring lane open error since we are working on PAL!")
                    return //this error is expected while working on PAL
                }
                // Attach the driver's exception, if any, to the failure.
                val exception = (event as? ErrorPoiEvent)?.exception

                // The exception is null when the event is not an ErrorPoiEvent; the failure is
                // still reported.
                logger.e("PAL error", exception)
                // Failure carries the live manifestProgress list, so results collected so far go
                // with it.
                callbacks.onFailure(
                    PalUpdateFailureResponse(
                        state.id,
                        PalUpdateOperationFailedException("POI request failed: $event", exception),
                        state.manifestProgress
                    )
                )
            }
            PoiEventType.FILE_PROGRESS -> {
                val fileEvent = event as FileWritePoiEvent
                // percentDone is a fraction; 0.456 becomes 45 because toInt truncates.
                val progress = (fileEvent.percentDone * 100).toInt()
                logger.i("File ${fileEvent.filename} write is $progress% complete...")
            }
            PoiEventType.INFORMATIONAL -> logger.d((event as InformationalPoiEvent).message)
            else -> {
                // nop
            }
        }
    }

}
