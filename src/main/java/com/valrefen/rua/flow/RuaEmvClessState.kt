/*
 * Runs a contactless EMV payment once the card-read state has forwarded a contactless DOL reply.
 * It parses the card data, raises a payment-started event and waits for the POS to continue. It
 * then hands control to host authorization, passing itself along. When the POS sends
 * AUTHORIZATION, it sends the host response to the reader to complete the transaction and decides
 * whether a decline calls for inserting the card. The later response DOL leads to an EMV stop, and
 * the stop reply ends the flow in one of three ways: a stored parse error, a contact restart, or
 * the authorization result.
 */
package com.valrefen.rua.flow

import com.valrefen.binmap.BinMap
import com.valrefen.logger.Logger
import com.valrefen.poilib.AuthorizationStatus.ONLINE_DECLINE_TRY_CONTACT
import com.valrefen.poilib.CardBrand
import com.valrefen.poilib.CardHelper
import com.valrefen.poilib.DeviceBehavior
import com.valrefen.poilib.HostResponseData
import com.valrefen.poilib.ModifiedPaymentData
import com.valrefen.poilib.PaymentData
import com.valrefen.poilib.PaymentTransactionType
import com.valrefen.poilib.PoiDeviceProgressMessage.DECLINED
import com.valrefen.poilib.PosRequestMessage
import com.valrefen.poilib.PosRequestMessageType
import com.valrefen.poilib.PosRequestMessageType.CONTINUE_PAYMENT
import com.valrefen.poilib.chip.ChipTagHolder
import com.valrefen.poilib.chip.FormFactorHelper
import com.valrefen.poilib.flow.ErrorPoiEvent
import com.valrefen.poilib.flow.PaymentStartedEvent
import com.valrefen.poilib.flow.PoiEvent
import com.valrefen.rua.cloneWithTagMap
import com.valrefen.rua.log
import com.valrefen.rua.RuaContext
import com.valrefen.rua.RuaMessage
import com.valrefen.rua.card.RuaCardData
import com.valrefen.rua.card.RuaParameterHelper
import com.valrefen.rua.data.DisplayControlScreens
import com.valrefen.rua.flow.RuaEmvClessState.Status.AUTHORIZING
import com.valrefen.rua.flow.RuaEmvClessState.Status.INACTIVE
import com.valrefen.rua.flow.RuaEmvClessState.Status.WAITING_FOR_EMV_COMPLETE
import com.valrefen.rua.flow.RuaEmvClessState.Status.WAITING_FOR_EMV_STOP
import com.valrefen.rua.flow.RuaEmvClessState.Status.WAITING_FOR_POS_CONTINUATION
import com.valnetia.roamreaderunifiedapi.constants.Command
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode
import com.valnetia.roamreaderunifiedapi.constants.ResponseType

/**
 * Handle CLESS payments
 */
internal class RuaEmvClessState(context: RuaContext) : RuaAbstractState(context) {
    var status: Status
    private var cardData: RuaCardData? = null
    private var paymentData: PaymentData? = null
    /**
     * Set during authorization. When true, the stop reply restarts the payment as a contact read.
     */
    private var shouldPromptForInsert = false
    /**
     * Card-data parse error held until the EMV stop reply, which then raises it.
     */
    private var storedErrorEvent: ErrorPoiEvent? = null

    init {
        status = INACTIVE
    }

    override fun handlePosMessage(posMessage: PosRequestMessage) {
        when (posMessage.type) {
            CONTINUE_PAYMENT -> handleContinuePayment(posMessage)
            PosRequestMessageType.AUTHORIZATION -> handleAuthorization()
            else -> super.handlePosMessage(posMessage)
        }
    }

    override fun handleDeviceMessage(deviceMessage: RuaMessage) {
        // While INACTIVE, the forwarded DOL reply is not logged again, since the card-read state
        // logs every device message.
        if(status !== INACTIVE) deviceMessage.log(logger)
        when {
            deviceMessage.isError() -> {
                // throwExceptionIfError runs first. Only if it returns can a reverted-contactless
                // failure on transaction completion restart the payment as contact.
                deviceMessage.throwExceptionIfError(context, this)
                if (deviceMessage.command() == Command.EMVCompleteTransaction &&
                    deviceMessage.errorCode() == ErrorCode.RevertedContactlessTransactionHasFailedButMayBeAttemptedOverAContactInterface
                ) {
                    // Send the transaction back to the device as contact.
                    restartTransactionForContact()
                }
            }
            deviceMessage.responseType() == ResponseType.CONTACTLESS_ONLINE_DOL ||
                    deviceMessage.responseType() == ResponseType.CONTACTLESS_RESPONSE_DOL -> {
                when (deviceMessage.responseType()) {
                    ResponseType.CONTACTLESS_ONLINE_DOL -> startPayment(deviceMessage)
                    // A response DOL starts the payment before authorization, or leads to the EMV
                    // stop after it.
                    ResponseType.CONTACTLESS_RESPONSE_DOL -> handleResponseDOL(deviceMessage)
                    else -> {}
                }
            }
            deviceMessage.command() == Command.EMVTransactionStop ->
                handleTransactionStop()
            deviceMessage.isDeviceRemovedResponse() ->
                handleDeviceRemoved()
            else ->
                handleUnknownMessageEvent(deviceMessage)
        }
        logStatus(status.name)
    }

    private fun handleContinuePayment(message: PosRequestMessage) {
        // Acts only while waiting for the POS; otherwise the base class handles the message.
        // FORCE_POS_TO_CONTINUE keeps waiting. Other behaviour builds payment data with the chip
        // tags and moves to host authorization, passing this state, unlike the swipe path, which
        // passes null.
        if (status == WAITING_FOR_POS_CONTINUATION) {
            val modifiedPaymentData = message.getData<Any?>() as ModifiedPaymentData?
            val deviceBehavior: DeviceBehavior? = modifiedPaymentData?.deviceBehavior
            if (deviceBehavior == DeviceBehavior.FORCE_POS_TO_CONTINUE) {
                status = WAITING_FOR_POS_CONTINUATION
            } else {
                paymentData = providePaymentData(modifiedPaymentData, cardData, context.chipTags)
                passPosRequestMessageToNextState(PosRequestMessage(CONTINUE_PAYMENT, paymentData))
                setNextState(RuaHostAuthState(context, this))
                status = AUTHORIZING
            }
        } else {
            super.handlePosMessage(message)
        }
    }

    private fun handleAuthorization() {
        // Needs the host response, the payment options and cardData. The !! operators throw if any
        // of them is null. The retry flag is computed before the complete-transaction command is
        // sent.
        shouldPromptForInsert = shouldPromptForInsert(
            context.hostResponseData!!,
            context.paymentOpts!!.binMap,
            cardData!!,
            context.chipTags,
            context.logger
        )
        val map = RuaParameterHelper.createCompleteTransactionInputMap(
            context.hostResponseData!!
        )
        context.transactionManager.sendCommand(map, context.ruaMessageResponseHandler)
        status = WAITING_FOR_EMV_COMPLETE
    }

    private fun shouldPromptForInsert(
        hostResponseData: HostResponseData,
        binMap: BinMap,
        cardData: RuaCardData,
        holder: ChipTagHolder,
        logger: Logger
    ): Boolean {
        var shouldRetry = false
        // Only an ONLINE_DECLINE_TRY_CONTACT status can lead to a retry. The card brand and chip
        // tags then give the form factor. For example, such a decline on a form factor that
        // supports insert returns true, and anything else returns false.
        if (hostResponseData.status === ONLINE_DECLINE_TRY_CONTACT) {
            val cardBrand = CardHelper.getCardBrand(binMap, cardData.bin())
            val isDiscover = cardBrand == CardBrand.DISCOVER
            val formFactorCapabilities = FormFactorHelper.getFormFactorCapabilities(holder, cardBrand, isDiscover)
            val supportsInsert = formFactorCapabilities.supportsInsert
            if (supportsInsert) {
                logger.i("This transaction requires inserting the card. Restarting transaction.")
                shouldRetry = true
            } else {
                logger.i(formFactorCapabilities.formFactor.name + " does not support insert. Ending transaction.")
            }
        }
        return shouldRetry
    }

    private fun sendEmvStop() {
        // For refunds, the localized processing prompt is passed to the stop command. Other
        // transaction types pass null.
        val refundTransactionText: String? =
            if (paymentData?.paymentTransactionType == PaymentTransactionType.REFUND) {
                context.displayControlScreensText.getLocalizedText(DisplayControlScreens.PROCESSING_PROMPT)
            } else {
                null
            }
        val map = RuaParameterHelper.createTransactionStopInputMap(refundTransactionText)
        context.transactionManager.sendCommand(map, context.ruaMessageResponseHandler)
        status = WAITING_FOR_EMV_STOP
    }

    private fun startPayment(message: RuaMessage) {
        try {
            cardData = RuaCardData(context, message)
            // paymentData is null until the POS continues, so on the first pass the ?. call leaves
            // it null.
            paymentData = paymentData?.cloneWithTagMap(context.chipTags.posTags, cardData!!, cardData!!.pinData)
        } catch (e: Exception) {
            logger.e(e.message, e)
            // On failure, the error, with the reversal flag, is stored and the EMV stop is sent.
            // handleTransactionStop then raises the error.
            storedErrorEvent = ErrorPoiEvent(
                "Error reading CLESS card data!",
                3127, e,
                context.requiresHostReversal(),
                paymentData,
                null,
                null
            )
            sendEmvStop()
            return
        }
        context.deserializeTagLengthValueAndLog(message)
        setEvent(PaymentStartedEvent(cardData))
        status = WAITING_FOR_POS_CONTINUATION
    }

    private fun handleResponseDOL(message: RuaMessage) {
        // No host response yet means this is the first card data. After authorization, the reply
        // is logged and the transaction is stopped.
        if (context.hostResponseData == null) {
            startPayment(message)
        } else {
            context.deserializeTagLengthValueAndLog(message)
            sendEmvStop()
        }
    }

    private fun handleTransactionStop() {
        status = INACTIVE
        // The branch order decides the outcome. A stored parse error declines and moves to online
        // with the prompt's delay. Otherwise a pending insert restarts as contact. Otherwise the
        // authorization result is handled, which needs paymentData to be set.
        when {
            storedErrorEvent != null -> {
                context.updateProgress(DECLINED)
                delayForPrompt = context.updateDisplay(DisplayControlScreens.DECLINED_PROMPT)
                setEvent(storedErrorEvent)
                setNextState(RuaOnlineState(context, delayInitForPrompt = delayForPrompt))
            }
            shouldPromptForInsert -> restartTransactionForContact()
            else -> handleAuthResponseStatus(
                paymentData!!,
                paymentData!!.paymentTransactionType == PaymentTransactionType.REFUND
            )
        }
    }

    private fun restartTransactionForContact() {
        // Clears the host response and the initiated flag, and forces contact. The original
        // options are then re-sent as a PAYMENT request to a new card-read state, so a fresh card
        // read starts.
        context.hostResponseData = null
        context.hasInitiatedTransaction = false
        context.forceContact = true
        passPosRequestMessageToNextState(PosRequestMessage(PosRequestMessageType.PAYMENT, context.paymentOpts))
        setNextState(RuaCardReadState(context))
        status = INACTIVE
    }

    private fun handleDeviceRemoved() {
        // Device removal while the completion is pending raises the device-removed event. In any
        // other status the base handling applies.
        if (status === WAITING_FOR_EMV_COMPLETE) {
            raiseDeviceRemovedEvent()
        } else {
            super.handleDeviceRemovedEvent()
        }
    }

    enum class Status {
        INACTIVE,
        WAITING_FOR_POS_CONTINUATION, AUTHORIZING,
        WAITING_FOR_EMV_COMPLETE,
        WAITING_FOR_EMV_STOP,
    }

    @Suppress("unused")
    val eventForTesting: PoiEvent? get() = event
}
