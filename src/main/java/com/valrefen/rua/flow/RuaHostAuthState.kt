/*
 * Waits for host authorization during a payment. CONTINUE_PAYMENT, accepted only while INACTIVE,
 * stores the payment data, emits AuthRequestEvent and may show an authorizing prompt.
 * AUTHORIZATION, accepted only while AUTHORIZING, stores the host response in the context and
 * proceeds. Device errors are held back and only checked when proceeding. With a postAuthState,
 * the authorization is forwarded and that state takes over; otherwise the response is handled once
 * both the host reply and any prompt reply have arrived.
 */
package com.valrefen.rua.flow

import com.valrefen.poilib.HostResponseData
import com.valrefen.poilib.PaymentData
import com.valrefen.poilib.PoiDeviceProgressMessage
import com.valrefen.poilib.PosRequestMessage
import com.valrefen.poilib.PosRequestMessageType
import com.valrefen.poilib.flow.AuthRequestEvent
import com.valrefen.rua.RuaContext
import com.valrefen.rua.RuaMessage
import com.valrefen.rua.data.DisplayControlScreens
import com.valrefen.rua.log
import com.valnetia.roamreaderunifiedapi.constants.Command

class RuaHostAuthState(
    context: RuaContext,
    private val postAuthState: RuaAbstractState?
) : RuaAbstractState(context) {

    enum class Status {
        INACTIVE,
        AUTHORIZING
    }

    private var status = Status.INACTIVE
    private lateinit var paymentData: PaymentData
    /**
     * True while the reply to the prompt's DisplayText is pending; goToNextState defers handling
     * until it is cleared.
     */
    private var waitingForAuthPromptResponse = false
    /**
     * Both AUTHORIZATION and the DisplayText reply can call goToNextState, so this keeps
     * handleAuthResponseStatus to a single run.
     */
    private var handledAuthStatus = false
    private var storedErrorMessage: RuaMessage? = null

    override fun handlePosMessage(posMessage: PosRequestMessage) {
        when (posMessage.type) {
            PosRequestMessageType.CONTINUE_PAYMENT -> {
                if (status == Status.INACTIVE) {
                    paymentData = posMessage.getData<Any?>() as PaymentData
                    setEvent(AuthRequestEvent(paymentData))
                    context.updateProgress(PoiDeviceProgressMessage.SERVER_COMMUNICATION_STARTED)
                    // The state waits for a DisplayText reply only when there is no postAuthState
                    // and updateDisplay returns true.
                    if (postAuthState == null && context.updateDisplay(DisplayControlScreens.AUTHORIZING_PROMPT)) {
                        waitingForAuthPromptResponse = true
                    }
                    status = Status.AUTHORIZING
                } else {
                    handleUnknownMessageEvent(posMessage)
                }
            }
            PosRequestMessageType.AUTHORIZATION -> {
                if (status == Status.AUTHORIZING) {
                    context.hostResponseData = posMessage.getData<Any?>() as HostResponseData?
                    context.updateProgress(PoiDeviceProgressMessage.SERVER_COMMUNICATION_ENDED)
                    goToNextState(context.hostResponseData!!)
                    status = Status.INACTIVE
                } else {
                    handleUnknownMessageEvent(posMessage)
                }
            }
            else -> super.handlePosMessage(posMessage)
        }
        // Logs the status that results from each POS message.
        logStatus(status.name)
    }

    override fun handleDeviceMessage(deviceMessage: RuaMessage) {
        deviceMessage.log(logger)
        if (!deviceMessage.isSuccess()) {
            logger.w("Got RUA device error during payment flow! Waiting until we get response back before handling.")
            // Only the latest failed message is kept, and it is not acted on until goToNextState.
            storedErrorMessage = deviceMessage
        } else {
            when (deviceMessage.command()) {
                Command.DisplayText -> {
                    waitingForAuthPromptResponse = false
                    // If the prompt reply comes first, there may be no host response yet, and the
                    // later AUTHORIZATION proceeds instead. If AUTHORIZATION comes first, it stops
                    // at the waiting check, and this call completes the response.
                    context.hostResponseData?.let { goToNextState(it) }
                }
                else -> handleUnknownMessageEvent(deviceMessage)
            }
        }
    }

    private fun goToNextState(data: HostResponseData) {
        // Any device error held during the payment flow is passed to throwExceptionIfError before
        // the state moves on.
        storedErrorMessage?.throwExceptionIfError(context, this)
        if (postAuthState != null) {
            passPosRequestMessageToNextState(PosRequestMessage(PosRequestMessageType.AUTHORIZATION, data))
            setNextState(postAuthState)
        } else if (!waitingForAuthPromptResponse && !handledAuthStatus) {
            handleAuthResponseStatus(paymentData, true)
            handledAuthStatus = true
        }
        status = Status.INACTIVE
    }
}
