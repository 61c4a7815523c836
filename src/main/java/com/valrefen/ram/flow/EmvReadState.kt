/*
 * Drives one card payment on a reader as a state machine. POS requests arrive in handlePosMessage
 * and reader replies arrive in handleDeviceMessage; each reply changes the protected status and
 * sends the next reader command. A typical chip path is PAYMENT → StartTransaction → GetKsn →
 * PaymentStartedEvent, then CONTINUE_PAYMENT → ContinueTransaction → AuthRequestEvent, then
 * AUTHORIZATION → CompleteTransaction → handleResultAndExit. Final outcomes are first stored in
 * nextEvent and emitted only after done() has stopped the reader or cleared the display and that
 * command's reply has come back, after which control passes to OnlineState. Some declines restart
 * the whole read once, with an extra tag marking the retry.
 */
package com.valrefen.ram.flow

import com.valrefen.poilib.AuthorizationStatus
import com.valrefen.poilib.CardHelper
import com.valrefen.poilib.FinalPaymentResult
import com.valrefen.poilib.HostResponseData
import com.valrefen.poilib.ModifiedPaymentData
import com.valrefen.poilib.OfflineApprovalRule
import com.valrefen.poilib.PaymentData
import com.valrefen.poilib.PaymentOptions
import com.valrefen.poilib.PoiDeviceProgressMessage
import com.valrefen.poilib.PoiLibFailureException
import com.valrefen.poilib.PosRequestMessage
import com.valrefen.poilib.PosRequestMessageType
import com.valrefen.poilib.chip.ChipTag
import com.valrefen.poilib.chip.ChipTagHolder
import com.valrefen.poilib.chip.FormFactorHelper
import com.valrefen.poilib.flow.AuthRequestEvent
import com.valrefen.poilib.flow.ErrorPoiEvent
import com.valrefen.poilib.flow.InformationalPoiEvent
import com.valrefen.poilib.flow.PaymentStartedEvent
import com.valrefen.poilib.flow.PoiEvent
import com.valrefen.poilib.flow.PosFlowPoiEvent
import com.valrefen.poilib.flow.RequestCompletePoiEvent
import com.valrefen.poilib.util.Hex
import com.valrefen.poilib.util.ImmutableByteBuffer
import com.valrefen.ram.RamAmount
import com.valrefen.ram.RamConstants
import com.valrefen.ram.RamContext
import com.valrefen.ram.RamMessage
import com.valrefen.ram.RamStatus
import com.valrefen.ram.card.RamCardData
import com.valrefen.ram.card.RamPinData
import com.valrefen.ram.card.RamTagHelper
import com.valrefen.ram.fromByte
import com.valrefen.ram.toByteArray

import java.math.BigDecimal

/**
 * Open so that subclasses can override displayedText, approvedOffline, gotAuthorization and
 * handleResultAndExit. paymentOptions supplies the amount, transaction type and BIN map used
 * throughout, and the same options are replayed as a new PAYMENT when a transaction is restarted.
 */
open class EmvReadState(
    context: RamContext,
    posRequestMessage: PosRequestMessage,
    private val paymentOptions: PaymentOptions
) : AbstractReaderActiveState(context, posRequestMessage) {

    /**
     * Set by the first reader reply that identifies the card (tag data, swipe or manual entry).
     * CONTINUE_PAYMENT, continuePayment and the result handlers read it, so they must not run
     * before one of those replies, or the lateinit access throws.
     */
    protected lateinit var card: RamCardData
    /**
     * Outcome waiting to be emitted, filled by error(), requestCompletePoiEvent and the
     * host-decline branch. The Emv.Stop or Display.Clear reply passes it to setEvent. While it is
     * non-null, a POS cancel is refused.
     */
    private var nextEvent: PoiEvent? = null
    /**
     * Stays null until CONTINUE_PAYMENT, so errors raised during the card read carry no payment
     * data.
     */
    private var paymentData: PaymentData? = null

    /**
     * Starts at the requested total and is replaced by the POS-modified amount on
     * CONTINUE_PAYMENT. It is used for amount confirmation, ContinueTransaction and the auth
     * request.
     */
    protected var paymentAmount: BigDecimal = paymentOptions.totalAmount
    /**
     * Collects tags parsed from StartTransaction replies, and startAuthRequest looks for the PIN
     * tags here. It is cleared before an SCA restart so that the next read starts empty.
     */
    private val tagHolder = ChipTagHolder(RamConstants.blacklistedTags)

    /**
     * The three flags form the CardReadType of each StartTransaction; only enableContactless is
     * ever changed, by restartTransactionWithSCA.
     */
    private var enableMagStripe: Boolean = true
    private var enableContactless: Boolean = true
    private var enableContactChip: Boolean = true

    /**
     * Extra tags sent with every StartTransaction. It also carries 0xDFFF0A, whose presence marks
     * that an SCA restart was already made. Unlike tagHolder it is never cleared, so the marker
     * survives the restart.
     */
    private val customTransactionTags: ChipTagHolder = ChipTagHolder(RamConstants.blacklistedTags)

    /**
     * Phase of the transaction. Most reader replies are acted on only in the matching phase and
     * otherwise produce an InformationalPoiEvent.
     */
    protected enum class Status {
        INACTIVE,
        WAITING_FOR_AUTH_RESPONSE,
        RUNNING_EMV,
        MANUAL_ENTRY,
        GET_KSN,
        EMV_COMPLETE,
        ERROR_STOP,
        DISPLAY_TEXT,
        RESTART_TRANSACTION,
        DISPLAY_RESULT
    }

    /**
     * INACTIVE until the first PAYMENT; only INACTIVE and RESTART_TRANSACTION accept a new
     * PAYMENT.
     */
    protected var status = Status.INACTIVE

    override fun handlePosMessage(posMessage: PosRequestMessage) {
        logPosMessage(posMessage, status.name)
        when (posMessage.type) {
            PosRequestMessageType.PAYMENT -> {
                // A PAYMENT in any other phase is ignored, so a duplicate request cannot start a
                // second read. RESTART_TRANSACTION lets the Emv.Stop handler re-enter here.
                if (status == Status.INACTIVE || status == Status.RESTART_TRANSACTION) {

                    status = Status.RUNNING_EMV
                    // Marks the reader busy so that done() stops it with Emv.Stop rather than only
                    // clearing the display.
                    context.readerActive = true
                    context.updateProgress(PoiDeviceProgressMessage.WAITING_FOR_CARD)
                    // The cash-back amount is sent as zero, and customTransactionTags carries the
                    // SCA marker on a restarted read.
                    context.writeMessage(
                        RamMessage.Emv.StartTransaction(
                            RamMessage.CardReadType(
                                enableMagStripe, enableContactless, enableContactChip
                            ),
                            paymentOptions.totalAmount,
                            BigDecimal.ZERO,
                            context.currency,
                            paymentOptions.transactionType,
                            context.configData,
                            customTransactionTags.posTags.values.toTypedArray()
                        )
                    )
                }
            }
            PosRequestMessageType.CONTINUE_PAYMENT -> {
                // A null payload is allowed and means no change: the amount falls back to the
                // requested total and payment continues.
                val modifiedPaymentData = posMessage.getData<Any?>() as ModifiedPaymentData?

                paymentData = providePaymentData(modifiedPaymentData, card)

                paymentAmount = modifiedPaymentData?.amount ?: paymentOptions.totalAmount

                // Only an explicit false stops processing, and the result is a POS_FLOW completion
                // rather than an error.
                if (modifiedPaymentData?.shouldContinuePayment() == false) {
                    //do not continue with EMV processing
                    nextEvent = RequestCompletePoiEvent(
                        RequestCompletePoiEvent.ResultType.POS_FLOW, PosFlowPoiEvent()
                    )
                    done()
                    return
                }

                // With confirmation enabled, the flow pauses until the reader's AmountConfirmation
                // reply reaches amountConfirmation, which then calls continuePayment.
                if (context.config.confirmAmount) {
                    context.writeMessage(
                        RamMessage.UiCommands.AmountConfirmation(
                            context.config.defaultLanguage,
                            RamAmount(paymentAmount, context.currency)
                        )
                    )
                } else {
                    continuePayment(paymentAmount)
                }
            }
            PosRequestMessageType.AUTHORIZATION -> {
                // A host response that arrives outside WAITING_FOR_AUTH_RESPONSE is dropped
                // without an event.
                if (status == Status.WAITING_FOR_AUTH_RESPONSE) {
                    val data = posMessage.getData<Any?>() as HostResponseData
                    context.updateProgress(PoiDeviceProgressMessage.SERVER_COMMUNICATION_ENDED)
                    context.hostResponseData = data
                    // Cleared before gotAuthorization so that later POS cancels are considered
                    // again.
                    context.waitingForHostAuth = false
                    gotAuthorization(data)
                }
            }
            // Cancel is refused while the host is deciding or while a result is already pending.
            // During card reading or manual entry the reader is asked to abandon its wait, and its
            // CancelWait reply ends with "POS Abort". In other phases the transaction ends at
            // once.
            PosRequestMessageType.CANCEL -> {
                if (context.waitingForHostAuth) {
                    context.logger.w("Unable to cancel transaction in progress (waiting for host).")
                } else if (nextEvent != null) {
                    context.logger.w("Unable to cancel transaction in progress (result pending).")
                } else {
                    if (status == Status.RUNNING_EMV || status == Status.MANUAL_ENTRY) {
                        context.logger.d("Attempting to cancel transaction in progress.")
                        context.writeMessage(RamMessage.CancelWait)
                    } else {
                        context.logger.d("Attempting to cancel transaction in progress.")
                        error("POS Abort", 3137)
                    }
                }
            }
            PosRequestMessageType.DEVICE_REMOVED -> {
                handleDeviceRemovedEvent()
            }
            else -> {
                // Unsupported POS messages are reported but do not change the phase.
                setEvent(InformationalPoiEvent("Currently unable to handle message: ${posMessage.type.name}"))
            }
        }
    }

    /**
     * Requests the key serial number; the GetKsn reply is accepted only while status is still
     * GET_KSN.
     */
    protected fun getKsn() {
        status = Status.GET_KSN

        context.writeMessage(RamMessage.GetKsn)
    }

    /**
     * Reader errors are handled first, by kind, and successful replies after that, by message
     * type. Each branch either sends the next command or ends through error() or done().
     */
    override fun handleDeviceMessage(deviceMessage: RamMessage) {
        logDeviceMessage(deviceMessage, status.name)
        val messageStatus = deviceMessage.messageStatus
        if (messageStatus is RamStatus.RamError) {
            when (messageStatus) {
                RamStatus.RamError.PoiCanceled -> {
                    //this is a cancellation from the user, prompt for manual entry or exit the nextEvent loop
                    if (context.config.cancelPromptsForManualEntry && status == Status.RUNNING_EMV) {
                        // The reader is treated as inactive here, so a later done() clears the
                        // display instead of sending Emv.Stop.
                        context.readerActive = false
                        status = Status.MANUAL_ENTRY
                        context.writeMessage(RamMessage.ManualCardRead(context.config.disableCVVforManualEntry))
                    } else {
                        cardCanceled()
                    }
                }
                // With the option enabled, a failed read turns into manual entry. Its
                // ManualCardRead reply builds the card and continues with displayAuthorising.
                RamStatus.RamError.BadCardRead -> {
                    if (context.config.badReadsPromptForManualEntry) {
                        status = Status.MANUAL_ENTRY
                        context.writeMessage(RamMessage.ManualCardRead(context.config.disableCVVforManualEntry))
                    } else {
                        cardCanceled()
                    }
                }
                RamStatus.RamError.PosCanceled -> {
                    //this is a cancellation from the POS, exit the nextEvent loop
                    error("POS Abort", 3137)
                }
                RamStatus.RamError.CardRemoved -> {
                    context.updateProgress(PoiDeviceProgressMessage.CARD_REMOVED)

                    error(
                        "Card removed prematurely", 3134
                    )
                }
                else -> {
                    // A CommandNotValid answer to Emv.Stop means the reader was already stopped.
                    // If a result is pending, done() now sends Display.Clear to finish, instead of
                    // overwriting that result with a new error.
                    if (deviceMessage is RamMessage.Emv.Stop) {
                        if (messageStatus is RamStatus.RamError.CommandNotValid) {
                            context.readerActive = false

                            if (nextEvent != null) {
                                done()
                                return
                            }
                        }
                    }

                    error(messageStatus)
                }
            }
        } else {
            when (deviceMessage) {
                is RamMessage.Emv.StartTransaction -> {
                    if (status == Status.RUNNING_EMV) {
                        // An empty reply is reported as an error because the handlers index its
                        // first byte.
                        if (deviceMessage.deviceResponse.size() == 0) {
                            error("No EMV response!")
                        } else {
                            emvTransactionStarted(deviceMessage.deviceResponse)
                        }
                    } else {
                        setEvent(InformationalPoiEvent("Currently unable to handle message: ${deviceMessage.javaClass.simpleName}"))
                    }
                }
                is RamMessage.UiCommands.AmountConfirmation -> {
                    amountConfirmation(deviceMessage)
                }
                is RamMessage.Emv.ContinueTransaction -> {
                    if (status == Status.RUNNING_EMV) {
                        if (deviceMessage.deviceResponse.size() == 0) {
                            error("No EMV response!")
                        } else {
                            emvTransactionContinued(deviceMessage.deviceResponse)
                        }
                    } else {
                        setEvent(InformationalPoiEvent("Currently unable to handle message: ${deviceMessage.javaClass.simpleName}"))
                    }
                }
                is RamMessage.ManualCardRead -> {
                    // Manual entry uses the same tagHolder as chip reads, then goes through the
                    // authorising text and the KSN fetch, like a swipe.
                    card = RamCardData.cardFromManualData(deviceMessage.deviceResponse, tagHolder)
                    displayAuthorising()
                }
                is RamMessage.DisplayText -> {
                    when (status) {
                        Status.DISPLAY_TEXT -> {
                            displayedText()
                        }
                        Status.DISPLAY_RESULT -> {
                            // Keeps the result text on screen before finishing.
                            context.delay(3000)
                            status = Status.EMV_COMPLETE
                            // When no result is pending, the result is worked out now from the
                            // host response. Otherwise the pending event is emitted by the reply
                            // to done().
                            if (nextEvent == null) {
                                handleResultAndExit()
                            } else {
                                done()
                            }
                        }
                        else -> {
                            setEvent(InformationalPoiEvent("Currently unable to handle message: ${deviceMessage.javaClass.simpleName}"))
                        }
                    }
                }
                is RamMessage.GetKsn -> {
                    if (status == Status.GET_KSN) {
                        if (deviceMessage.deviceResponse.size() == 0) {
                            error("No EMV response!")
                        } else {
                            try {
                                // A setKsn failure becomes an error and stops here, so
                                // PaymentStartedEvent is emitted only once a KSN is in place.
                                card.setKsn(deviceMessage.deviceResponse, context.logger)
                            } catch (e: Exception) {
                                error(e.message ?: "An unknown error occurred.", cause = e)
                                return
                            }

                            // The POS is expected to answer this event with CONTINUE_PAYMENT.
                            setEvent(PaymentStartedEvent(card))
                        }
                    } else {
                        setEvent(InformationalPoiEvent("Currently unable to handle message: ${deviceMessage.javaClass.simpleName}"))
                    }
                }
                is RamMessage.Emv.CompleteTransaction -> {
                    if (status == Status.RUNNING_EMV) {
                        if (deviceMessage.deviceResponse.size() == 0) {
                            error("No EMV response!")
                        } else {
                            emvTransactionComplete(deviceMessage.deviceResponse)
                        }
                    } else {
                        setEvent(InformationalPoiEvent("Currently unable to handle message: ${deviceMessage.javaClass.simpleName}"))
                    }
                }
                is RamMessage.Display.Clear -> {
                    // Second step of finishing with an inactive reader: in EMV_COMPLETE the
                    // pending event is emitted, and in ERROR_STOP the result text is shown first.
                    // Example: a swipe error calls error(), and done() sends Clear. This reply
                    // calls displayResult, and the DisplayText reply in DISPLAY_RESULT calls
                    // done() again. The next Clear then arrives in EMV_COMPLETE and emits the
                    // error.
                    when (status) {
                        Status.EMV_COMPLETE -> {
                            setEvent(nextEvent)
                            setNextState(OnlineState(context))
                        }
                        Status.ERROR_STOP -> {
                            displayResult()
                        }
                        else -> {
                            context.logger.i("Cleared display.")
                            setEvent(InformationalPoiEvent("Currently unable to handle message: ${deviceMessage.javaClass.simpleName}"))
                        }
                    }
                }
                is RamMessage.Emv.Stop -> {
                    context.readerActive = false
                    // After an SCA restart the stored paymentOptions are replayed as a new
                    // PAYMENT, which the PAYMENT branch accepts because of the RESTART_TRANSACTION
                    // status.
                    if (status == Status.RESTART_TRANSACTION) {
                        handlePosMessage(
                            PosRequestMessage(
                                PosRequestMessageType.PAYMENT, paymentOptions
                            )
                        )
                    } else {
                        // Any other Stop ends the state with the pending event, even an error,
                        // without showing result text.
                        setEvent(nextEvent)
                        context.updateProgress(PoiDeviceProgressMessage.IDLE)
                        setNextState(OnlineState(context))
                    }
                }
                is RamMessage.Emv.StopWithMessage -> {
                    // Here the result is computed from the host response instead of a pending
                    // event being emitted.
                    context.readerActive = false
                    status = Status.EMV_COMPLETE
                    handleResultAndExit()
                }
                is RamMessage.CancelWait -> {
                    error("POS Abort", 3137)
                }
                else -> {
                    super.handleDeviceMessage(deviceMessage)
                }
            }
        }
    }

    /**
     * Clears readerActive before parsing. On bad data, error() ends the flow and null tells the
     * caller to do nothing more.
     */
    private fun getSwipeData(deviceResponse: ImmutableByteBuffer): RamCardData? {
        try {
            context.readerActive = false
            return RamCardData.cardFromMsrData(deviceResponse)
        } catch (e: Exception) {
            error("Swipe returned invalid data.", 3127, e)
        }
        return null
    }

    /**
     * Only the first reply byte is read. 0x0D continues with the current paymentAmount; every
     * other value cancels as "User cancelled", and unexpected values are logged first.
     */
    private fun amountConfirmation(deviceMessage: RamMessage) {
        when (deviceMessage.deviceResponse[0]) {
            0x0D.toByte() -> {
                //user agreed, continue with transaction
                continuePayment(paymentAmount)
            }
            //cancel conditions
            0x1B.toByte(), 0x7F.toByte() -> {
                cardCanceled()
            }
            else -> {
                context.logger.d("Got user input: ${Hex.encode(deviceMessage.deviceResponse.toArray())}")
                //amount not confirmed: cancel
                cardCanceled()
            }
        }
    }

    /**
     * The order comes from the configured priority list, not from the reader. Example: priority
     * [A, B] with available [B, A] gives A, and no overlap gives null.
     */
    private fun getPreferredAid(availableAIDs: List<String>): String? {
        return context.config.aidPriorityList.firstOrNull {
            availableAIDs.contains(it)
        }
    }

    /**
     * Hook run once the authorising text has been shown; by default it moves on to the KSN fetch.
     */
    protected open fun displayedText() {
        getKsn()
    }

    /**
     * Both branches end with an error. A terminal decision that fromByte reads as true reports
     * unsupported offline approval (3130); otherwise it reports a decline (3126).
     */
    protected open fun approvedOffline() {
        // DF31: TerminalDecisionAfterGenAC
        val terminalDecision =
            card.tagHolder.get(0xDF31)
        if (Boolean.fromByte(terminalDecision.value[0])) {
            //unexpected status
            error(
                "Offline approvals are not supported by this driver",
                3130
            )
        } else {
            error(
                "Transaction was declined", 3126
            )
        }
    }

    /**
     * Cards with entry mode icc go back to the reader, passing the 9F06 text value. Every other
     * entry mode goes straight to the host request.
     */
    private fun continuePayment(paymentAmount: BigDecimal) {
        if (card.entryMode() == "icc") {
            status = Status.RUNNING_EMV

            // 9F06: Application Identifier (AID) - terminal
            val dol = card.tagHolder.get(0x9F06).textValue

            try {
                // A failure while building or sending the command becomes an error with code 3135
                // instead of propagating.
                context.writeMessage(
                    RamMessage.Emv.ContinueTransaction(
                        paymentAmount, context.currency, dol, context.configData
                    )
                )
            } catch (e: Exception) {
                error(
                    "Could not continue processing EMV transaction.",
                    3135,
                    e
                )
            }
        } else {
            startAuthRequest(paymentAmount)
        }
    }

    /**
     * Cash-back is zero and the chip tags are those the card holds; with a null card the tags are
     * null too.
     */
    private fun providePaymentData(
        modifiedPaymentData: ModifiedPaymentData?, card: RamCardData?
    ): PaymentData {
        return PaymentData(
            card,
            card?.tagHolder?.posTags,
            modifiedPaymentData?.amount ?: paymentOptions.totalAmount,
            BigDecimal.ZERO,
            context.fallbackMode,
            paymentOptions.transactionType,
            null
        )
    }

    /**
     * The DisplayText reply in DISPLAY_TEXT calls displayedText, which fetches the KSN.
     */
    protected fun displayAuthorising() {
        status = Status.DISPLAY_TEXT

        context.writeMessage(
            RamMessage.DisplayText(context.config.language.authorising())
        )
    }

    protected fun startAuthRequest(paymentAmount: BigDecimal) {
        //attempt to get pin data

        val encryptedPinData = tagHolder[0xDF4F]
        // The PIN KSN tag is looked up only when a PIN block exists, and RamPinData is built only
        // when both tags are present. Otherwise the request goes out without PIN data.
        val encryptedPinKsn = if (encryptedPinData != null) {
            tagHolder[0xDF4E]
        } else {
            null
        }

        val ramPinData: RamPinData?

        if (encryptedPinData == null || encryptedPinKsn == null) {
            ramPinData = null
        } else {
            ramPinData = RamPinData(
                encryptedPinData.textValue, encryptedPinKsn.textValue
            )
        }

        // Set before the event is emitted so that the AUTHORIZATION reply is accepted.
        status = Status.WAITING_FOR_AUTH_RESPONSE

        context.updateProgress(PoiDeviceProgressMessage.SERVER_COMMUNICATION_STARTED)
        val authRequestData = hostAuthentication(
            card, paymentAmount, paymentOptions, ramPinData
        )
        setEvent(
            AuthRequestEvent(authRequestData)
        )
    }

    /**
     * For entry modes icc, ricc and rfid, the card finishes the transaction with the host
     * response. Any other entry mode shows the result text directly.
     */
    protected open fun gotAuthorization(hostResponseData: HostResponseData) {
        when (card.entryMode()) {
            "icc" -> completeTransaction(hostResponseData)
            "ricc" -> completeTransaction(hostResponseData)
            "rfid" -> completeTransaction(hostResponseData)
            else -> displayResult()
        }
    }

    /**
     * The host verdict comes first, but an approved host response can still be turned into a
     * decline by the card's own decision. Exceptions thrown by isChipDecline are not caught here.
     */
    protected open fun handleResultAndExit() {
        if (context.isApproved) {
            if (isChipDecline(card.tagHolder)) {
                when (card.entryMode()) {
                    "icc" -> {
                        // When the host approval came from a communication failure, the offline
                        // approval rule (NONE when absent) decides whether the chip's decline
                        // stands or the payment is approved anyway.
                        if (context.hostResponseData!!.status.isFromCommFail()) {
                            //this could potentially be approved offline
                            val offlineApproveRule =
                                context.hostResponseData!!.offlineApprovalRule ?: OfflineApprovalRule.NONE
                            context.logger.d("OfflineApprovalRule: $offlineApproveRule")
                            if (offlineApproveRule.requiresChipApproval()) {
                                context.updateProgress(PoiDeviceProgressMessage.DECLINED_REMOVE_CARD)
                                error(RamStatus.RamError.ChipDecline)
                            } else {
                                handleApproved()
                            }
                            return
                        }
                    }
                    "ricc" -> {
                        // For ricc, a chip decline after a communication failure first tries one
                        // SCA restart. If no restart is possible, it falls through to the decline
                        // below.
                        if (context.hostResponseData!!.status.isFromCommFail() && attemptRestartWithSCA()) return
                    }
                    else -> {
                        //proceed to chip decline
                    }
                }
                context.updateProgress(PoiDeviceProgressMessage.DECLINED)
                error(RamStatus.RamError.ChipDecline)
                return
            }

            handleApproved()
            return
        } else {
            // Host decline: the event is built from the host response rather than through error(),
            // so it carries the host's data.
            context.updateProgress(PoiDeviceProgressMessage.DECLINED)
            nextEvent = ErrorPoiEvent(context.hostResponseData, null)
            status = Status.ERROR_STOP
            done()
        }
    }

    /**
     * The remove-card variant is used only for entry mode icc.
     */
    private fun handleApproved() {
        if (card.entryMode() == "icc") {
            context.updateProgress(PoiDeviceProgressMessage.APPROVED_REMOVE_CARD)
        } else {
            context.updateProgress(PoiDeviceProgressMessage.APPROVED)
        }

        requestCompletePoiEvent()
    }

    private fun completeTransaction(hostResponseData: HostResponseData) {
        status = Status.RUNNING_EMV
        context.writeMessage(RamMessage.Emv.CompleteTransaction(hostResponseData))
    }

    /**
     * A terminal decision in DF31 overrides the cryptogram. Example: a DF31 first byte of 0x00
     * gives true and 0x01 gives false. Without DF31, a 9F27 first byte of 0x40 masks to 0x40 and
     * gives false, 0x00 gives true, and 0x80 throws with code 3121. With neither tag the answer is
     * false.
     */
    private fun isChipDecline(tagHolder: ChipTagHolder): Boolean {
        // DF31: TerminalDecisionAfterGenAC
        val terminalDecision = tagHolder[0xDF31]

        if (terminalDecision != null) {
            return when (terminalDecision.value[0]) {
                0x00.toByte() -> true
                0x01.toByte() -> false
                else -> throw PoiLibFailureException(
                    "Unexpected TerminalDecisionAfterGenAC '${terminalDecision.textValue}'",
                    3121
                )
            }
        }

        // 9F27: CryptogramInformationData
        val chipDecision =
            tagHolder[0x9F27] ?: return false

        // Only the top two bits are compared.
        return when (chipDecision.value[0].toInt().and(0b11000000)) {
            0b00000000 -> true
            0b01000000 -> false
            else -> throw PoiLibFailureException(
                "Unexpected CryptogramInformationData '${chipDecision.textValue}'",
                3121
            )
        }
    }

    /**
     * The text is chosen before the status changes, and the DisplayText reply in DISPLAY_RESULT
     * finishes the transaction.
     */
    protected fun displayResult() {
        val resultMessage = getTransactionResult()

        status = Status.DISPLAY_RESULT

        context.writeMessage(RamMessage.DisplayText(resultMessage))
    }

    /**
     * A pending error wins: codes 3133 (user cancel) and 3137 (POS abort) show the canceled text,
     * and other codes show the generic error. With no error, the host approval picks approved or
     * not authorised.
     */
    protected fun getTransactionResult(): String {
        return when {
            nextEvent is ErrorPoiEvent -> {
                val errorEvent = nextEvent as ErrorPoiEvent

                when (errorEvent.errorCode) {
                    3133, 3137 -> {
                        context.config.language.canceled()
                    }
                    else -> {
                        context.config.language.error()
                    }
                }
            }
            context.isApproved -> context.config.language.approved()
            else -> context.config.language.notAuthorised()
        }
    }

    private fun cardCanceled() {
        error("User cancelled", 3133)
    }

    /**
     * The final result bundles the payment data from CONTINUE_PAYMENT with the host and Interac
     * data held by the context.
     */
    protected fun requestCompletePoiEvent() {
        nextEvent = RequestCompletePoiEvent(
            RequestCompletePoiEvent.ResultType.PAYMENT_COMPLETE, FinalPaymentResult(
                paymentData, context.hostResponseData, context.interacData, null
            )
        )
        done()
    }

    private fun error(payloadError: RamStatus.RamError) {
        error(payloadError.message, payloadError.errorCode)
    }

    /**
     * Any earlier pending event is replaced. requiresHostReversal defaults to the context's answer
     * at the moment of the call, since Kotlin evaluates default arguments on each call.
     */
    private fun error(
        message: String,
        errorCode: Int = 3135,
        cause: Exception? = null,
        requiresHostReversal: Boolean = context.requiresHostReversal()
    ) {
        nextEvent = ErrorPoiEvent(
            message, errorCode, cause, requiresHostReversal, paymentData, null, null
        )
        status = Status.ERROR_STOP

        done()
    }

    /**
     * Starts the two-step finish: the reply to Emv.Stop or Display.Clear is what emits nextEvent
     * or restarts the read. readerActive is cleared first, so a second done() only clears the
     * display.
     */
    private fun done() {
        if (context.readerActive) {
            context.readerActive = false
            context.writeMessage(RamMessage.Emv.Stop)
        } else {
            context.writeMessage(RamMessage.Display.Clear)
        }
    }

    private fun emvTransactionStarted(deviceResponse: ImmutableByteBuffer) {
        // The first reply byte selects how the reader ended the start phase, and the tag list used
        // to parse the rest differs per case.
        when (deviceResponse[0].toInt()) {
            // Device returned the amount DOL
            0 -> {
                context.logger.i("Amount DOL returned")

                RamTagHelper.getTags(
                    tagHolder, deviceResponse, RamTagHelper.amountDolTags, context.logger
                )

                // The card is built from the tags parsed so far with entry mode icc, and the KSN
                // is fetched before the POS is told that payment started.
                card = RamCardData.cardFromTagData(tagHolder, "icc")

                getKsn()
            }
            // Device finished with list of AIDs
            1 -> {
                context.logger.i("List of AIDs returned")

                val availableAIDs = mutableListOf<String>()

                //TODO implement AID selection logic. Currently we just handle an empty list

                val aid = getPreferredAid(availableAIDs)

                if (aid != null) {
                    context.writeMessage(RamMessage.Emv.FinalApplicationSelection(aid))
                } else {
                    error("Device returned 0 AIDs to choose during final AID selection.")
                }
            }
            // Swipe data: readerActive is cleared, so this path finishes with Display.Clear rather
            // than Emv.Stop.
            2 -> {
                context.logger.i("Magnetic Card Data returned")
                context.updateProgress(PoiDeviceProgressMessage.SWIPE_DETECTED)

                val mcrdx = getSwipeData(deviceResponse)

                if (mcrdx != null) {
                    card = mcrdx
                    context.readerActive = false
                    displayAuthorising()
                }
            }
            // The card has already decided, and approvedOffline always ends with an error.
            3 -> {
                context.logger.i("Contactless transaction approved offline or declined")
                context.updateProgress(PoiDeviceProgressMessage.TAP_DETECTED)

                RamTagHelper.getTags(
                    tagHolder,
                    deviceResponse,
                    RamTagHelper.contactlessResponseDolTags,
                    context.logger
                )
                card = RamCardData.clessCardFromTagData(tagHolder)

                approvedOffline()
            }
            // Contactless reads that need the host go through the same KSN step as the icc case.
            4 -> {
                context.logger.i("Contactless transaction requires online authorisation")
                context.updateProgress(PoiDeviceProgressMessage.TAP_DETECTED)

                RamTagHelper.getTags(
                    tagHolder,
                    deviceResponse,
                    RamTagHelper.contactlessOnlineDolTags,
                    context.logger
                )
                card = RamCardData.clessCardFromTagData(tagHolder)
                getKsn()
            }
            else -> {
                error("emvTransactionStarted message not supported")
            }
        }
    }

    /**
     * Reply to ContinueTransaction. Tags are added to the card's own holder rather than to
     * tagHolder.
     */
    private fun emvTransactionContinued(deviceResponse: ImmutableByteBuffer) {
        when (deviceResponse[0].toInt()) {
            // Card approved offline or declined.
            0 -> {
                context.logger.i("Approved offline or declined")

                RamTagHelper.getTags(
                    card.tagHolder, deviceResponse, RamTagHelper.responseDolTags, context.logger
                )

                approvedOffline()
            }
            // Card requires online authorisation
            1 -> {
                context.logger.i("Card requests online approval")

                RamTagHelper.getTags(
                    card.tagHolder, deviceResponse, RamTagHelper.onlineDolTags, context.logger
                )

                // Uses the amount stored at CONTINUE_PAYMENT.
                startAuthRequest(paymentAmount)
            }
            // The reply is parsed as swipe data and continues like a swipe in the start phase.
            2 -> {
                context.logger.i("Card requests online approval")

                val mcrdx = getSwipeData(deviceResponse)

                if (mcrdx != null) {
                    card = mcrdx
                    displayAuthorising()
                }
            }
            else -> {
                error("EmvTransactionContinued message not supported")
            }
        }
    }

    /**
     * Reply to CompleteTransaction, sent after the host answered.
     */
    private fun emvTransactionComplete(deviceResponse: ImmutableByteBuffer) {
        val hostResponse = context.hostResponseData
        // For ricc and rfid cards, a host decline asking for contact is first turned into one SCA
        // restart. When no restart is made, the reply is still evaluated below.
        if (hostResponse?.status == AuthorizationStatus.ONLINE_DECLINE_TRY_CONTACT) {
            if (card.entryMode() == "ricc") {
                if (attemptRestartWithSCA()) return
            } else if(card.entryMode() == "rfid") {
                if (attemptRestartWithSCA()) return
            }
        }

        when (deviceResponse[0].toInt()) {
            // Card approved offline or declined.
            0 -> {
                context.logger.i("Approved offline or declined")

                RamTagHelper.getTags(
                    card.tagHolder, deviceResponse, RamTagHelper.responseDolTags, context.logger
                )

                handleResultAndExit()
            }
            1 -> {
                context.logger.i("Contactless transaction complete")

                RamTagHelper.getTags(
                    card.tagHolder,
                    deviceResponse,
                    RamTagHelper.contactlessResponseDolTags,
                    context.logger
                )

                handleResultAndExit()
            }
            else -> {
                error("emvTransactionComplete message not supported")
            }
        }
    }

    /**
     * Returns true only when a restart was started; callers then return without further handling.
     * The first check allows at most one restart per state instance.
     */
    private fun attemptRestartWithSCA() : Boolean {
        //check if already tried SCA
        val scaTag = customTransactionTags[0xDFFF0A]
        if (scaTag != null) {
            context.logger.d("Declining Transaction, SCA Already attempted.")
            return false
        } else {
            //identify if Online PIN supported: 9F33 Byte 2 bit 7 : 1 = Online PIN supported
            val brand = CardHelper.getCardBrand(paymentOptions.binMap, card.bin())
            val formFactorCapabilities = FormFactorHelper.getFormFactorCapabilities(tagHolder, brand, false)
            val encipheredPinDataExists = card.tagHolder[0x9F33]
            // Index 1 is the second byte of 9F33. Example: bytes E0 F8 C8 give 0xF8 and 0x40 =
            // 0x40, so true; E0 B8 C8 give 0xB8 and 0x40 = 0, so false. A missing tag gives false.
            val isOnlinePINSupported: Boolean = encipheredPinDataExists?.let { it.value[1].toInt() and 0x40 == 0x40 } ?: false
            context.logger.d("[SCA Details] Brand: $brand Supports Online PIN: $isOnlinePINSupported, Supports Insert: ${formFactorCapabilities.supportsInsert}, Is Consumer Device: ${formFactorCapabilities.isConsumerDevice}, Supports CVM: ${formFactorCapabilities.supportsConsumerDeviceCVM}, 9f33: ${encipheredPinDataExists?.textValue}")
            // The order matters. No online PIN with insert support forces contact, and online PIN
            // on a non-consumer device keeps contactless. Otherwise, online PIN or consumer-device
            // CVM keeps contactless with the consumer flag set, and anything else declines.
            if (!isOnlinePINSupported && formFactorCapabilities.supportsInsert) {
                context.logger.i("Restarting Transaction in Contact Mode.")
                restartTransactionWithSCA(enableContactless = false, isConsumerDevice = false)
            } else if (isOnlinePINSupported && !formFactorCapabilities.isConsumerDevice) {
                context.logger.i("Restarting Transaction with Contactless Enabled.")
                restartTransactionWithSCA(enableContactless = true, isConsumerDevice = false)
            } else if (isOnlinePINSupported || formFactorCapabilities.supportsConsumerDeviceCVM) {
                context.logger.i("Restarting Transaction with Contactless Enabled for Consumer Devices.")
                restartTransactionWithSCA(enableContactless = true, isConsumerDevice = formFactorCapabilities.isConsumerDevice)
            } else {
                context.logger.i(formFactorCapabilities.formFactor.name + " does not support insert. Ending transaction.")
                return false
            }
        }
        return true
    }

    /**
     * The restart continues when the Emv.Stop reply sent by done() arrives in RESTART_TRANSACTION
     * and replays PAYMENT.
     */
    private fun restartTransactionWithSCA(enableContactless : Boolean, isConsumerDevice: Boolean) {
        this.enableContactless = enableContactless
        status = Status.RESTART_TRANSACTION
        // Stores the SCA marker with a one-byte value: 1 for a consumer device and 0 otherwise. It
        // is sent with the next StartTransaction and blocks a second restart.
        customTransactionTags.put(
            0xDFFF0A,
            ChipTag.createAsciiFromHex(
                0xDFFF0A,
                ImmutableByteBuffer.create((if (isConsumerDevice) 1 else 0).toByteArray(1))
            )
        )
        // Drops the tags from the first read so that the new read is parsed fresh.
        tagHolder.clear()
        done()
    }
}
