/*
 * Runs a contact EMV chip payment as a state machine that reacts to reader replies in
 * handleDeviceMessage and to POS requests in handlePosMessage, with the status field deciding
 * which reactions are valid. A normal run goes from the amount DOL (payment started) through the
 * POS continuation and the online DOL, hands off to RuaHostAuthState for the host authorization,
 * completes the EMV transaction with the host response, stops it, and waits for the card to be
 * pulled. Failures are parked in storedErrorEvent or storedMessage, the EMV transaction is
 * stopped, and the error is surfaced only when the stop or the card removal is confirmed. Replies
 * arriving in an unexpected status go to handleUnknownMessageEvent.
 */
package com.valrefen.rua.flow

import com.valrefen.poilib.AuthorizationStatus
import com.valrefen.poilib.DeviceBehavior.FORCE_POS_TO_CONTINUE
import com.valrefen.poilib.HostResponseData
import com.valrefen.poilib.ModifiedPaymentData
import com.valrefen.poilib.OfflineApprovalRule
import com.valrefen.poilib.PaymentData
import com.valrefen.poilib.PaymentTransactionType
import com.valrefen.poilib.PoiDeviceProgressMessage
import com.valrefen.poilib.PoiDeviceProgressMessage.CARD_SHOULD_BE_REMOVED
import com.valrefen.poilib.PoiLibFailureException
import com.valrefen.poilib.PosRequestMessage
import com.valrefen.poilib.PosRequestMessageType.AUTHORIZATION
import com.valrefen.poilib.PosRequestMessageType.CONTINUE_PAYMENT
import com.valrefen.poilib.flow.ErrorPoiEvent
import com.valrefen.poilib.flow.PaymentStartedEvent
import com.valrefen.poilib.flow.PoiEvent
import com.valrefen.rua.RuaContext
import com.valrefen.rua.RuaMessage
import com.valrefen.rua.card.RuaCardData
import com.valrefen.rua.card.RuaParameterHelper
import com.valrefen.rua.data.DisplayControlScreens
import com.valrefen.rua.cloneWithTagMap
import com.valrefen.rua.log
import com.valnetia.roamreaderunifiedapi.constants.Command.DisplayText
import com.valnetia.roamreaderunifiedapi.constants.Command.EMVTransactionStop
import com.valnetia.roamreaderunifiedapi.constants.Command.WaitForCardRemoval
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode
import com.valnetia.roamreaderunifiedapi.constants.Parameter.CryptogramInformationData
import com.valnetia.roamreaderunifiedapi.constants.Parameter.TerminalDecisionafterGenerateAC
import com.valnetia.roamreaderunifiedapi.constants.ResponseType.CONTACT_AMOUNT_DOL
import com.valnetia.roamreaderunifiedapi.constants.ResponseType.CONTACT_ONLINE_DOL
import com.valnetia.roamreaderunifiedapi.constants.ResponseType.CONTACT_RESPONSE_DOL
import com.valnetia.roamreaderunifiedapi.utils.EMVTagHelper

/**
 * Values of TerminalDecisionafterGenerateAC compared in isChipDecline; any other value raises a
 * failure with code 3121.
 */
private const val TERMINAL_DECISION_AFTER_GENERATE_AC_DECLINE = "00"
private const val TERMINAL_DECISION_AFTER_GENERATE_AC_APPROVE = "01"

/**
 * Each handler checks status first and sets the next status after sending its reader command, so
 * status names the reply or request expected next.
 */
class RuaEmvContactState(context: RuaContext) : RuaAbstractState(context) {
    enum class Status {
        INACTIVE,
        WAITING_FOR_POS_CONTINUATION,
        CONTINUING_PAYMENT,
        AUTHORIZING,
        WAITING_FOR_EMV_COMPLETE,
        WAITING_FOR_EMV_STOP,
        REMOVING_CARD,
        UPDATING_APPROVE_DECLINE_SCREEN
    }

    /**
     * INACTIVE is both the starting status and the one set after a finished card removal; it also
     * turns off logging of reader replies.
     */
    var status: Status = Status.INACTIVE
    private var paymentData: PaymentData? = null
    /**
     * Error reported once the reader confirms the EMV stop; it is set on a chip decline at start,
     * a prematurely removed card, or a bad card found after removal.
     */
    private var storedErrorEvent: ErrorPoiEvent? = null
    private var cardData: RuaCardData? = null
    /**
     * Holds either an error reply kept until the card is removed, or a Contact Response DOL that
     * came before the host answered; handleCardRemoval acts on both.
     */
    private var storedMessage: RuaMessage? = null
    /**
     * Set when a Contact Response DOL arrives outside WAITING_FOR_EMV_COMPLETE and is not used for
     * a refund; it routes the stop and card removal into the bad card path.
     */
    private var gotPrematureContactResponseDol = false
    /**
     * Set only on the refund path, where the response DOL already served as the online data, so
     * the later host authorization leads straight to an EMV stop.
     */
    private var processedPrematureContactResponseDOL = false

    override fun handlePosMessage(posMessage: PosRequestMessage) {
        when (posMessage.type) {
            CONTINUE_PAYMENT -> handleContinuePayment(posMessage)
            AUTHORIZATION -> handleAuthorization(posMessage)
            else -> super.handlePosMessage(posMessage)
        }
    }

    override fun handleDeviceMessage(deviceMessage: RuaMessage) {
        // Card removal prompts are only forwarded as progress and skip logging and status
        // handling.
        if (deviceMessage.poiDeviceProgressMessage == CARD_SHOULD_BE_REMOVED) {
            context.updateProgress(deviceMessage.poiDeviceProgressMessage)
            return
        } else {
            // Replies are logged only while a transaction is in progress.
            if (status != Status.INACTIVE) deviceMessage.log(logger)
            if (deviceMessage.isError()) {
                handleErrorMessage(deviceMessage)
            } else {
                // Replies are dispatched by response type first and return early; only replies
                // without one of these three types fall through to the command dispatch.
                when (deviceMessage.responseType()) {
                    CONTACT_AMOUNT_DOL -> {
                        startingPayment(deviceMessage)
                        logStatus(status.name)
                        return
                    }
                    CONTACT_ONLINE_DOL -> {
                        continuingPayment(deviceMessage)
                        logStatus(status.name)
                        return
                    }
                    CONTACT_RESPONSE_DOL -> {
                        handleContactResponseDOL(deviceMessage)
                        logStatus(status.name)
                        return
                    }
                    else -> {
                    }
                }
                // Any command reply not listed here, even one without an error, is treated like an
                // error reply.
                when (deviceMessage.command()) {
                    EMVTransactionStop -> handleTransactionStop(deviceMessage)
                    WaitForCardRemoval -> {
                        handleCardRemoval()
                    }
                    DisplayText -> {
                        // Reached after the approve or decline screen was shown for a refund; a
                        // 250 delay is added through the context before asking the reader to wait
                        // for card removal.
                        context.addDelay(250)
                        waitForCardRemoval()
                        status = Status.REMOVING_CARD
                    }
                    else -> handleErrorMessage(deviceMessage)
                }
            }
        }
        logStatus(status.name)
    }

    /**
     * Whether a Contact Response DOL received while continuing the payment should be used as the
     * payment's card data. This is only done for refunds; the EMV transaction is then stopped
     * instead of completed once the host has answered.
     */
    private val shouldContinuePaymentWithResponseDol: Boolean
        get() = status == Status.CONTINUING_PAYMENT && paymentData?.paymentTransactionType == PaymentTransactionType.REFUND

    /**
     * The parameter shadows the field, which is only written in the card inserted branch.
     */
    private fun handleErrorMessage(storedMessage: RuaMessage) {
        if (storedMessage.isDeviceRemovedResponse()) {
            // Losing the reader while completing the EMV transaction is raised through
            // raiseDeviceRemovedEvent rather than the inherited handling.
            if (status == Status.WAITING_FOR_EMV_COMPLETE) {
                raiseDeviceRemovedEvent()
            } else {
                super.handleDeviceRemovedEvent()
            }
        } else if (storedMessage.isCardRemovedResponse()) {
            // The error is not emitted here; sendEmvStop moves to WAITING_FOR_EMV_STOP and
            // handleTransactionStop reports it once the reader confirms the stop.
            storedErrorEvent = ErrorPoiEvent("Card Removed Prematurely", 3134, null, context.requiresHostReversal(), paymentData, null, null)
            sendEmvStop()
        } else if (storedMessage.isTimeoutExpired()) {
            // Status is left as it is here, unlike the card inserted branch below.
            waitForCardRemoval()
        } else if (context.isCardInserted && !storedMessage.isDeviceRemovedResponse()) {
            // A busy reader gets a 250 delay before the next command; the reply is kept so
            // handleCardRemoval can pass it to throwExceptionIfError once the card is out.
            if (storedMessage.errorCode() == ErrorCode.CardReaderBusy) context.addDelay(250)
            this.storedMessage = storedMessage
            waitForCardRemoval()
            status = Status.REMOVING_CARD
        } else {
            handleUnknownMessageEvent(storedMessage)
        }
    }

    /**
     * Handles the reader's confirmation of the EMV stop, checking in order: a stored error, then a
     * premature response DOL, then the normal ending after the host answered.
     */
    private fun handleTransactionStop(message: RuaMessage) {
        if (status == Status.WAITING_FOR_EMV_STOP) {
            if (storedErrorEvent != null) {
                // The stored error is checked first, so the second stop sent by
                // handleBadCardAfterCardRemoval lands here even though
                // gotPrematureContactResponseDol is still true.
                context.updateProgress(PoiDeviceProgressMessage.DECLINED)
                event = storedErrorEvent
                setNextState(RuaOnlineState(context, delayInitForPrompt = delayForPrompt))
            } else if (gotPrematureContactResponseDol) {
                // A response DOL before the host answered: once the card is out,
                // handleBadCardAfterCardRemoval reports it.
                waitForCardRemoval()
                status = Status.REMOVING_CARD
            } else {
                // Normal ending: the context must hold the host response, otherwise the !! throws.
                context.hasInitiatedTransaction = false
                val hostResponseData = context.hostResponseData!!
                val authStatus = hostResponseData.status
                var approved = authStatus.isApproved()

                if (approved) {
                    val offlineApprovalRule = hostResponseData.offlineApprovalRule ?: OfflineApprovalRule.NONE

                    context.logger.d("OfflineApprovalRule: $offlineApprovalRule")

                    // An offline approval counts as approved only if its rule does not require
                    // chip approval; OFFLINE_APPROVAL with a rule whose requiresChipApproval() is
                    // true yields the declined screen. A missing rule counts as NONE.
                    if (authStatus == AuthorizationStatus.OFFLINE_APPROVAL) {
                        approved = !offlineApprovalRule.requiresChipApproval()
                    }
                }

                val displayScreen = if (approved) {
                    DisplayControlScreens.APPROVED_REMOVE_CARD_PROMPT
                } else {
                    DisplayControlScreens.DECLINED_REMOVE_CARD_PROMPT
                }

                val paymentTransactionType = paymentData?.paymentTransactionType
                // The approve or decline screen is pushed only for refunds; if updateDisplay
                // returns true, the DisplayText reply later starts the card removal wait,
                // otherwise it starts here. Other transaction types go straight to card removal.
                status = if (paymentTransactionType == PaymentTransactionType.REFUND) {
                    if (context.updateDisplay(displayScreen)) {
                        Status.UPDATING_APPROVE_DECLINE_SCREEN
                    } else {
                        waitForCardRemoval()
                        Status.REMOVING_CARD
                    }
                } else {
                    waitForCardRemoval()
                    Status.REMOVING_CARD
                }
            }
        } else {
            handleUnknownMessageEvent(message)
        }
    }

    /**
     * Handles the online DOL after the POS continuation was submitted; on the refund path it is
     * called with a response DOL instead.
     */
    private fun continuingPayment(message: RuaMessage) {
        if (status == Status.CONTINUING_PAYMENT) {
            cardData = RuaCardData(this.context, message)
            context.deserializeTagLengthValueAndLog(message) // set the pos tags
            // Card data and the freshly parsed POS tags are merged into the payment data before it
            // is passed on with CONTINUE_PAYMENT.
            paymentData = paymentData?.cloneWithTagMap(context.chipTags.posTags, cardData!!, cardData!!.pinData)
            passPosRequestMessageToNextState(PosRequestMessage(CONTINUE_PAYMENT, paymentData))
            // Status AUTHORIZING is what handleAuthorization requires when the host response
            // arrives.
            setNextState(RuaHostAuthState(context, this))
            status = Status.AUTHORIZING
        } else {
            handleUnknownMessageEvent(message)
        }
    }

    /**
     * Handles the amount DOL that starts the chip transaction; it is only valid while INACTIVE.
     */
    private fun startingPayment(message: RuaMessage) {
        if (status == Status.INACTIVE) {
            cardData = RuaCardData(context, message)
            context.deserializeTagLengthValueAndLog(message)
            // A decline already decided by the chip stops the transaction with error 3126 before
            // the POS is told the payment started.
            if (isChipDecline(message)) {
                storedErrorEvent = ErrorPoiEvent("Transaction was declined by the chip!", 3126, null, context.requiresHostReversal(), paymentData, null, null)
                sendEmvStop()
            } else {
                event = PaymentStartedEvent(cardData!!)
                status = Status.WAITING_FOR_POS_CONTINUATION
            }
        } else {
            handleUnknownMessageEvent(message)
        }
    }

    private fun handleContactResponseDOL(storedMessage: RuaMessage) {
        // In the expected status the final chip tags update the payment data and
        // context.isChipDeclined; every case but the refund branch ends by stopping the EMV
        // transaction.
        if (status == Status.WAITING_FOR_EMV_COMPLETE) {
            context.deserializeTagLengthValueAndLog(storedMessage)
            paymentData = paymentData?.cloneWithTagMap(context.chipTags.posTags, cardData!!, cardData!!.pinData)
            context.isChipDeclined = isChipDecline(storedMessage)
        } else {
            if (shouldContinuePaymentWithResponseDol) {
                continuingPayment(storedMessage)
                processedPrematureContactResponseDOL = true
                return
            }
            // Otherwise the DOL is premature: it is kept for the bad card path handled after card
            // removal.
            this.storedMessage = storedMessage
            gotPrematureContactResponseDol = true
        }
        sendEmvStop()
    }

    /**
     * A premature response DOL becomes a stopped transaction with an error; otherwise any stored
     * error reply goes to throwExceptionIfError before handleAuthResponseStatus reports the host
     * outcome and status returns to INACTIVE.
     */
    private fun handleCardRemoval() {
        if (gotPrematureContactResponseDol) handleBadCardAfterCardRemoval()
        else {
            storedMessage?.throwExceptionIfError(context, this@RuaEmvContactState)
            handleAuthResponseStatus(paymentData, true)
            status = Status.INACTIVE
        }
    }

    private fun handleBadCardAfterCardRemoval() {
        // Relies on storedMessage being set together with gotPrematureContactResponseDol; a chip
        // decline gives error 3126, anything else 3127, so a DOL whose CID is TC still yields
        // 3127.
        val storedMessage = this.storedMessage!!
        context.deserializeTagLengthValueAndLog(storedMessage)
        storedErrorEvent = if (isChipDecline(storedMessage)) ErrorPoiEvent("Card was declined by chip", 3126, null, context.requiresHostReversal(), paymentData, null, null)
        else ErrorPoiEvent("Unable to process EMV card", 3127, null, context.requiresHostReversal(), paymentData, null, null)
        sendEmvStop()
    }

    /**
     * Every stop goes through here, so WAITING_FOR_EMV_STOP is set whenever the stop command is
     * sent, and handleTransactionStop acts only in that status.
     */
    private fun sendEmvStop() {
        val map = RuaParameterHelper.createTransactionStopInputMap()
        context.transactionManager.sendCommand(map, context.ruaMessageResponseHandler)
        status = Status.WAITING_FOR_EMV_STOP
    }

    private fun handleContinuePayment(message: PosRequestMessage) {
        if (status == Status.WAITING_FOR_POS_CONTINUATION) {
            val modifiedPaymentData = message.getData<Any?>() as ModifiedPaymentData?
            if (modifiedPaymentData?.deviceBehavior == FORCE_POS_TO_CONTINUE) {
                // FORCE_POS_TO_CONTINUE sends nothing to the reader and keeps waiting for another
                // CONTINUE_PAYMENT.
                status = Status.WAITING_FOR_POS_CONTINUATION
            } else {
                paymentData = providePaymentData(modifiedPaymentData, cardData)
                // cardData comes from the amount DOL, so the !! relies on startingPayment having
                // run first.
                val map = RuaParameterHelper.createSubmitEmvTransactionDataInputMap(context, cardData!!)
                context.transactionManager.sendCommand(map, context.ruaMessageResponseHandler)
                status = Status.CONTINUING_PAYMENT
            }
        } else {
            super.handlePosMessage(message)
        }
    }

    private fun handleAuthorization(message: PosRequestMessage) {
        if (status == Status.AUTHORIZING) {
            // On the refund path the reader already sent its response DOL, so the host response is
            // not sent to the card and the transaction is just stopped.
            if (processedPrematureContactResponseDOL) {
                sendEmvStop()
            } else {
                val hostResponseData = message.getData<Any?>() as HostResponseData
                // The host response goes to the card to complete the EMV transaction; the next
                // Contact Response DOL is then the expected one.
                val map = RuaParameterHelper.createCompleteTransactionInputMap(hostResponseData)
                context.transactionManager.sendCommand(map, context.ruaMessageResponseHandler)
                status = Status.WAITING_FOR_EMV_COMPLETE
            }
        } else {
            super.handlePosMessage(message)
        }
    }

    /**
     * TerminalDecisionafterGenerateAC wins when present: the approve value gives false, the
     * decline value true. Only when it is absent is the CID used: TC gives false, AAC true, any
     * other class throws 3121. With neither tag the result is false, e.g. tag missing and CID AAC
     * gives true.
     */
    private fun isChipDecline(message: RuaMessage): Boolean =
        message.data.get(TerminalDecisionafterGenerateAC)?.let {
            when (it) {
                TERMINAL_DECISION_AFTER_GENERATE_AC_APPROVE -> false
                TERMINAL_DECISION_AFTER_GENERATE_AC_DECLINE -> true
                else -> throw PoiLibFailureException("Unexpected TerminalDecisionafterGenerateAC '$it'", 3121)
            }
        } ?: message.data.get(CryptogramInformationData)?.let {
            when (EMVTagHelper.getCryptogramInformationDataEnum(it as String)) {
                EMVTagHelper.CryptogramInformationData.TC -> false
                EMVTagHelper.CryptogramInformationData.AAC -> true
                else -> throw PoiLibFailureException("Unexpected CryptogramInformationData '${EMVTagHelper.getCryptogramInformationDataEnum(it).name}'", 3121)
            }
        } ?: false

    /**
     * Exposes the last event set on this state for checks outside the class.
     */
    fun getEventForTesting(): PoiEvent? {
        return event
    }
}
