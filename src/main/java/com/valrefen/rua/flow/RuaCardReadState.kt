/*
 * Runs the card-read step of a payment or raw card-read request. It sends the card-read command,
 * then routes each device reply by its response type or command. Chip data is handed to the EMV
 * contact or contactless state, while magnetic-stripe swipes are handled here. For a swipe it
 * builds card data, raises a payment-started event and waits for the POS to continue. It may then
 * prompt for credit/debit and a PIN on the keypad, and it stops the swipe before moving on to host
 * authorization or the online state. status records the step reached, and most handlers act only
 * when it holds the value set by the command sent before, so replies must arrive in that order.
 */
package com.valrefen.rua.flow

import com.valrefen.poilib.PosRequestMessage
import com.valrefen.rua.RuaContext
import com.valrefen.rua.RuaMessage
import com.valrefen.rua.data.DisplayControlScreens
import com.valrefen.rua.log
import com.valnetia.roamreaderunifiedapi.constants.Command
import com.valrefen.binmap.BinMap
import com.valrefen.poilib.BasicRawCardData
import com.valrefen.poilib.CardHelper
import com.valrefen.poilib.DeviceBehavior
import com.valrefen.poilib.ModifiedPaymentData
import com.valrefen.poilib.PaymentData
import com.valrefen.poilib.PaymentOptions
import com.valrefen.poilib.PoiCardType
import com.valrefen.poilib.PoiDeviceProgressMessage
import com.valrefen.poilib.PoiLibFailureException
import com.valrefen.poilib.PosRequestMessageType
import com.valrefen.poilib.RawCardData
import com.valrefen.poilib.chip.Aid
import com.valrefen.poilib.flow.ErrorPoiEvent
import com.valrefen.poilib.flow.PaymentStartedEvent
import com.valrefen.poilib.flow.PoiEvent
import com.valrefen.poilib.flow.PosFlowPoiEvent
import com.valrefen.poilib.flow.RequestCompletePoiEvent
import com.valrefen.rua.card.RuaCardData
import com.valrefen.rua.card.RuaParameterHelper
import com.valrefen.rua.card.RuaPinData
import com.valrefen.rua.card.RuaRawCardData
import com.valrefen.rua.card.isValidBlock
import com.valrefen.rua.card.isValidKSN
import com.valrefen.rua.cloneWithTagMap
import com.valnetia.roamreaderunifiedapi.KeyPadControl
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode
import com.valnetia.roamreaderunifiedapi.constants.LanguageCode
import com.valnetia.roamreaderunifiedapi.constants.Parameter
import com.valnetia.roamreaderunifiedapi.constants.ResponseType
import com.valnetia.roamreaderunifiedapi.data.ApplicationIdentifier
import java.util.EnumMap

private const val CANCEL_KEY = "Cancel Key"
private const val ENTER_KEY = "Enter Key"

internal class RuaCardReadState(context: RuaContext) : RuaAbstractState(context) {

    /**
     * The step reached in this flow. Both message handlers log it when they finish, and most
     * handlers check it before acting.
     */
    var status = Status.INACTIVE

    /**
     * Read from the current payment options on each access, so it follows options replaced by
     * handlePayment. It is null when no options are set.
     */
    private val binMap: BinMap?
        get() = context.paymentOpts?.binMap

    private var paymentData: PaymentData? = null
    /**
     * Error reply parked while the reader waits for the card to be removed. It is rethrown through
     * throwExceptionIfError when the WaitForCardRemoval reply arrives.
     */
    private var storedMessage: RuaMessage? = null
    /**
     * True for a CARD_READ request. A swipe then ends by returning raw card data to the POS
     * instead of continuing as a payment.
     */
    private var isRawCardRead = false

    private var cardData: RuaCardData? = null
    /**
     * Set for raw reads or clear-text swipes. When the stop reply arrives, its presence decides
     * between handleRawCardData and host authorization.
     */
    private var rawCardData: RawCardData? = null

    @Throws(PoiLibFailureException::class)
    override fun handlePosMessage(posMessage: PosRequestMessage) {
        when (posMessage.getType()) {
            PosRequestMessageType.PAYMENT, PosRequestMessageType.CARD_READ -> handlePayment(posMessage)
            PosRequestMessageType.CONTINUE_PAYMENT -> handleContinuePayment(posMessage)
            // Status changes only when handleCancelEvent reports the cancel as handled. A contact
            // DOL that arrives while CANCELING still starts the EMV contact flow.
            PosRequestMessageType.CANCEL -> if (handleCancelEvent()) {
                status = Status.CANCELING
            }
            else -> super.handlePosMessage(posMessage)
        }

        logStatus("${status}")
    }

    override fun handleDeviceMessage(deviceMessage: RuaMessage) {
        deviceMessage.log(logger)

        // The branches are tested in order, so an error reply is handled as an error even if it
        // also carries one of the response types or commands below. Response types are checked
        // before commands.
        when {
            deviceMessage.isError() -> handleErrorMessage(deviceMessage)
            deviceMessage.responseType() == ResponseType.LIST_OF_AIDS -> handleAidList(deviceMessage)
            deviceMessage.responseType() == ResponseType.CONTACT_AMOUNT_DOL -> handleEmvContactData(deviceMessage)
            deviceMessage.responseType() == ResponseType.CONTACTLESS_ONLINE_DOL -> handleEmvClessData(deviceMessage)
            deviceMessage.responseType() == ResponseType.CONTACTLESS_RESPONSE_DOL -> handleEmvClessData(deviceMessage)
            deviceMessage.responseType() == ResponseType.MAGNETIC_CARD_DATA -> handleMsrData(deviceMessage)

            deviceMessage.command() == Command.WaitForCardRemoval -> handleTransactionEndAfterCardRemoval()
            deviceMessage.command() == Command.EMVTransactionStop -> handleTransactionStop(deviceMessage)
            deviceMessage.command() == Command.DisplayText -> handleDisplayText()
            deviceMessage.command() == Command.CaptureKeyPress -> handleCreditDebitSelection(deviceMessage)
            deviceMessage.command() == Command.KeyPadControl -> handlePinEntry(deviceMessage)
            else -> handleUnknownMessageEvent(deviceMessage)
        }

        logStatus("${status}")
    }

    @Throws(PoiLibFailureException::class)
    private fun handlePayment(message: PosRequestMessage) {
        // Ignored unless INACTIVE, so a repeated payment request during a read does not send a
        // second card-read command.
        if (status == Status.INACTIVE) {
            isRawCardRead = message.getType() == PosRequestMessageType.CARD_READ
            context.paymentOpts = message.getData() as PaymentOptions?
            sendPaymentRequest(context.paymentOpts)
            status = Status.STARTING_TRANSACTION
        }
    }

    private fun handleContinuePayment(message: PosRequestMessage) {
        // FORCE_POS_TO_CONTINUE returns with status unchanged, so the POS must send another
        // continuation. Otherwise, payment data is built from the POS changes and the card data.
        if (status == Status.WAITING_FOR_POS_CONTINUATION) {
            val modifiedData = message.getData() as ModifiedPaymentData?
            when(modifiedData?.getDeviceBehavior()) {
                DeviceBehavior.ALLOW_POS_TO_HANDLE_UNENCRYPTED_DATA -> handlePosFlow()
                DeviceBehavior.FORCE_POS_TO_CONTINUE -> return
                else -> {}
            }

            paymentData = providePaymentData(modifiedData, cardData)
            // When no credit/debit prompt can be shown, the swipe is stopped at once. The stop
            // reply then leads to host authorization with the payment data built above.
            if (!promptCreditDebit()) {
                sendStop()
            }
        }
    }

    /**
     * Handles a card-removed error. If the card is still flagged as inserted, the removal counts
     * as premature and the payment is declined. Otherwise it counts as a bad contactless read, and
     * the same card-read command is sent again.
     */
    private fun handleCardRemoved() {
        if (context.isCardInserted) {
            context.updateProgress(PoiDeviceProgressMessage.DECLINED)
            context.updateDisplay(DisplayControlScreens.DECLINED_PROMPT)
            throw PoiLibFailureException("Card Removed Prematurely", 3134)
        } else {
            context.updateProgress(PoiDeviceProgressMessage.BAD_CONTACTLESS_READ)

            // Restart the card read
            sendPaymentRequest(context.paymentOpts!!)
            status = Status.STARTING_TRANSACTION
        }
    }

    private fun handleAidList(message: RuaMessage) {
        @Suppress("UNCHECKED_CAST")
        val aidList = message.get(Parameter.ListOfApplicationIdentifiers) as List<ApplicationIdentifier>
        // With a POS callback, the POS chooses from AID and label pairs, and a null choice becomes
        // an empty string. Without a callback, the context chooses from the AID list.
        val selectedAid = if (context.aidSelectionCallback != null) {
            logger.i("Calling back to POS for AID selection")
            val aidSelection = context.aidSelectionCallback!!.getAidSelection(
                aidList.map {
                    Aid(it.aid, it.applicationLabel)
                }
            )
            aidSelection?.aid ?: ""
        } else {
            logger.i("AID selected from AID priority list")
            context.selectAid(aidList.map {it.aid})
        }

        logger.i("Selected AID: $selectedAid")
        // An AID not in the reader's list is only logged. The final selection command below is
        // still sent with it.
        if (!aidList.map {it.aid}.contains(selectedAid)) {
            logger.e("Invalid AID for current transaction!")
        }

        context.transactionManager.sendCommand(createSelectAidMap(selectedAid), context.ruaMessageResponseHandler)
    }

    private fun handleEmvContactData(message: RuaMessage) {
        // Contact chip data is accepted only while starting or cancelling. Any other status
        // throws.
        when(status) {
            Status.STARTING_TRANSACTION -> {}
            Status.CANCELING -> logger.w("Unable to cancel transaction since we got request too late. Starting EMV flow.")
            else -> throw PoiLibFailureException("Unable to handle CONTACT_AMOUNT_DOL in ${status.name}", 3130)
        }

        context.hasInitiatedTransaction = true
        // The DOL reply is forwarded so the contact state gets it as its first device message.
        // Resetting status stops this state from acting on later replies.
        passDeviceMessageToStartOfNextState(message)
        setNextState(RuaEmvContactState(context))
        status = Status.INACTIVE
    }

    private fun handleEmvClessData(message: RuaMessage) {
        // Unlike contact data, contactless data is handed over without a status check.
        context.hasInitiatedTransaction = true
        passDeviceMessageToStartOfNextState(message)
        setNextState(RuaEmvClessState(context))
        status = Status.INACTIVE
    }

    private fun handleMsrData(message: RuaMessage) {
        try {
            // A swipe outside STARTING_TRANSACTION is passed to the unknown-message handler and
            // not parsed.
            if (status != Status.STARTING_TRANSACTION) {
                handleUnknownMessageEvent(message)
                return
            }

            cardData = RuaCardData(context, message, context.paymentOpts?.binMap, context.paymentOpts?.forceCardType)
            // For a raw read, the encrypted tracks and KSN are wrapped as raw card data and the
            // swipe is stopped. The stop reply then ends in handleRawCardData.
            if (isRawCardRead) {
                rawCardData = RuaRawCardData(
                    cardData!!.encryptedTrack1() as String,
                    cardData!!.encryptedTrack2(),
                    null,
                    cardData!!.encryptionMode(),
                    "${message.get(Parameter.KSN)}"
                )
                sendStop()
            } else {
                setEvent(PaymentStartedEvent(cardData!!))
                status = Status.WAITING_FOR_POS_CONTINUATION
            }
        } catch (ex: Exception) {
            // Any exception from the try block lands here, not only a parse failure. The message
            // is retried as clear-text track data, and the payment is declined only when that also
            // gives up.
            if (!handleUnencryptedCardReadData(message)) {
                // Parsing Card Data Failed - Notifying POS and terminating transaction.
                // Update progress message to POS.
                context.updateProgress(PoiDeviceProgressMessage.DECLINED)
                throw PoiLibFailureException("Failed to parse magnetic stripe data!", 3127, ex)
            }
        }
    }

    private fun handleTransactionStop(message: RuaMessage) {
        when (status) {
            // The stop reply counts only after sendStop has set STOPPING_SWIPE. Raw data present
            // means handleRawCardData, otherwise the flow goes on to host authorization.
            Status.STOPPING_SWIPE -> if (rawCardData != null) { handleRawCardData() } else { continueToHostAuth() }
            else -> handleUnknownMessageEvent(message)
        }
    }

    private fun promptCreditDebit(): Boolean {
        // Returns true only when the prompt was shown. That needs a card type other than gift card
        // (null cardData passes this check) and a reader that supports both PIN and display.
        if (cardData?.cardType() != PoiCardType.GIFT_CARD) {
            if (context.canSupportPin() && context.canSupportDisplay()) {
                context.updateProgress(PoiDeviceProgressMessage.DEBIT_CREDIT_SELECTION)
                context.updateDisplay(DisplayControlScreens.CREDIT_DEBIT_PROMPT)
                status = Status.CREDIT_DEBIT_SELECTION_DISPLAY
                return true
            }
        }

        return false
    }

    private fun handleDisplayText() {
        // The DisplayText reply to the credit/debit prompt starts a key-press capture with
        // CAPTURE_KEY_PRESS_TIMEOUT. Other DisplayText replies are ignored.
        if (status == Status.CREDIT_DEBIT_SELECTION_DISPLAY) {
            context.keyPadControl!!.captureKeyPress(CAPTURE_KEY_PRESS_TIMEOUT, context.ruaMessageResponseHandler)
            status = Status.WAITING_CREDIT_DEBIT_SELECTION
        }
    }

    private fun handleCreditDebitSelection(message: RuaMessage) {
        // The key name is matched ignoring case. Enter with PIN support prompts for a PIN, and
        // Cancel cancels. Anything else, including a null key or Enter without PIN support, stops
        // the swipe and continues without a PIN.
        val key = message.get(Parameter.CaptureKeyPress) as String?

        when {
            "Enter Key".equals(key, true) && context.canSupportPin() -> promptForPin()
            "Cancel Key".equals(key, true) -> userCancel()
            else -> sendStop()
        }
    }

    private fun promptForPin() {
        if (context.canSupportPin()) {
            context.keyPadControl!!.promptPinTDESBlockWithOnGuardEncryptedPAN(
                LanguageCode.ENGLISH,
                "00",
                "00010001",
                null,
                true,
                12800,
                KeyPadControl.PinByPassOption.PinByPassOptionNotAllowed,
                context.ruaMessageResponseHandler
            )
            // Set only when the prompt was sent. The KeyPadControl reply then goes to
            // handlePinEntry.
            status = Status.PROMPTING_FOR_PIN
        }
    }

    private fun handlePinEntry(message: RuaMessage) {
        val encryptedPinBlock = message.get(Parameter.EncryptedIsoPinBlock) as String?
        val ksn = message.get(Parameter.KSN) as String?
        val pinData = if (isValidBlock(encryptedPinBlock) && isValidKSN(ksn)) {
            RuaPinData(encryptedPinBlock!!, ksn!!)
        } else {
            null // no pin
        }

        if (pinData != null) {
            cardData = RuaCardData(cardData!!, PoiCardType.DEBIT, pinData)
            paymentData = paymentData!!.cloneWithTagMap(
                context.chipTags.posTags,
                cardData!!,
                cardData!!.pinData
            )
        }

        // With or without a PIN, the swipe is stopped next.
        sendStop()
    }

    private fun handleRawCardData() {
        // Generate RequestCompleteEvent and continue to RuaOnlineState if this is a raw payment request.
        if (isRawCardRead) {
            setEvent(RequestCompletePoiEvent(RequestCompletePoiEvent.ResultType.CARD_DATA, rawCardData))
            setNextState(RuaOnlineState(context))
            status = Status.INACTIVE
            context.updateProgress(PoiDeviceProgressMessage.IDLE)
            return
        }

        // When unencrypted data may not be returned, only a gift-card BIN goes on, with cardData
        // replaced by gift-card data. Any other card throws.
        if (context.paymentOpts?.canReturnUnencryptedData() != true) {
            if (CardHelper.isGiftCard(binMap, rawCardData?.track2Data)) {
                cardData = RuaCardData(rawCardData!!, PoiCardType.GIFT_CARD)
            } else {
                // Unexpected State
                throw PoiLibFailureException("Unexpected raw card data!")
            }
        } else {
            // When unencrypted data may be returned, the raw data is wrapped as swiped payment
            // data and the POS is asked to continue.
            val payData = BasicRawCardData("ingenico", "swiped", rawCardData, context.paymentOpts?.forceCardType)
            setEvent(PaymentStartedEvent(payData))
            status = Status.WAITING_FOR_POS_CONTINUATION
        }
    }

    private fun continueToHostAuth() {
        context.hasInitiatedTransaction = true
        // The host-auth state receives this CONTINUE_PAYMENT message, built from paymentData, at
        // its start.
        passPosRequestMessageToNextState(PosRequestMessage(PosRequestMessageType.CONTINUE_PAYMENT, paymentData))
        setNextState(RuaHostAuthState(context, null))
        status = Status.INACTIVE
    }

    /**
     * Each path that ends the swipe comes through here. STOPPING_SWIPE lets handleTransactionStop
     * act on the EMVTransactionStop reply.
     */
    private fun sendStop() {
        val inputMap = RuaParameterHelper.createTransactionStopInputMap()
        context.transactionManager.sendCommand(inputMap, context.ruaMessageResponseHandler)
        status = Status.STOPPING_SWIPE
    }

    /**
     * Fallback used when the encrypted swipe could not be processed. String templates turn a
     * missing field into the text "null". For example, a message without Parameter.PAN gives a PAN
     * of "null".
     */
    private fun handleUnencryptedCardReadData(message: RuaMessage): Boolean {
        val data = RuaRawCardData(
            "${message.get(Parameter.Track1Data)}",
            "${message.get(Parameter.Track2Data)}",
            "${message.get(Parameter.PAN)}",
            null,
            "${message.get(Parameter.KSN)}"
        )

        // Unencrypted data may not be returned: only a gift card can continue
        if ( !isRawCardRead && context.paymentOpts?.canReturnUnencryptedData() != true) {
            if (CardHelper.isGiftCard(binMap, data.track2Data)) {
                cardData = RuaCardData(data, PoiCardType.GIFT_CARD)
                setEvent(PaymentStartedEvent(cardData!!))
                status = Status.WAITING_FOR_POS_CONTINUATION
                return true
            }
            // notifying POS and terminating transaction
            sendStop()
            return false
        }

        // Clear-text data is passed on as raw card data
        rawCardData = data
        sendStop()

        return true
    }

    private fun createSelectAidMap(aid: String): EnumMap<Parameter, Any> {
        // Input map for the EMV final application selection command, carrying the chosen AID.
        val inputMap = EnumMap<Parameter, Any>(Parameter::class.java)
        inputMap[Parameter.Command] = Command.EMVFinalApplicationSelection
        inputMap[Parameter.ApplicationIdentifier] = aid
        return inputMap
    }

    private fun handleTransactionEndAfterCardRemoval() {
        // A stored error is rethrown first. If none is stored, or it does not throw, the card
        // removal is treated as unexpected and the payment is declined.
        if (storedMessage != null) {
            storedMessage!!.throwExceptionIfError(context, this)
        }

        // Card removal was not expected in this state
        context.updateProgress(PoiDeviceProgressMessage.DECLINED)
        throw PoiLibFailureException("Got unexpected card removal", 3130)
    }

    @Throws(PoiLibFailureException::class)
    private fun sendPaymentRequest(options: PaymentOptions?) {
        // Used both at start and on the retry after a bad contactless read.
        val inputMap = RuaParameterHelper.createCardReadInputMap(context, options)
        context.transactionManager.sendCommand(inputMap, context.ruaMessageResponseHandler)
    }

    private fun handlePosFlow() {
        // Tells the POS it handles the rest of the flow, then moves to the online state with idle
        // progress.
        setEvent(RequestCompletePoiEvent(RequestCompletePoiEvent.ResultType.POS_FLOW, PosFlowPoiEvent()))
        setNextState(RuaOnlineState(context))
        context.updateProgress(PoiDeviceProgressMessage.IDLE)
    }

    private fun handleErrorMessage(message: RuaMessage) {
        // The branch order decides the handling. Card removal comes first, then timeout. Any other
        // error with the card inserted is parked, unless it is a device-removed reply. PIN bypass
        // continues without a PIN, and an aborted PIN entry cancels.
        when {
            message.isCardRemovedResponse() -> handleCardRemoved()
            message.isTimeoutExpired() -> {
                // If the card is still inserted, wait for its removal first
                if (context.isCardInserted) {
                    pendMessageForCardRemoval(message)
                } else {
                    context.updateProgress(PoiDeviceProgressMessage.DECLINED)
                    // The delay returned by updateDisplay is passed on to the online state.
                    val delay = context.updateDisplay(DisplayControlScreens.DECLINED_PROMPT)
                    setEvent(ErrorPoiEvent("Timeout has expired", 3128))
                    setNextState(RuaOnlineState(context, false, delay))
                    status = Status.INACTIVE
                }
            }
            context.isCardInserted && !message.isDeviceRemovedResponse() -> {
                // This was a device error, but the card hasn't been removed
                pendMessageForCardRemoval(message)
            }
            message.command() == Command.KeyPadControl && message.errorCode() == ErrorCode.PIN_BY_PASS -> {
                logger.i("Pin bypass, continue as credit")
                sendStop()
            }
            message.command() == Command.KeyPadControl && message.errorCode() == ErrorCode.PIN_ENTRY_ABORTED -> {
                userCancel()
            }
            else -> {
                handleUnknownMessageEvent(message)
            }
        }
    }

    private fun pendMessageForCardRemoval(message: RuaMessage) {
        storedMessage = message
        // Sends the wait-for-card-removal command. Its reply is handled by
        // handleTransactionEndAfterCardRemoval.
        waitForCardRemoval()
        status = Status.REMOVING_CARD
    }

    /**
     * Ends the read as a user cancel: cancelled progress, the cancelling prompt, an error event,
     * then the online state with the prompt's delay.
     */
    private fun userCancel() {
        context.updateProgress(PoiDeviceProgressMessage.CANCELLED)
        val delay = context.updateDisplay(DisplayControlScreens.CANCELLING_PROMPT)
        setEvent(ErrorPoiEvent("UserCancel", 3133))
        setNextState(RuaOnlineState(context, false, delay))
        status = Status.INACTIVE
    }

    enum class Status {
        INACTIVE,
        STARTING_TRANSACTION,
        WAITING_FOR_POS_CONTINUATION,
        STOPPING_SWIPE,
        PROMPTING_FOR_PIN,
        CANCELING,
        REMOVING_CARD,
        CREDIT_DEBIT_SELECTION_DISPLAY,
        WAITING_CREDIT_DEBIT_SELECTION
    }

    companion object {
        /**
         * Key-press capture timeout passed to captureKeyPress.
         */
        private const val CAPTURE_KEY_PRESS_TIMEOUT = 30000
    }

    fun getEventForTesting(): PoiEvent? {
        return event
    }
}
