/*
 * Engine callbacks for a PAL update that clean up the executor's PAL state before telling the
 * caller the outcome. onComplete treats any manifest error as a failure. Both outcomes remove the
 * lane listener, call cleanupPalTransactionData with openAfterPalReboot, and only then call the
 * caller's callbacks, so the lane is free when the caller hears. Between commands, waitForResult
 * updates the pending commands, reopens the lane if it closes, and runs the next command once it
 * reopens. storePendingPal saves the state under the device serial number.
 */
package com.valrefen.fcc

import android.content.Context
import com.valrefen.fcc.pal.engine.PalEngine
import com.valrefen.fcc.pal.engine.PalEngineCallbacks
import com.valrefen.fcc.pal.engine.PalEngineState
import com.valrefen.fcc.pal.engine.PalUpdateCallbacks
import com.valrefen.fcc.pal.engine.PalUpdateCompleteResponse
import com.valrefen.fcc.pal.engine.PalUpdateFailureResponse
import com.valrefen.fcc.pal.engine.PalUpdateOperationFailedException
import com.valrefen.fcc.pal.engine.PalUpdateSuccessResponse
import com.valrefen.fcc.pal.engine.PendingPalCommands
import com.valrefen.poilib.AbstractLaneManager
import com.valrefen.poilib.LaneStatusListener
import com.valrefen.poilib.flow.PoiEventListener

internal class FccLaneExecutorWrapPalCallbacksForCleanupClosure internal constructor(
    private val executor: FccLaneExecutor,
    private val laneManager: AbstractLaneManager<Int>,
    private val context: Context,
    palCallbacks: PalUpdateCallbacks?)
    : PalEngineCallbacks()
{
    override fun onComplete(response: PalUpdateCompleteResponse)
    {
        //Determine if we need to call onSuccess or onFailure
        if (response.state.hasManifestErrors())
        {
            // Reported with the state's id and manifestProgress, so the caller sees which
            // manifests finished.
            onFailure(PalUpdateFailureResponse(
                response.state.id,
                PalUpdateOperationFailedException("At least one manifest failed to install.", null),
                response.state.manifestProgress
            ))
        }
        else onSuccess(response)
    }

    fun onSuccess(response: PalUpdateCompleteResponse)
    {
        //Good to go, proceed as normal
        laneManager.removeLaneListener(executor.lane.laneId)
        rebootPending = false
        // executor.id is turned into a string and used as the PAL directory name, so cleanup has
        // to run before anything else clears id.
        executor.cleanupPalTransactionData(executor.openAfterPalReboot,
            context, executor.id.toString())
        updateCallbacks?.onSuccess(
            PalUpdateSuccessResponse(response.state.id, response.state.manifestProgress))
    }

    override fun onFailure(response: PalUpdateFailureResponse)
    {
        laneManager.removeLaneListener(executor.lane.laneId)
        rebootPending = false
        executor.cleanupPalTransactionData(executor.openAfterPalReboot, context,
            executor.id.toString())
        updateCallbacks?.onFailure(response)
    }

    override fun waitForResult(state: PalEngineState, callbacks: PalEngineCallbacks)
    {
        //Keep the stored pending commands in step with the current engine position
        executor.pendingPalCommands?.apply {
            manifestId = state.manifestId
            commandId = state.commandId
            level = state.level
        }

        executor.laneStatusListener?.addPalStatusListener(executor.lane.laneId,
            object : LaneStatusListener<Int>
            {
                // Restores defaultPalListener before continuing, so any later open event does not
                // run the next command a second time.
                override fun onLaneOpened(laneId: Int)
                {
                    executor.laneStatusListener?.addPalStatusListener(
                        executor.lane.laneId, executor.defaultPalListener)

                    PalEngine.runNextCommand(state, executor.fccConfigHolder.palHistory,
                        callbacks, executor.logger)
                }

                // A closed lane is reopened at once, which leads to onLaneOpened and then the next
                // command.
                override fun onLaneClosed(laneId: Int)
                {
                    //Make sure it comes back up if it goes down
                    state.driver.openLane()
                }
            })
        // Device events during the update go to handleEventDuringPal with this engine state and
        // these callbacks, replacing the lane's previous listener.
        laneManager.setLaneListener(executor.lane.laneId, true,
            PoiEventListener { event ->
                val history = executor.fccConfigHolder.palHistory
                val logger = executor.logger
                handleEventDuringPal(event, state, callbacks, history, logger)
            })
    }

    override fun storePendingPal(state: PalEngineState)
    {
        //Store the pending commands against the device serial number
        executor.logger.d("Attempting to store commands for id ${state.id}")
        // Nothing is stored when the device reports no serial number.
        executor.lane.driver.underlyingDevice.properties.serialNumber?.let {
            PendingPalCommands.storePalPendingCommands(it, state, context, executor.logger)
        }
    }

    var updateCallbacks: PalUpdateCallbacks? = palCallbacks
}
