/*
 * Runs an open lane on a RAM device. POS requests either move to a dedicated state (payment,
 * refund, card read, tip prompt, file and config work) or get short device exchanges here for
 * polling, reboot and raw pass-through messages. init resets the transaction data and brings the
 * device to the idle screen, stopping an active reader first. While the context waits for the
 * screensaver, an incoming request is parked and replayed when the IdleScreen reply arrives.
 * status tracks the one exchange in flight, so a poll or reboot only starts while idle.
 */
package com.valrefen.ram.flow

import com.valrefen.poilib.PaymentOptions
import com.valrefen.poilib.PaymentTransactionType
import com.valrefen.poilib.PoiDeviceProgressMessage
import com.valrefen.poilib.PoiLibFailureException
import com.valrefen.poilib.PosRequestMessage
import com.valrefen.poilib.PosRequestMessageType.CARD_READ
import com.valrefen.poilib.PosRequestMessageType.CLOSE_LANE
import com.valrefen.poilib.PosRequestMessageType.CONFIG
import com.valrefen.poilib.PosRequestMessageType.DEVICE_FILES_INFO
import com.valrefen.poilib.PosRequestMessageType.DEVICE_REMOVED
import com.valrefen.poilib.PosRequestMessageType.EMV_CONFIG
import com.valrefen.poilib.PosRequestMessageType.FILE_WRITE
import com.valrefen.poilib.PosRequestMessageType.PAYMENT
import com.valrefen.poilib.PosRequestMessageType.POLL_DEVICE
import com.valrefen.poilib.PosRequestMessageType.PROMPT_TIP
import com.valrefen.poilib.PosRequestMessageType.READ_CONFIG
import com.valrefen.poilib.PosRequestMessageType.REBOOT
import com.valrefen.poilib.PosRequestMessageType.SEND_MESSAGE
import com.valrefen.poilib.file.PoiDeviceFilesRequest
import com.valrefen.poilib.flow.InformationalPoiEvent
import com.valrefen.poilib.flow.RequestCompletePoiEvent
import com.valrefen.ram.RamContext
import com.valrefen.ram.RamMessage
import com.valrefen.ram.RamMessage.Display.IdleScreen
import com.valrefen.ram.RamMessage.Emv.Stop
import com.valrefen.ram.RamMessage.Reader.ReadDateTime
import com.valrefen.ram.RamMessage.Reader.ResetPINPad

@Suppress("MemberVisibilityCanBePrivate")
class OnlineState(
    context: RamContext,
    private val sendLaneOpenOnInit: Boolean = false,
    private val showIdleScreen: Boolean = true
) : AbstractRamState(context) {
    private var status = Status.INACTIVE
    /**
     * The last message sent for SEND_MESSAGE; a reply equal to it goes back to the POS as
     * DIRECT_MESSAGE, and it is null while no pass-through is pending.
     */
    private var rawMessage: RamMessage? = null
    /**
     * Holds only one request; a second one that arrives before the IdleScreen reply replaces the
     * first.
     */
    private var pendingPosMessage: PosRequestMessage? = null

    @Throws(PoiLibFailureException::class)
    override fun init() {
        context.resetTransactionData()
        if (sendLaneOpenOnInit) {
            context.deviceCallbacks?.onLaneOpened(context.device)
        }

        // A reader that is still active is stopped first, and the Stop reply then shows the idle
        // screen, so showIdleScreen only matters when no reader was active.
        if (context.readerActive) {
            context.writeMessage(Stop)
        } else if (showIdleScreen) {
            context.writeMessage(IdleScreen)
        }

    }

    @Throws(PoiLibFailureException::class)
    override fun handlePosMessage(posMessage: PosRequestMessage) {
        logPosMessage(posMessage, status.name)
        // Hold the request until the idle screen has been shown
        if (context.waitingForScreensaver()) {
            context.logger.d("Pending Idle")
            pendingPosMessage = posMessage
            return
        }
        when (posMessage.type) {
            // OfflineState's defaults report the lane as closed on init.
            CLOSE_LANE -> setNextState(OfflineState(context))
            PAYMENT -> {
                val paymentOptions = posMessage.getData<Any?>() as PaymentOptions
                // Only REFUND goes to EmvRefundState; every other transaction type goes through
                // EmvReadState.
                if (paymentOptions.transactionType == PaymentTransactionType.REFUND) {
                    setNextState(EmvRefundState(context, posMessage, paymentOptions))
                } else {
                    setNextState(EmvReadState(context, posMessage, paymentOptions))
                }
            }
            CARD_READ -> setNextState(CardReadState(context, posMessage))
            FILE_WRITE -> {
                passPosRequestMessageToNextState(posMessage)
                setNextState(FileWriteState(context, true))
            }
            // A poll that arrives while another exchange runs gets no reply from this state.
            POLL_DEVICE -> {
                when (status) {
                    Status.INACTIVE -> {
                        status = Status.GET_DATE
                        context.writeMessage(RamMessage.Reader.ReadDateTime)
                    }
                    else -> {}
                }
            }
            REBOOT -> {
                when (status) {
                    Status.INACTIVE -> {
                        context.writeMessage(ResetPINPad)
                    }
                    else -> {}
                }
            }
            EMV_CONFIG -> {
                // Element 0 is the contact config and element 1 the contactless one; any other
                // size throws before the state changes.
                val emvFiles = posMessage.getData<Any?>() as Array<String>
                if (emvFiles.size != 2) {
                    throw IllegalArgumentException("Invalid EMV Data")
                }

                passPosRequestMessageToNextState(posMessage)
                setNextState(
                    EmvConfigState(
                        context = context,
                        deviceOnline = true,
                        clessConfigString = emvFiles[1],
                        contactConfigString = emvFiles[0]
                    )
                )
            }
            READ_CONFIG,
            CONFIG -> {
                passPosRequestMessageToNextState(posMessage)
                setNextState(DeviceConfigState(context, true))
            }
            DEVICE_FILES_INFO -> {
                // A null request body gives an empty array instead of failing.
                val files = (posMessage.getData<Any?>() as PoiDeviceFilesRequest?)?.files?.toTypedArray() ?: emptyArray()
                passPosRequestMessageToNextState(posMessage)
                setNextState(FileReadState(context, true, files))
            }
            DEVICE_REMOVED -> {
                handleDeviceRemovedEvent()
            }
            SEND_MESSAGE -> {
                // The cast requires the request body to be a RamMessage.
                rawMessage = posMessage.getData<Any?>() as RamMessage
                context.writeMessage(rawMessage!!)
                status = Status.WAITING_FOR_DIRECT_MESSAGE
            }
            PROMPT_TIP -> {
                setNextState(TipPromptState(context, posMessage))
            }
            else -> setEvent(InformationalPoiEvent("Currently unable to handle message: ${posMessage.type.name}"))
        }
    }

    @Throws(PoiLibFailureException::class)
    override fun handleDeviceMessage(deviceMessage: RamMessage) {
        logDeviceMessage(deviceMessage, status.name)
        when (deviceMessage) {
            // Checked first, so a reply equal to a pass-through message is reported to the POS
            // even if it would also match Stop, IdleScreen or the others. With rawMessage null
            // this branch never matches, because deviceMessage is non-null.
            rawMessage -> {
                setEvent(
                    RequestCompletePoiEvent(
                        RequestCompletePoiEvent.ResultType.DIRECT_MESSAGE,
                        deviceMessage.deviceResponse
                    )
                )
                rawMessage = null
                status = Status.INACTIVE
            }
            is Stop -> {
                context.readerActive = false
                context.writeMessage(IdleScreen)
            }
            is IdleScreen -> {
                status = Status.INACTIVE

                // A parked request is replayed once and then cleared, and the return skips the
                // IDLE progress notification.
                pendingPosMessage?.let {
                    handlePosMessage(it)
                    pendingPosMessage = null

                    return
                }
                context.logger.v("Reset to idle screen!")
                context.progressListener?.onProgressMessage(PoiDeviceProgressMessage.IDLE)
            }
            is ReadDateTime -> {
                status = Status.INACTIVE
                setEvent(RequestCompletePoiEvent(RequestCompletePoiEvent.ResultType.POLL_COMPLETE, "Device is available"))
            }
            is ResetPINPad -> {
                context.logger.i("Device is rebooting")
            }
            else -> setEvent(InformationalPoiEvent("Currently unable to handle message: ${deviceMessage.javaClass.simpleName}"))
        }
    }

    private enum class Status {
        INACTIVE,
        GET_DATE,
        WAITING_FOR_DIRECT_MESSAGE
    }

}
