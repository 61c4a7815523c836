/*
 * Base state for a card-reader payment state machine. It sends cancel and device-removal POS
 * requests to shared handlers and logs any messages a concrete state cannot handle. It also turns
 * the host authorization response into a completion or error event, then moves to a new
 * RuaOnlineState. Subclasses supply handleDeviceMessage and call the protected helpers, which read
 * and write the shared RuaContext and set the event and next state. delayForPrompt carries a
 * display-prompt delay from this state into every RuaOnlineState it creates.
 */
package com.valrefen.rua.flow

import com.valrefen.logger.Logger
import com.valrefen.poilib.AuthorizationStatus
import com.valrefen.poilib.FinalPaymentResult
import com.valrefen.poilib.ModifiedPaymentData
import com.valrefen.poilib.OfflineApprovalRule
import com.valrefen.poilib.PaymentData
import com.valrefen.poilib.PoiDeviceProgressMessage
import com.valrefen.poilib.PoiLibFailureException
import com.valrefen.poilib.PosRequestMessage
import com.valrefen.poilib.PosRequestMessageType
import com.valrefen.poilib.chip.ChipTagHolder
import com.valrefen.poilib.flow.DeviceState
import com.valrefen.poilib.flow.ErrorPoiEvent
import com.valrefen.poilib.flow.InformationalPoiEvent
import com.valrefen.poilib.flow.PoiEvent
import com.valrefen.poilib.flow.RequestCompletePoiEvent
import com.valrefen.rua.RuaContext
import com.valrefen.rua.RuaMessage
import com.valrefen.rua.card.RuaCardData
import com.valrefen.rua.data.DisplayControlScreens

import java.math.BigDecimal

/**
 * Timeout passed to transactionManager.waitForCardRemoval by waitForCardRemoval.
 */
const val CARD_REMOVAL_TIMEOUT_IN_SECONDS = 2

abstract class RuaAbstractState(val context: RuaContext) : DeviceState<RuaMessage>() {

    /**
     * Set only by handleAuthResponseStatus when showPrompt is true, from the result of
     * context.updateDisplay, and then handed to the RuaOnlineState built there and in
     * getErrorState.
     */
    var delayForPrompt = false

    val logger: Logger
        get() = context.logger

    override fun getErrorState(): RuaAbstractState = RuaOnlineState(context, delayInitForPrompt = delayForPrompt)

    @Throws(PoiLibFailureException::class)
    override fun handlePosMessage(posMessage: PosRequestMessage) {
        // Only CANCEL and DEVICE_REMOVED get handling here; every other type is just logged. The
        // Boolean from handleCancelEvent is dropped on this path.
        when (posMessage.type) {
            PosRequestMessageType.CANCEL -> handleCancelEvent()
            PosRequestMessageType.DEVICE_REMOVED -> handleDeviceRemovedEvent()
            else -> handleUnknownMessageEvent(posMessage)
        }
    }

    protected fun handleUnknownMessageEvent(posMessage: PosRequestMessage) {
        logger.i("Currently unable to POS handle message: '${posMessage.type.name}' in state: '${this.javaClass.canonicalName}'")
    }

    protected fun handleUnknownMessageEvent(deviceMessage: RuaMessage) {
        when {
            deviceMessage.poiDeviceProgressMessage != null -> logger.i("Currently unable to handle progress message in state '${this.javaClass.canonicalName}': PoiDeviceProgressMessage: '${deviceMessage.poiDeviceProgressMessage}.")
            // Logging happens only when throwExceptionIfError returns false; when it returns true,
            // nothing is logged.
            !deviceMessage.throwExceptionIfError(context, this) -> logger.i(with(deviceMessage) { "Currently unable to handle device message in state '${this@RuaAbstractState.javaClass.canonicalName}': Command: '${command()}', ResponseCode: '${responseCode()}', ErrorCode: '${errorCode()}', ResponseType: '${responseType()}', ErrorDetails: '${errorDetails()}', PoiDeviceProgressMessage: '${this.poiDeviceProgressMessage}'" })
        }
    }

    /**
     * Once a transaction has started, cancel is refused: an informational event is set and false
     * is returned. Otherwise the last command is cancelled and true is returned.
     */
    protected fun handleCancelEvent(): Boolean {
        val handled: Boolean
        if (context.hasInitiatedTransaction) {
            handled = false
            event = InformationalPoiEvent("Ignoring cancel event while a transaction has started.")
        } else {
            handled = true
            context.transactionManager.cancelLastCommand()
        }
        return handled
    }

    protected fun handleDeviceRemovedEvent() {
        // During a transaction, the removal is only recorded in the context so the lane stays open
        // until the host replies. Outside one, it throws with code 8004.
        if (context.hasInitiatedTransaction) {
            context.hasReceivedDisconnectionEvent = true
            context.logger.w("Device was removed during a transaction! Must wait until host response is received before closing lane.")
        } else {
            throw PoiLibFailureException("Device was removed!", 8004)
        }
    }

    protected fun handleAuthResponseStatus(data: PaymentData?, showPrompt: Boolean) {
        // Precondition: hostResponseData must be set before this is called, or the !! throws.
        val hostResponseData = context.hostResponseData!!
        val event: PoiEvent = if (hostResponseData.status.isApproved) {
            // A missing rule is treated as NONE, so it never demands chip approval.
            val offlineApprovalRule = hostResponseData.offlineApprovalRule ?: OfflineApprovalRule.NONE
            logger.d("OfflineApprovalRule: $offlineApprovalRule")
            // Approval stands unless the chip declined a host-sourced status, or an
            // OFFLINE_APPROVAL under a rule requiring chip approval was read by "icc" or "ricc".
            // For example, OFFLINE_APPROVAL with such a rule and entry mode "icc" gives false,
            // leading to the ChipDecline error with code 3126.
            val chipApproved = (!context.isChipDeclined || !hostResponseData.status.isFromHost) &&
                    (hostResponseData.status != AuthorizationStatus.OFFLINE_APPROVAL || !offlineApprovalRule.requiresChipApproval() ||
                            (data?.cardData?.entryMode() != "ricc" && data?.cardData?.entryMode() != "icc"))

            if (chipApproved) {
                context.updateProgress(PoiDeviceProgressMessage.APPROVED)
                if (showPrompt) {
                    delayForPrompt = context.updateDisplay(DisplayControlScreens.APPROVED_PROMPT)
                }
                RequestCompletePoiEvent(RequestCompletePoiEvent.ResultType.PAYMENT_COMPLETE, FinalPaymentResult(data, hostResponseData, context.interacData, context.language))
            } else {
                context.updateProgress(PoiDeviceProgressMessage.DECLINED)
                if (showPrompt) {
                    delayForPrompt = context.updateDisplay(DisplayControlScreens.DECLINED_PROMPT)
                }
                ErrorPoiEvent("ChipDecline", 3126, null, context.requiresHostReversal(), data, null, null)
            }
        } else {
            context.updateProgress(PoiDeviceProgressMessage.DECLINED)
            if (showPrompt) {
                delayForPrompt = context.updateDisplay(DisplayControlScreens.DECLINED_PROMPT)
            }
            ErrorPoiEvent(hostResponseData, context.language)
        }

        // The event and next state are set after any prompt, so the new RuaOnlineState receives
        // the latest delayForPrompt value.
        setEvent(event)
        setNextState(RuaOnlineState(context, delayInitForPrompt = delayForPrompt))
    }

    /**
     * The amount comes from data when present, else from paymentOpts.totalAmount. paymentOpts must
     * be non-null either way, since transactionType is always read from it. BigDecimal.ZERO fills
     * the following amount parameter.
     */
    protected fun providePaymentData(data: ModifiedPaymentData?, cardData: RuaCardData?, tagData: ChipTagHolder? = null) =
            PaymentData(cardData, tagData?.posTags,
                    data?.amount ?: context.paymentOpts!!.totalAmount, BigDecimal.ZERO, context.fallbackMode,
                    context.paymentOpts!!.transactionType, cardData?.pinData)

    protected fun raiseDeviceRemovedEvent() {
        // Uses the same message and code 8004 as handleDeviceRemovedEvent, but reports them as an
        // event carrying the host-reversal flag instead of throwing.
        event = ErrorPoiEvent("Device was removed!", 8004, null, context.requiresHostReversal(), null)
    }

    protected fun waitForCardRemoval() {
        // The progress update goes out before the wait begins. The removal result then arrives
        // through ruaMessageResponseHandler.
        context.updateProgress(PoiDeviceProgressMessage.CARD_SHOULD_BE_REMOVED)
        context.transactionManager.waitForCardRemoval(CARD_REMOVAL_TIMEOUT_IN_SECONDS, context.ruaMessageResponseHandler)
    }

    protected fun sendInfoEventAndLog(msg: String) {
        event = InformationalPoiEvent(msg)
        logger.i(msg)
    }

    protected fun logStatus(status: String) {
        context.logger.d("${this.javaClass.canonicalName}: Status: $status")
    }

    /**
     * Runs the given block with this state's [RuaContext] as its receiver.
     */
    fun <T> withRuaContext(toRun: (RuaContext.() -> T)) = toRun(this@RuaAbstractState.context)

    /**
     * Each concrete state must handle device messages itself; handleUnknownMessageEvent serves as
     * a logging fallback.
     */
    abstract override fun handleDeviceMessage(deviceMessage: RuaMessage)
}
