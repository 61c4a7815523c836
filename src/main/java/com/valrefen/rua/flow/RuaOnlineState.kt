/*
 * Drives the reader while it is online and idle between transactions, taking POS requests and
 * device replies. On init it resets the transaction and may report the lane as opened. It then
 * either waits for a DisplayText reply or finishes at once through initComplete, which starts the
 * idle poll and replays a request held during the wait. Payment, card read and file write requests
 * stop the idle poll and move to another state, and close lane moves to the offline state. A
 * device poll blocks all other requests until its battery reply arrives.
 */
package com.valrefen.rua.flow

import com.valrefen.poilib.PosRequestMessage
import com.valrefen.poilib.PosRequestMessageType
import com.valrefen.poilib.flow.InformationalPoiEvent
import com.valrefen.poilib.flow.RequestCompletePoiEvent
import com.valrefen.rua.RuaContext
import com.valrefen.rua.RuaMessage
import com.valrefen.rua.data.DisplayControlScreens
import com.valrefen.rua.log
import com.valnetia.roamreaderunifiedapi.constants.Command
import com.valnetia.roamreaderunifiedapi.constants.Parameter

class RuaOnlineState(context: RuaContext, private val sendLaneOpenMessageOnInit: Boolean = false, private val delayInitForPrompt: Boolean = false) : RuaAbstractState(context) {

    /**
     * Holds only the latest request that came in while status was not INACTIVE, since a later one
     * overwrites it; initComplete replays it and then clears it.
     */
    var pendingPosRequestMessage: PosRequestMessage? = null

    /**
     * True from a POLL_DEVICE request until the battery reply, and while it is set every POS
     * request is rejected with an informational event rather than held.
     */
    private var isWaitingOnPollResult: Boolean = false

    /**
     * Tracks the init wait, and each DisplayText reply moves it one step: WAITING_PROMPT_END, then
     * WAITING_FOR_IDLE_SCREEN, then INACTIVE through initComplete.
     */
    var status = Status.INACTIVE

    enum class Status {
        INACTIVE,
        WAITING_PROMPT_END,
        WAITING_FOR_IDLE_SCREEN
    }

    override fun init() {
        context.logger.d("Transitioned back into RuaOnlineState")
        context.resetTransaction()
        if (sendLaneOpenMessageOnInit) {
            context.poiDeviceCallbacks?.onLaneOpened(context.ruaDevice)
        }

        when {
            delayInitForPrompt -> {
                context.addDelay(5_000)
                // The prompt wait ends on the next DisplayText reply, which then asks for the idle
                // screen.
                status = Status.WAITING_PROMPT_END
            }
            // A true result means a DisplayText reply is awaited before init completes; on false,
            // init completes now.
            context.updateDisplay(DisplayControlScreens.SECURED_BY_VALREFEN) -> {
                status = Status.WAITING_FOR_IDLE_SCREEN
            }
            else -> {
                initComplete()
            }
        }
    }

    private fun initComplete(){
        context.startIdlePollIfNeeded()

        // Must be INACTIVE before the replay, or handlePosMessage would just store the message
        // again.
        status = Status.INACTIVE

        pendingPosRequestMessage?.let { handlePosMessage(it) }
        pendingPosRequestMessage = null
    }

    override fun handlePosMessage(posMessage: PosRequestMessage) {
        // The poll check comes first, so a request during a poll is rejected even when init is
        // still waiting.
        if (isWaitingOnPollResult) {
            event = InformationalPoiEvent("Pos request ignored because in middle of op: POLLING.")
            return
        } else if (status != Status.INACTIVE) {
            pendingPosRequestMessage = posMessage
            return
        }

        when (posMessage.type) {
            PosRequestMessageType.DEVICE_REMOVED -> {
                super.handlePosMessage(posMessage)
                return
            }
            PosRequestMessageType.OPEN_LANE -> {
                event = InformationalPoiEvent("Lane already opened.")
                logger.i("Lane already opened.")
                return
            }
            PosRequestMessageType.CLOSE_LANE -> {
                context.poiDeviceCallbacks?.onLaneClosed(context.ruaDevice)

                // Uses setNextState directly, so unlike nextState it does not stop the idle poll.
                setNextState(RuaOfflineState(context))
                return
            }
            PosRequestMessageType.PAYMENT,
            PosRequestMessageType.CARD_READ -> {
                // The request is handed on first, and nextState then stops the idle poll and
                // switches state.
                passPosRequestMessageToNextState(posMessage)

                nextState(RuaCardReadState(context))
                return
            }
            PosRequestMessageType.CANCEL -> {
                event = InformationalPoiEvent("Ignoring cancel event.")
                logger.i("Ignoring cancel event.")
                return
            }
            PosRequestMessageType.POLL_DEVICE -> {
                // The shared flag lets only one battery request be outstanding, so a second poll
                // sends nothing and waits for the same reply.
                if (context.isWaitingOnBtPoll.compareAndSet(false, true)) {
                    context.deviceManager.getBatteryLevelWithChargingStatus(context.ruaMessageResponseHandler)
                }

                isWaitingOnPollResult = true
                return
            }
            PosRequestMessageType.FILE_WRITE -> {
                passPosRequestMessageToNextState(posMessage)

                nextState(RuaFileWriteState(context, true))
                return
            }
            PosRequestMessageType.REBOOT -> {
                context.configurationManager.resetDevice(context.ruaMessageResponseHandler)
                return
            }
            else -> handleUnknownMessageEvent(posMessage)
        }
    }

    /**
     * Stops the idle poll before any state change made through this helper.
     */
    private fun nextState(state: RuaAbstractState){
        context.stopIdlePollIfNeeded()

        setNextState(state)
    }

    override fun handleDeviceMessage(deviceMessage: RuaMessage) {
        val command = deviceMessage[Parameter.Command]

        // Battery replies are left out of the log, but every other reply is logged.
        if(command != Command.BatteryInfoWithChargingStatus) {
            deviceMessage.log(logger)
        }

        deviceMessage.throwExceptionIfError(context, this)

        when (command) {
            Command.BatteryInfoWithChargingStatus -> {
                // Cleared on success and on failure alike, so the next poll can send a new
                // request.
                context.isWaitingOnBtPoll.set(false)
                if (!deviceMessage.isSuccess()) {
                    logger.e("Failed to get battery information!")
                } else {
                    context.updateBatteryInfo(deviceMessage)
                }

                // Only a battery reply that answers a POLL_DEVICE from this state raises
                // POLL_COMPLETE; other battery replies only update the battery info.
                if (isWaitingOnPollResult) {
                    event = RequestCompletePoiEvent(RequestCompletePoiEvent.ResultType.POLL_COMPLETE,
                            "Device is available")

                    isWaitingOnPollResult = false
                }
            }
            Command.EMVTransactionStop -> {
            }
            Command.ResetDevice -> {
                deviceMessage.log(context.logger)
            }
            // On a DisplayText reply, the prompt wait asks for the idle screen, or completes at
            // once if no screen update is pending, and the idle-screen wait completes init.
            Command.DisplayText -> when(status) {
                Status.WAITING_PROMPT_END -> {
                    if (context.updateDisplay(DisplayControlScreens.SECURED_BY_VALREFEN)) {
                        status = Status.WAITING_FOR_IDLE_SCREEN
                    } else {
                        initComplete()
                    }
                }
                Status.WAITING_FOR_IDLE_SCREEN -> {
                    initComplete()
                }
                Status.INACTIVE -> {}
            }
            else -> handleUnknownMessageEvent(deviceMessage)
        }
    }
}
