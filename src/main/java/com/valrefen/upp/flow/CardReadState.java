/*
 * Runs the card-read step of a payment, of a standalone card read and of a VAS read as a state
 * machine. POS requests write device configuration or a read request. Device replies are then
 * dispatched on the current Status to handlers. A good read either moves to an EMV read state, to
 * debit/credit selection and PIN entry, or raises a PaymentStartedEvent and waits for the POS to
 * continue, after which the data goes to DCC or host authorization. Bad reads show an error
 * prompt, and the next device message triggers the retry. Fields such as paymentOpts,
 * cardReadOptions, cardData, pinData and cardSourceByte are shared across handlers, so later
 * handlers depend on earlier ones having set them.
 */
package com.valrefen.upp.flow;

import com.valrefen.binmap.BinMap;
import com.valrefen.logger.LogLevel;
import com.valrefen.poilib.BasicRawCardData;
import com.valrefen.poilib.CardHelper;
import com.valrefen.poilib.CardReadOptions;
import com.valrefen.poilib.ErrorCodes;
import com.valrefen.poilib.FallbackMode;
import com.valrefen.poilib.ModifiedPaymentData;
import com.valrefen.poilib.PaymentData;
import com.valrefen.poilib.PaymentOptions;
import com.valrefen.poilib.PaymentTransactionType;
import com.valrefen.poilib.PoiCardType;
import com.valrefen.poilib.PoiDeviceProgressMessage;
import com.valrefen.poilib.PoiLibFailureException;
import com.valrefen.poilib.PosRequestMessage;
import com.valrefen.poilib.PosRequestMessageType;
import com.valrefen.poilib.dcc.DccSelectionData;
import com.valrefen.poilib.dcc.DccSelectionStatus;
import com.valrefen.poilib.flow.DccRatesLookupEvent;
import com.valrefen.poilib.flow.ErrorPoiEvent;
import com.valrefen.poilib.flow.InformationalPoiEvent;
import com.valrefen.poilib.flow.PaymentStartedEvent;
import com.valrefen.poilib.flow.PoiEvent;
import com.valrefen.poilib.flow.PosFlowPoiEvent;
import com.valrefen.poilib.flow.RequestCompletePoiEvent;
import com.valrefen.poilib.util.ByteScanner;
import com.valrefen.poilib.vas.VasData;
import com.valrefen.upp.AccountSelectionHelper;
import com.valrefen.upp.UppBugChecker;
import com.valrefen.upp.UppConstants;
import com.valrefen.upp.UppContext;
import com.valrefen.upp.UppMessage;
import com.valrefen.upp.UppMessageConstants;
import com.valrefen.upp.UppMessageId;
import com.valrefen.upp.UppPayloadBuilder;
import com.valrefen.upp.card.CardReadMetadata;
import com.valrefen.upp.card.CardSourceByte;
import com.valrefen.upp.card.CardStatusResponse;
import com.valrefen.upp.card.OnGuardCardData;
import com.valrefen.upp.card.ReadExitTypeByte;
import com.valrefen.upp.card.UppCardData;
import com.valrefen.upp.card.UppCardReaders;
import com.valrefen.upp.card.UppPinData;
import com.valrefen.upp.card.UppPinReadStatus;
import com.valrefen.upp.card.UppRawCardData;
import com.valrefen.upp.config.ConfigElementRequest;
import com.valrefen.upp.config.ConfigRequestHelper;
import com.valrefen.upp.config.KnownConfigId;
import com.valrefen.upp.forms.FormsRequestHelper;
import com.valrefen.upp.payment.EmvMessageResponse;
import com.valrefen.upp.payment.EmvMessageResponseHelper;
import com.valrefen.upp.vas.UppVasMode;
import com.valrefen.upp.vas.UppVasStatus;
import com.valrefen.upp.vas.VasDataHelper;

import java.math.BigDecimal;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Reacts to both device messages and POS messages. POS messages not handled here, including a
 * CANCEL outside a VAS read, go to the superclass. Successor states are chosen with setNextState,
 * and the request to hand over goes through passPosRequestMessageToNextState.
 */
public class CardReadState extends AbstractUppDeviceState {

    /**
     * Names what the state is waiting for next. handleDeviceMessage switches on it. INACTIVE,
     * WAITING_FOR_DCC_RATES_RESPONSE and WAITING_FOR_VAS_SETUP have no device handling, so any
     * device message arriving in them is only logged.
     */
    protected enum Status {
        INACTIVE,
        WAITING_FOR_READ,
        WAITING_FOR_DCC_RATES_RESPONSE,
        WAITING_FOR_POS_CONTINUATION,
        WAITING_FOR_CARD_REMOVAL,
        WAITING_FOR_ACCOUNT_SELECTION,
        WAITING_FOR_PIN_ENTRY,
        WAITING_FOR_CONFIG_WRITE,
        WAITING_FOR_ERROR_PROMPT,
        WAITING_FOR_CLESS_EMV_CONFIG,
        WAITING_FOR_VAS_DATA,
        WAITING_FOR_RFID,
        WAITING_FOR_RBA_VAS_DATA_NOT_AVAIL_COUPON_READ,
        WAITING_FOR_VAS_DISABLE,
        WAITING_FOR_VAS_SETUP
    }

    /**
     * Mapped to a prompt id by determineErrorPrompt. Only CHIP_INSERT_REQUIRED and
     * CLESS_APPLICATION_BLOCKED get their own prompt; the three bad-read kinds share the generic
     * read-error prompt.
     */
    private enum ErrorPromptType {
        CHIP_INSERT_REQUIRED,
        BAD_MSR_READ,
        BAD_CONTACT_READ,
        BAD_CLESS_READ,
        CLESS_APPLICATION_BLOCKED
    }

    /**
     * Covers the read exit type byte and the card source byte at the start of every card-read
     * payload. resetScannerWithoutCardMetadataBytes skips exactly this many bytes.
     */
    private static final int CARD_READ_METADATA_LENGTH = 2;

    /**
     * Package-private so the state can be inspected from the same package. It starts INACTIVE, and
     * handlePaymentRequest accepts a payment only in that status.
     */
    Status status = Status.INACTIVE;

    private PaymentOptions paymentOpts;
    private PaymentData paymentData;
    private OnGuardCardData onGuardCardData;
    private UppCardData cardData;
    private UppPinData pinData;
    /**
     * Defaults to CREDIT. It is overwritten by a forced card type from the payment options, by a
     * gift-card BIN match, or by the customer's debit/credit choice.
     */
    private PoiCardType cardType = PoiCardType.CREDIT;
    private CardSourceByte cardSourceByte;
    private BinMap binMap;
    private PosRequestMessage paymentRequest;
    private CardReadOptions cardReadOptions;
    /**
     * Set when a VAS_SETUP request arrives. While true, errors and cancels go through disableVas
     * instead of returning online at once.
     */
    private boolean isVasRead;
    /**
     * Set only by nonpaymentCardRead. It makes good reads finish with a CARD_DATA event instead of
     * starting a payment.
     */
    private boolean isRawCardRead;
    /**
     * VAS_ONLY for a standalone card read and DUAL for a payment; handed to VasConfigState by
     * setupVas.
     */
    private UppVasMode vasMode;
    /**
     * Remembers whether the error that triggered a VAS disable counts as a cancellation, so the
     * cancelled prompt can be shown once the disable completes.
     */
    private boolean showVasCancel;
    /**
     * Set when the POS cancels during a VAS read. The cancel is replayed to the superclass after
     * the device answers the VAS disable.
     */
    private boolean pendingVasCancel;
    /**
     * Set when a dual-mode VAS tap reports EXPECT_PMT, and passed to the contactless EMV states so
     * they know VAS data may still follow.
     */
    private boolean checkForVasAfterEmv;

    /**
     * A new instance has status INACTIVE, so it is ready for a PAYMENT or CARD_READ request.
     */
    CardReadState(UppContext context) {
        super(context);
    }

    @Override
    protected void handleDeviceMessage(UppMessage msg) throws PoiLibFailureException {
        // Each status accepts only certain message ids. Anything not handled reaches the log line
        // at the end and leaves the status unchanged.
        switch (status) {
            case WAITING_FOR_READ:
                handleWaitingForCardRead(msg);
                return;
            case WAITING_FOR_CARD_REMOVAL:
                handleWaitingForCardRemoval(msg);
                return;
            case WAITING_FOR_ACCOUNT_SELECTION:
                handleWaitingForAccountSelection(msg);
                return;
            case WAITING_FOR_PIN_ENTRY:
                handleWaitingForPinEntry(msg);
                return;
            case WAITING_FOR_CLESS_EMV_CONFIG:
            case WAITING_FOR_RFID:
            case WAITING_FOR_CONFIG_WRITE:
                // These three statuses all wait for the acknowledgement of a configuration write.
                // Form entry messages that arrive meanwhile are dropped silently.
                if (msg.getId() == UppMessageId.CONFIG_WRITE) {
                    handleWaitingForConfigWrite();
                    return;
                } else if (msg.getId() == UppMessageId.FORM_ENTRY) {
                    return;
                }
                break;
            case WAITING_FOR_POS_CONTINUATION:
                // A form entry whose first byte is '0' and whose second data byte is 27 ends the
                // transaction as a user cancel while the POS has not yet continued.
                if (msg.getId() == UppMessageId.FORM_ENTRY
                        && msg.getFirstByte() == '0'
                        && msg.getData().get(1) == 27) {
                    exitWithError("UserCancel", 3133);
                    return;
                }
                break;
            case WAITING_FOR_ERROR_PROMPT:
                // Any device message, whatever its id, is taken as the end of the error prompt and
                // triggers the retry.
                handleAfterErrorPrompt();
                return;
            case WAITING_FOR_VAS_DATA:
                // A card-read message here is only logged. Every other message goes to
                // readVasData, which acts only on VAS messages.
                if (msg.getId() == getCardReadId()) {
                    // Only the length of the payload is logged, it may hold card data
                    context.getLogger().log(LogLevel.DEBUG, Collections.singletonList("RX"),
                            String.format("(%s) [STX]%s<%d chars>[ETX]", getCardReadId().name(), getCardReadId().toString(),
                            msg.getData().parseAsString(UppConstants.UPP_CHARSET).length()));
                } else {
                    readVasData(msg);
                }
                return;
            // Any device message in this status is taken as the answer to the VAS disable. A
            // pending POS cancel is replayed now; otherwise the state returns online, showing the
            // cancelled prompt only if the VAS read ended in a cancellation.
            case WAITING_FOR_VAS_DISABLE:
                if (pendingVasCancel) {
                    super.handlePosMessage(new PosRequestMessage(PosRequestMessageType.CANCEL));
                } else {
                    finishAndGoToOnlineState(showVasCancel);
                }
                return;
            case WAITING_FOR_RBA_VAS_DATA_NOT_AVAIL_COUPON_READ:
                // On RBA devices, after VAS data was reported unavailable, the card read that
                // follows is cancelled with a soft reset and VAS setup starts over.
                if (msg.getId() == getCardReadId()) {
                    context.writeMessage(UppMessageId.SOFT_RESET, UppMessageConstants.SOFT_RESET_CANCEL_TRANSACTION_KEEP_SCREEN);
                    setupVas();
                    return;
                }
                break;
            default:
                break;
        }
        context.getLogger().i(String.format("Received device message in unready status: %s. UppMessageId: %s", status.name(), msg.getId().name()));
    }

    @Override
    protected void handlePosMessage(PosRequestMessage msg) throws PoiLibFailureException {
        // CANCEL has no return outside its if, so when isVasRead is false it falls through to the
        // default superclass handling.
        switch (msg.getType()) {
            case PAYMENT:
                handlePaymentRequest(msg);
                return;
            case CONTINUE_PAYMENT:
                handleContinuePaymentRequest(msg);
                return;
            case DCC_RATES_RESPONSE:
                handleDccRates(msg);
                return;
            case CARD_READ:
                handleCardReadRequest(msg);
                return;
            case LINE_ITEM:
                // Line items are handed to LineDisplayState, which receives this state, and the
                // line-item message is passed on to it.
                setNextState(new LineDisplayState(context, this));
                passPosRequestMessageToNextState(msg);
                return;
            case LINE_ITEM_UPDATED:
                break; // Ignore for UPP
            case VAS_SETUP:
                // VAS-only reads write a fixed amount payload before the read request, as the
                // RFID-only card read does.
                isVasRead = true;
                if (vasMode == UppVasMode.VAS_ONLY) {
                    context.writeMessage(UppMessageId.AMOUNT, "100".getBytes());
                }
                sendReadRequest();
                break;
            case CANCEL:
                if (isVasRead) {
                    disableVas();
                    pendingVasCancel = true;
                    return;
                }
            default:
                super.handlePosMessage(msg);
                return;
        }
    }

    /**
     * Accepts one payment at a time: a second request while busy only raises an informational
     * event. It stores the options, writes the DISPLAY_ENTER_CARD setting (plus the contactless
     * mode on RBA devices with a contactless reader), and waits for the config write
     * acknowledgement. handleWaitingForConfigWrite then starts the read or the VAS setup.
     */
    private void handlePaymentRequest(PosRequestMessage msg) throws PoiLibFailureException {
        if (status != Status.INACTIVE) {
            setEvent(new InformationalPoiEvent("Ignored payment request: Already in the middle of payment!"));
            return;
        }

        // The data of a PAYMENT request must be PaymentOptions; any other type fails the cast.
        this.paymentOpts = (PaymentOptions) msg.getData();
        this.cardReadOptions = paymentOpts.getCardReadOptions();
        this.binMap = paymentOpts.getBinMap();
        if (paymentOpts.getForceCardType() != null) {
            this.cardType = paymentOpts.getForceCardType();
        }

        this.paymentRequest = msg;
        if (paymentOpts.isForceSwipe()) {
            context.enableSwipeOnly();
        }

        // The manual-entry display value is used only when manual entry is currently shown;
        // otherwise "0" is written. nonpaymentCardRead and handleAfterErrorPrompt compute the same
        // value.
        String msrEnabledValue = context.isShowManualEntry() ? Integer.toString(context.getDisplayEnterCardValue()) : "0";
        ConfigElementRequest msrEnabledElement = new ConfigElementRequest(KnownConfigId.DISPLAY_ENTER_CARD, msrEnabledValue);
        if (context.getEnabledReaders().contains(UppCardReaders.CLESS) && context.isRbaDevice()) {
            ConfigElementRequest readMode = new ConfigElementRequest(KnownConfigId.CONTACTLESS_MODE, "9");
            context.writeMessage(ConfigRequestHelper.createConfigWriteMessage(readMode, msrEnabledElement));
        } else {
            context.writeMessage(ConfigRequestHelper.createConfigWriteMessage(msrEnabledElement));
        }

        // Waiting for the acknowledgement; the CONFIG_WRITE case in handleDeviceMessage moves on
        // from here.
        status = Status.WAITING_FOR_CLESS_EMV_CONFIG;
    }

    /**
     * Handles the POS's answer to the PaymentStartedEvent and reads paymentOpts, so it depends on
     * an earlier payment request. With no modification, the original total is used.
     * ALLOW_POS_TO_HANDLE_UNENCRYPTED_DATA ends the read with a POS_FLOW completion, and
     * FORCE_POS_TO_CONTINUE keeps waiting. Any other behaviour uses the modified amount: for an
     * original total of 10.00 and a modified 8.00, a warning is logged and 8.00 is used.
     */
    private void handleContinuePaymentRequest(PosRequestMessage msg) throws PoiLibFailureException {
        ModifiedPaymentData modData = (ModifiedPaymentData) msg.getData();
        BigDecimal amountToUse = paymentOpts.getTotalAmount();
        if (modData != null) {
            switch (modData.getDeviceBehavior()) {
                case ALLOW_POS_TO_HANDLE_UNENCRYPTED_DATA:
                    setEvent(new RequestCompletePoiEvent(RequestCompletePoiEvent.ResultType.POS_FLOW, new PosFlowPoiEvent()));
                    finishAndGoToOnlineState(false);
                    return;
                case FORCE_POS_TO_CONTINUE:
                    status = Status.WAITING_FOR_POS_CONTINUATION;
                    return;
                default:
                    amountToUse = modData.getAmount();
                    if (amountToUse.compareTo(paymentOpts.getTotalAmount()) < 0) {
                        context.getLogger().w("Modified payment amount is less than original!");
                    }
            }
        }
        // cardData and pinData come from the earlier read. pinData stays null unless a debit PIN
        // was entered.
        paymentData = new PaymentData(cardData, null, amountToUse, BigDecimal.ZERO, context.getFallbackMode(), paymentOpts.getTransactionType(), pinData);

        // Unencrypted data may continue only for gift cards. Any other unencrypted card raises
        // error 3140 and reboots the device, leaving the status INACTIVE.
        if (!paymentData.getCardData().isEncrypted()) {
            // Unencrypted gift cards still go to the host
            if (paymentData.getCardData().cardType() == PoiCardType.GIFT_CARD) {
                goToHostAuthorizationState(paymentData);
            } else {
                setEvent(new ErrorPoiEvent("Unencrypted Card Data", 3140, new IllegalStateException("Data is not encrypted!")));
                rebootDevice();
            }
        } else if (paymentOpts.isAttemptDcc()) {
            goToDccState(paymentData);
            status = Status.WAITING_FOR_DCC_RATES_RESPONSE;
        } else {
            goToHostAuthorizationState(paymentData);
        }
    }

    /**
     * A response arriving in the wrong status is logged as an error but still processed. A null
     * selection goes straight to authorization without DCC, a cancelled selection ends as a user
     * cancel, and any other selection is merged into paymentData first.
     */
    private void handleDccRates(PosRequestMessage msg) throws PoiLibFailureException {
        if (status != Status.WAITING_FOR_DCC_RATES_RESPONSE) {
            context.getLogger().e("Got dcc rates response but was not expecting it!");
        }

        DccSelectionData selection = (DccSelectionData) msg.getData();
        if (selection != null) {
            if (selection.getStatus() == DccSelectionStatus.CANCELLED) {
                exitWithError("UserCancel at DCC selection", 3133);
                return;
            }

            selection.addToPaymentDataIfNeeded(paymentData);
        }
        goToHostAuthorizationState(paymentData);
    }

    /**
     * Null options or options without VAS give a plain non-payment read. With VAS enabled, the
     * read is VAS-only and starts with VAS setup.
     */
    private void handleCardReadRequest(PosRequestMessage msg) throws PoiLibFailureException {
        cardReadOptions = (CardReadOptions) msg.getData();
        if (cardReadOptions != null && cardReadOptions.isVasEnabled()) {
            vasMode = UppVasMode.VAS_ONLY;
            setupVas();
        }
        else {
            nonpaymentCardRead();
        }
    }

    /**
     * Runs after a config write acknowledgement. Payments with VAS enabled switch to dual-mode VAS
     * setup; everything else sends the read request.
     */
    private void handleWaitingForConfigWrite() throws PoiLibFailureException {
        if (cardReadOptions != null && cardReadOptions.isVasEnabled()) {
            vasMode = UppVasMode.DUAL;
            setupVas();
        } else {
            status = Status.WAITING_FOR_READ;
            sendReadRequest();
        }
    }

    /**
     * Clears paymentOpts so later code treats the read as non-payment: no amount screen, and
     * contactless messages take the raw path. A forced RFID read enables only RFID. On RBA devices
     * it also writes a contactless mode first and waits for the acknowledgement; on others it
     * reads at once. Any other read writes the manual-entry setting, enables swipe only and waits
     * for the acknowledgement.
     */
    private void nonpaymentCardRead() throws PoiLibFailureException {
        isRawCardRead = true;
        paymentOpts = null;

        if (cardReadOptions != null && cardReadOptions.getForcedReader() == CardReadOptions.ForcedReaderMode.RFID) {
            context.enableRFIDOnly();
            context.writeMessage(UppMessageId.AMOUNT, "100".getBytes());
            if (context.isRbaDevice()) {
                status = Status.WAITING_FOR_RFID;
                context.writeMessage(ConfigRequestHelper.createConfigWriteMessage(new ConfigElementRequest(KnownConfigId.CONTACTLESS_MODE, "8")));
            }
            else {
                status = Status.WAITING_FOR_READ;
                sendReadRequest();
            }
            return;
        }
        else {
            String msrEnabledValue = context.isShowManualEntry() ? Integer.toString(context.getDisplayEnterCardValue()) : "0";
            ConfigElementRequest msrEnabledElement = new ConfigElementRequest(KnownConfigId.DISPLAY_ENTER_CARD, msrEnabledValue);
            context.writeMessage(ConfigRequestHelper.createConfigWriteMessage(msrEnabledElement));
            status = Status.WAITING_FOR_CONFIG_WRITE;
            context.enableSwipeOnly();
        }
    }

    /**
     * Shows a processing prompt, then hands a DCC rate lookup to DccState, which receives this
     * state, built from the card's BIN, card type, encrypted track 2 and the transaction amount.
     * The status then waits for the DCC_RATES_RESPONSE that handleDccRates expects.
     */
    private void goToDccState(PaymentData pd) throws PoiLibFailureException {
        UppMessage msg = FormsRequestHelper.createEntryRequest("MSGTHICK.K3Z",
                Collections.singletonList(new FormsRequestHelper.FormElement(
                        "PROMPTLINE1", FormsRequestHelper.FormIdType.TEXT, String.valueOf(UppConstants.PROCESSING_PLEASE_WAIT_ID)))
        );
        context.writeMessage(msg);

        DccState state = new DccState(context, this);
        PosRequestMessage lookup = new PosRequestMessage(PosRequestMessageType.DCC_RATES_REQUEST,
                new DccRatesLookupEvent(cardData.bin(), pd.getTransactionAmount(), cardData.cardType(), cardData.encryptedTrack2()));
        passPosRequestMessageToNextState(lookup);
        setNextState(state);
        status = Status.WAITING_FOR_DCC_RATES_RESPONSE;
    }

    /**
     * Reads the BIN map from paymentOpts, so it is only usable during a payment. It forwards a
     * CONTINUE_PAYMENT carrying the payment data to HostAuthorizationState.
     */
    private void goToHostAuthorizationState(PaymentData pd) {
        HostAuthorizationState downstreamState = new HostAuthorizationState(context, paymentOpts.getBinMap());
        passPosRequestMessageToNextState(new PosRequestMessage(PosRequestMessageType.CONTINUE_PAYMENT, pd));
        setNextState(downstreamState);
    }

    /**
     * A form entry whose first byte is '8' is ignored. Contactless mode messages go to the
     * contactless/VAS path. CARD_STATUS is recognised only on RBA or combo readers; on any other
     * device it falls to handleCardRead, whose header check then decides.
     */
    private void handleWaitingForCardRead(UppMessage msg) throws PoiLibFailureException {
        if (msg.getId() == UppMessageId.FORM_ENTRY && msg.getFirstByte() == '8') {
            context.getLogger().i("Ignoring unexpected form entry timeout");
        } else if (msg.getId() == UppMessageId.CLESS_MODE) {
            handleClessModeDuringCardRead(msg);
        } else if (expectingCardStatusMessage() && msg.getId() == UppMessageId.CARD_STATUS) {
            handleCardStatus(msg);
        } else {
            handleCardRead(msg);
        }
    }

    private boolean expectingCardStatusMessage() {
        return context.isRbaDevice() || context.isMsrScrComboReader();
    }

    /**
     * The header must match getCardReadId, which is ENC_READ on RBA devices and CARD_READ on
     * others. An unknown exit type fails with 3130. A missing source byte becomes INVALID, so
     * later switches on cardSourceByte always get a value.
     */
    private void handleCardRead(UppMessage msg) throws PoiLibFailureException {
        validateMessageHeader(msg, getCardReadId());

        ByteScanner scanner = new ByteScanner(msg.getData(), UppConstants.UPP_CHARSET);
        CardReadMetadata metadata = parseCardReadMetadata(scanner);

        ReadExitTypeByte retb = metadata.getReadExitTypeByte();
        if (retb == null) {
            throw new PoiLibFailureException("Unknown card read exit type!", 3130);
        }
        cardSourceByte = metadata.getCardSourceByte();
        if (cardSourceByte == null) {
            cardSourceByte = CardSourceByte.INVALID;
        }

        logCardReadInfo(retb, cardSourceByte);
        updateCardDetectedProgress(cardSourceByte);

        // The switch has no default. Other exit types fall through to the
        // recoverable/unrecoverable classification below.
        switch (retb) {
            case BUTTON_PRESSED:
                handleButtonPressed(cardSourceByte);
                return;
            case GOOD_READ:
                handleGoodCardRead(metadata, scanner);
                return;
            case CANCELLED:
                exitWithError("UserCancel", 3133);
                return;
            case INTERFACE_SWITCH_REQUESTED: // FallForward
                context.getLogger().d("Interface for payment requested to be switched (FallForward)");
                context.removeReaderFromCurrentTransaction(UppCardReaders.CLESS);
                sendChipInsertErrorPrompt();
                return;
        }

        // Recoverable bad reads prompt and retry. Unrecoverable ones end the transaction; BAD_AID
        // uses error 3135 and is always treated as a cancellation, while the rest use 3130.
        if (retb.isRecoverableBadRead()) {
            handleBadCardRead(cardSourceByte, retb);
        } else if (retb.isUnrecoverableBadRead()) {
            if (retb == ReadExitTypeByte.BAD_AID) {
                exitWithError("Unrecoverable card exit state: " + retb.name(), 3135, true);
            } else {
                exitWithError("Unrecoverable card exit state: " + retb.name(), 3130);
            }
        } else {
            exitWithError("Unexpected card exit state: " + retb.name(), 3130);
        }
    }

    /**
     * Ignored entirely when quick chip is enabled. An INSERTED card updates progress; on a
     * non-combo reader it also starts EmvReadState with the original payment request, while a
     * combo reader keeps waiting for its read message. UNKNOWN_PROBLEM is handled as a bad chip
     * read.
     */
    private void handleCardStatus(UppMessage msg) throws PoiLibFailureException {
        CardStatusResponse cardStatusResponse = new CardStatusResponse(msg);
        if (!context.isQuickChipEnabled()) {
            if (cardStatusResponse.getStatus().equals(CardStatusResponse.CardStatus.INSERTED)) {
                context.updateProgress(PoiDeviceProgressMessage.CARD_INSERT_DETECTED);
                if (!context.isMsrScrComboReader()) {
                    context.getLogger().d("Card already inserted, going into EMV flow!");
                    setNextState(new EmvReadState(context));
                    passPosRequestMessageToNextState(paymentRequest);
                }
            } else if(cardStatusResponse.getStatus().equals(CardStatusResponse.CardStatus.UNKNOWN_PROBLEM)) {
                context.getLogger().d("Card already inserted but it is a bad read!");
                cardSourceByte = CardSourceByte.SMART_CARD_OR_EMV;
                handleBadCardRead(CardSourceByte.SMART_CARD_OR_EMV, ReadExitTypeByte.BAD_READ);
            } else {
                context.getLogger().i("Ignoring unexpected card read status: " + cardStatusResponse.getStatus());
            }
        }
    }

    /**
     * The source is set to the contactless reader first, so prompts and entry modes that follow
     * use it. A raw read returns the parsed key card data as CARD_DATA. A dual-mode payment keeps
     * reading only on EXPECT_PMT, and an unparseable status counts as ERR_UNKNOWN and returns
     * online. Other payments bubble the data up only if the POS accepts unencrypted data,
     * otherwise nothing changes. A VAS-only read waits briefly and then asks for VAS data.
     */
    private void handleClessModeDuringCardRead(UppMessage msg) throws PoiLibFailureException {
        cardSourceByte = CardSourceByte.CONTACTLESS_READER;

        if (isRawCardRead) {
            UppRawCardData rawCardData = new UppRawCardData(Collections.singletonList(VasDataHelper.parseKeyCardData(msg)));
            UppBugChecker.requiresSecondCancelRFID(context);
            finishRawCardRead(rawCardData);
        } else if (paymentOpts != null) {
            if (vasMode == UppVasMode.DUAL) {
                UppVasStatus msgStatus;
                try {
                    msgStatus = UppVasStatus.get(msg);
                } catch (IllegalArgumentException e) {
                    msgStatus = UppVasStatus.ERR_UNKNOWN;
                }
                context.getLogger().d("VAS Status: " + msgStatus);
                if (msgStatus == UppVasStatus.EXPECT_PMT) {
                    status = Status.WAITING_FOR_READ;
                    checkForVasAfterEmv = true;
                } else {
                    finishAndGoToOnlineState(false);
                }
            } else {
                UppBugChecker.requiresSecondCancelRFID(context);

                if (paymentOpts.canReturnUnencryptedData()) {
                    UppRawCardData rawCardData = new UppRawCardData(Collections.singletonList(VasDataHelper.parseKeyCardData(msg)));
                    bubbleUpRawCardDuringPayment(rawCardData, null);
                }
            }
        } else if (isVasRead) {
            context.addDelay(250);
            requestVasData(msg);
        }
    }

    /**
     * Chip sources go to EmvReadState, flagged when the source is quick chip. EMV contactless is
     * an error during a VAS-only read. Otherwise it goes to PreTapEmvContactlessReadState on
     * non-RBA devices unless the payment is a refund; RBA devices and refunds use
     * StandardEmvContactlessReadState. Coupon data is ignored and the read is re-sent. All other
     * sources fall through to OnGuard parsing.
     */
    private void handleGoodCardRead(CardReadMetadata metadata, ByteScanner scanner) throws PoiLibFailureException {
        switch (cardSourceByte) {
            case SMART_CARD_OR_EMV:
            case QUICK_CHIP:
                setNextState(new EmvReadState(context, cardSourceByte == CardSourceByte.QUICK_CHIP));
                passPosRequestMessageToNextState(paymentRequest);
                return;
            case EMV_CONTACTLESS:
                if (isVasRead && vasMode == UppVasMode.VAS_ONLY) {
                    setEvent(new ErrorPoiEvent("Invalid EMV data during VAS read!", 3012));
                    disableVas();
                } else if (!context.isRbaDevice() &&
                        (paymentOpts == null || paymentOpts.getTransactionType() != PaymentTransactionType.REFUND)) {
                    setNextState(new PreTapEmvContactlessReadState(context, isRawCardRead, checkForVasAfterEmv));
                    passPosRequestMessageToNextState(paymentRequest);
                } else {
                    setNextState(new StandardEmvContactlessReadState(context, isRawCardRead, checkForVasAfterEmv));
                    passPosRequestMessageToNextState(paymentRequest);
                }
                return;
            case COUPON_CARD:
                context.getLogger().i("Ignoring COUPON_CARD data when not expecting it.");
                sendReadRequest();
                return;
        }

        // On non-RBA devices the scanner is advanced past the next two bytes of value 28 before
        // parsing. On RBA devices parsing starts right after the metadata.
        if (!context.isRbaDevice()) {
            scanner.readUntilByte((byte) 28);
            scanner.readUntilByte((byte) 28);
        }
        // If parsing fails, only the payload length is logged. A raw read then returns the raw
        // bytes; otherwise the unencrypted path is tried, and if it declines, the read is treated
        // as a bad read with its exit type and source.
        try {
            onGuardCardData = OnGuardCardData.parseData(scanner, metadata.isManualEntry());
            context.getLogger().log(LogLevel.DEBUG, Collections.singletonList("RX"),
                    String.format("(%s) [STX]%s%s%s%%B%s[ETX]", getCardReadId().name(), getCardReadId().toString(),
                    new String(new byte[]{metadata.getReadExitTypeByte().getValue()}),
                    new String(new byte[]{cardSourceByte.getAsciiValue()}),
                    onGuardCardData.getScrubbedLog()));
        } catch (Exception e) {
            // Only the length of the raw data is logged, it may hold unencrypted card data
            context.getLogger().log(LogLevel.DEBUG, Collections.singletonList("RX"),
                    String.format("(%s) [STX]%s<%d bytes>[ETX]", getCardReadId().name(), getCardReadId().toString(),
                    resetScannerWithoutCardMetadataBytes(scanner).length));
            // Each call to resetScannerWithoutCardMetadataBytes rewinds the scanner, so the logged
            // length and the returned bytes cover the same payload.
            if (isRawCardRead) {
                finishRawCardRead(new UppRawCardData(resetScannerWithoutCardMetadataBytes(scanner)));
            } else if (!handleUnencryptedCardRead(scanner, null)) {
                context.getLogger().e(e.getMessage(), e);
                handleBadCardRead(cardSourceByte, metadata.getReadExitTypeByte());
            }
            return;
        }
        handleOnGuardCardData(scanner, onGuardCardData);
    }

    /**
     * The checks run in order, and the first match wins. A VAS read rejects the data. A raw read
     * returns it. Unencrypted data must be taken by the POS or be a gift card, else error 3140 is
     * thrown. A chip card that was swiped is asked to insert. Only then is gift-card detection,
     * the mod10 check and debit selection applied before the transaction resumes.
     */
    private void handleOnGuardCardData(ByteScanner scanner, OnGuardCardData onGuardCardData) throws PoiLibFailureException {
        if (isVasRead) {
            setEvent(new ErrorPoiEvent("Invalid MSD data during VAS read!", 3012));
            disableVas();
        } else if (isRawCardRead) {
            finishRawCardRead(new UppRawCardData(resetScannerWithoutCardMetadataBytes(scanner), onGuardCardData));
        } else if (!onGuardCardData.isEncrypted()) {
            if (!handleUnencryptedCardRead(scanner, onGuardCardData)) {
                throw new PoiLibFailureException("Cannot process unencrypted data", 3140);
            }
        } else if (requiresChipCardInsert(cardSourceByte, onGuardCardData.getServiceCode())) {
            sendChipInsertErrorPrompt();
        } else {
            if (CardHelper.isGiftCard(binMap, onGuardCardData.getPanFirstSix())) {
                cardType = PoiCardType.GIFT_CARD;
            }
            // A failed mod10 check throws error 3127 for every card type except gift cards.
            if (!onGuardCardData.isMod10CheckSuccess() && cardType != PoiCardType.GIFT_CARD) {
                throw new PoiLibFailureException("Credit/debit transaction failed to pass mod10 check!", 3127);
            } else if (this.context.isDebitSwipeEnabled() &&
                    cardSourceByte.equals(CardSourceByte.MSR) &&
                    paymentOpts != null &&
                    !CardHelper.isInteracServiceCode(onGuardCardData.getServiceCode()) &&
                    !paymentOpts.isForceSwipe() &&
                    cardType != PoiCardType.GIFT_CARD) {
                context.getLogger().d("Show Debit/Credit");
                status = Status.WAITING_FOR_ACCOUNT_SELECTION;
                context.writeMessage(FormsRequestHelper.showDebitCreditSelect(paymentOpts, context.isLineItemTransaction()));
                context.updateProgress(PoiDeviceProgressMessage.DEBIT_CREDIT_SELECTION);
            } else {
                cardData = new UppCardData(onGuardCardData, cardSourceByte, cardType);
                resumeTransaction();
            }
        }
    }

    /**
     * Returns true when the data was dealt with and false when the caller must handle it as a
     * failure. It dereferences paymentOpts, so it needs a payment. Gift cards are detected from
     * the track 2 of the raw data. If the POS accepts unencrypted data, the data is bubbled up,
     * with gift cards also stored in cardData. Otherwise only gift cards proceed, going straight
     * to host authorization with the total amount.
     */
    private boolean handleUnencryptedCardRead(ByteScanner scanner, OnGuardCardData onGuardCardData) {
        UppRawCardData rawCardData;
        if (onGuardCardData != null) {
            rawCardData = new UppRawCardData(resetScannerWithoutCardMetadataBytes(scanner), onGuardCardData);
        } else {
            rawCardData = new UppRawCardData(resetScannerWithoutCardMetadataBytes(scanner));
        }
        boolean isExternalGiftCard = CardHelper.isGiftCard(binMap, rawCardData.getTrack2Data());
        if (paymentOpts.canReturnUnencryptedData()) {
            if (isExternalGiftCard) {
                cardData = new UppCardData(rawCardData, PoiCardType.GIFT_CARD, cardSourceByte);
                bubbleUpRawCardDuringPayment(rawCardData, PoiCardType.GIFT_CARD);
            } else {
                bubbleUpRawCardDuringPayment(rawCardData, null);
            }
            return true;
        } else if (isExternalGiftCard) {
            cardData = new UppCardData(rawCardData, PoiCardType.GIFT_CARD, cardSourceByte);
            paymentData = new PaymentData(cardData, null, paymentOpts.getTotalAmount(), BigDecimal.ZERO, context.getFallbackMode(), paymentOpts.getTransactionType(), pinData);
            goToHostAuthorizationState(paymentData);
            return true;
        }
        return false;
    }

    /**
     * Rewinds the scanner, undoing any earlier parsing, skips the two metadata bytes and returns
     * the rest of the payload.
     */
    private byte[] resetScannerWithoutCardMetadataBytes(ByteScanner scanner) {
        scanner.reset();
        scanner.skipBytes(CARD_READ_METADATA_LENGTH);
        return scanner.readRestAsBuffer().toArray();
    }

    /**
     * A chip failure counts a failed insert; on non-RBA devices it shows a remove-card prompt
     * after a delay, then waits for card removal. A blocked contactless application drops the
     * contactless reader for this transaction and asks to insert or swipe. Combo-reader failures
     * count a failed insert and may enable fallback. Every other source gets the swipe error
     * prompt.
     */
    private void handleBadCardRead(CardSourceByte cardSourceByte, ReadExitTypeByte readExitTypeByte) throws PoiLibFailureException {
        switch (cardSourceByte) {
            case SMART_CARD_OR_EMV:
            case QUICK_CHIP:
                context.incrementFailedChipInserts();
                if (!context.isRbaDevice()) {
                    UppBugChecker.delayForBadInsert(context);
                    UppMessage msg = FormsRequestHelper.createEntryRequest("MSGTHICK.K3Z",
                            Collections.singletonList(new FormsRequestHelper.FormElement(
                                    "PROMPTLINE1", FormsRequestHelper.FormIdType.TEXT,
                                    String.valueOf(UppConstants.REMOVE_CARD_PROMPT_ID))));
                    context.writeMessage(msg);
                }
                context.updateProgress(PoiDeviceProgressMessage.CHIP_CARD_REINSERT_REQUIRED);
                status = Status.WAITING_FOR_CARD_REMOVAL;
                break;
            case EMV_CONTACTLESS:
            case CONTACTLESS_READER:
                if (readExitTypeByte == ReadExitTypeByte.APPLICATION_BLOCKED) {
                    context.removeReaderFromCurrentTransaction(UppCardReaders.CLESS);
                    sendErrorPrompt(ErrorPromptType.CLESS_APPLICATION_BLOCKED);
                    context.updateProgress(PoiDeviceProgressMessage.CONTACTLESS_APPLICATION_BLOCKED_PLEASE_INSERT);
                    break;
                }
                sendErrorPrompt(ErrorPromptType.BAD_CLESS_READ);
                context.updateProgress(PoiDeviceProgressMessage.BAD_CONTACTLESS_READ);
                break;
            case MSR_OR_SCR_READ_FAILED_IN_COMBO_READER:
                context.incrementFailedChipInserts();
                // For example, with a threshold of 3, the third counted failure switches to
                // technical fallback and asks for a swipe. The bad contact prompt is sent in
                // either case.
                if (context.getFailedChipInserts() >= context.getFailedChipInsertsBeforeFallback()) {
                    context.setFallbackMode(FallbackMode.Technical);
                    context.updateProgress(PoiDeviceProgressMessage.SWIPE_MAG_CARD);
                }
                sendErrorPrompt(ErrorPromptType.BAD_CONTACT_READ);
                break;
            default:
                sendErrorPrompt(ErrorPromptType.BAD_MSR_READ);
                context.updateProgress(PoiDeviceProgressMessage.SWIPE_ERROR_TRY_AGAIN);
        }
    }

    /**
     * The prompt is shown with an extra argument of 2. The status change makes the next device
     * message trigger handleAfterErrorPrompt.
     */
    private void sendErrorPrompt(ErrorPromptType errorPromptType) throws PoiLibFailureException {
        UppMessage msg = FormsRequestHelper.createEntryRequest("MSGTHICK.K3Z",
                Collections.singletonList(new FormsRequestHelper.FormElement(
                        "PROMPTLINE1", FormsRequestHelper.FormIdType.TEXT,
                        determineErrorPrompt(errorPromptType))),
                Integer.valueOf(2)
        );
        context.writeMessage(msg);
        status = Status.WAITING_FOR_ERROR_PROMPT;
    }

    /**
     * After a bad chip read, EMV messages are checked. Subcommand 5 whose tag 4099 text is "E" is
     * ignored; any other EMV message throws. Form entries are ignored too. Anything else must be
     * CARD_STATUS, or the header check fails; it ends the wait, may enable technical fallback at
     * the threshold, and shows the bad contact prompt.
     */
    private void handleWaitingForCardRemoval(UppMessage msg) throws PoiLibFailureException {
        if (msg.getId().equals(UppMessageId.EMV_MESSAGE)) {
            EmvMessageResponse emv = EmvMessageResponseHelper.parsePayload(context, msg.getData(), CardSourceByte.SMART_CARD_OR_EMV, null);
            if (emv.getSubcommand() == 5) {
                String confirmationCode = emv.getTagHolder().get(4099).getTextValue();
                if (!confirmationCode.equals("E")) {
                    throw new PoiLibFailureException("Got unexpected confirmation code on bad EMV read: " + confirmationCode);
                }
                context.getLogger().i("Ignoring EMV auth message on bad EMV read!");
            } else {
                throw new PoiLibFailureException("Got unexpected EMV response message in CardReadState: " + emv.getSubcommand());
            }
            return;
        } else if (msg.getId().equals(UppMessageId.FORM_ENTRY)) {
            return;
        }
        validateMessageHeader(msg, UppMessageId.CARD_STATUS);
        status = Status.WAITING_FOR_READ;
        if (context.getFailedChipInserts() >= context.getFailedChipInsertsBeforeFallback()) {
            context.setFallbackMode(FallbackMode.Technical);
            context.updateProgress(PoiDeviceProgressMessage.SWIPE_MAG_CARD);
        }
        sendErrorPrompt(ErrorPromptType.BAD_CONTACT_READ);
    }

    /**
     * AccountSelectionHelper parses the response and calls back. Errors and cancels end the
     * transaction. DEBIT builds debit card data and requests a PIN, adding the masked PAN on RBA
     * devices. CREDIT builds credit card data and resumes. Any other card type does nothing,
     * because the switch has no default.
     */
    private void handleWaitingForAccountSelection(UppMessage msg) throws PoiLibFailureException {
        AccountSelectionHelper.handleAccountSelectionResponse(msg, new AccountSelectionHelper.AccountSelectionCallback() {

            @Override
            public void onError(String message, int errorCode) throws PoiLibFailureException {
                exitWithError(message, errorCode);
            }

            @Override
            public void onSelection(PoiCardType cardType) throws PoiLibFailureException {
                switch (cardType) {
                    case DEBIT:
                        context.getLogger().d("Debit MSR transaction");

                        CardReadState.this.cardType = cardType;
                        CardReadState.this.cardData = new UppCardData(onGuardCardData, cardSourceByte, CardReadState.this.cardType);

                        status = Status.WAITING_FOR_PIN_ENTRY;
                        UppPayloadBuilder pinEntryBuilder = new UppPayloadBuilder().add(UppMessageConstants.PIN_ENTRY_DEFAULT);
                        if (context.isRbaDevice()) {
                            pinEntryBuilder.add(cardData.maskedPanPinEntry());
                        }
                        pinEntryBuilder.fs().add("PIN.K3Z").build();
                        context.writeMessage(UppMessageId.PIN_ENTRY, pinEntryBuilder.build());
                        break;

                    case CREDIT:
                        context.getLogger().d("Credit MSR transaction");

                        CardReadState.this.cardType = cardType;
                        CardReadState.this.cardData = new UppCardData(onGuardCardData, cardSourceByte, CardReadState.this.cardType);

                        resumeTransaction();
                        break;
                }
            }

            @Override
            public void onCancelled() throws PoiLibFailureException {
                exitWithError("User requested cancellation at credit/debit selection!", 3133);
            }
        });
    }

    /**
     * The local status variable shadows the field; the field changes only through
     * resumeTransaction or exitWithError. A cancelled or invalid form ends as error 3133 and other
     * failures as 3132. On success the PIN data is the payload after its first byte.
     */
    private void handleWaitingForPinEntry(UppMessage msg) throws PoiLibFailureException {
        validateMessageHeader(msg, UppMessageId.PIN_ENTRY);
        UppPinReadStatus status = UppPinReadStatus.getStatus(msg.getFirstByte());
        if (status != UppPinReadStatus.PIN_ENTERED) {
            exitWithError("Failed to read PIN read for reason: " + status.name(),
                    (status == UppPinReadStatus.CANCELLED_OR_INVALID_FORM) ? 3133 : 3132);
        } else {
            pinData = new UppPinData(msg.getData().slice(1));
            resumeTransaction();
        }
    }

    /**
     * Only the language button leads anywhere, and only when more than one language is supported.
     * Other cases just log a warning and leave the status unchanged.
     */
    private void handleButtonPressed(CardSourceByte cardSourceByte) {
        if (cardSourceByte.equals(CardSourceByte.LANGUAGE_SELECTION)) {
            if (context.getNumberOfSupportedLanguages() > 1) {
                goToLanguageSelectionState();
            } else {
                context.getLogger().w("Language button was shown even though we only had 1 language available.");
            }
        } else {
            context.getLogger().w("Unknown byte after button press: " + cardSourceByte.name());
        }
    }

    /**
     * Chip and EMV contactless failures restart the payment from PaymentStartState with the
     * original request. Contactless reader, combo-reader and swipe failures count a failed swipe.
     * If that changes whether manual entry is shown, the config is rewritten and its
     * acknowledgement re-sends the read. Otherwise the read request is re-sent directly.
     */
    private void handleAfterErrorPrompt() throws PoiLibFailureException {
        switch (cardSourceByte) {
            case SMART_CARD_OR_EMV:
            case QUICK_CHIP:
            case EMV_CONTACTLESS:
                setNextState(new PaymentStartState(context));
                passPosRequestMessageToNextState(paymentRequest);
                status = Status.WAITING_FOR_READ;
                break;
            default:
                if (cardSourceByte == CardSourceByte.CONTACTLESS_READER ||
                        cardSourceByte == CardSourceByte.MSR_OR_SCR_READ_FAILED_IN_COMBO_READER ||
                        cardSourceByte == CardSourceByte.MSR) {
                    boolean wasShowManualEntry = context.isShowManualEntry();
                    context.incrementFailedSwipes();
                    if (wasShowManualEntry != context.isShowManualEntry()) {
                        String msrEnabledValue = context.isShowManualEntry() ? Integer.toString(context.getDisplayEnterCardValue()) : "0";
                        ConfigElementRequest msrEnabledElement = new ConfigElementRequest(KnownConfigId.DISPLAY_ENTER_CARD, msrEnabledValue);
                        context.writeMessage(ConfigRequestHelper.createConfigWriteMessage(msrEnabledElement));
                        status = Status.WAITING_FOR_CONFIG_WRITE;
                        return;
                    }
                }
                sendReadRequest();
        }
    }

    /**
     * Hands LanguageSelectionState a fresh CardReadState, whose status is INACTIVE, together with
     * a new PAYMENT request carrying the same options, so that state can accept the payment from
     * the start.
     */
    private void goToLanguageSelectionState() {
        LanguageSelectionState downstreamState = new LanguageSelectionState(context, new CardReadState(context));
        passPosRequestMessageToNextState(new PosRequestMessage(PosRequestMessageType.PAYMENT, paymentOpts));
        setNextState(downstreamState);
    }

    /**
     * Raises PaymentStartedEvent with the built card data, then waits for the POS's
     * CONTINUE_PAYMENT, which handleContinuePaymentRequest processes. Meanwhile a line-display or
     * processing screen is shown.
     */
    private void resumeTransaction() throws PoiLibFailureException {
        setEvent(new PaymentStartedEvent(cardData));
        status = Status.WAITING_FOR_POS_CONTINUATION;
        showIntermediateScreen();
    }

    /**
     * The first byte is always read as the exit type. The source byte is read only if data
     * remains, so a one-byte payload yields a null source, which handleCardRead replaces with
     * INVALID.
     */
    private CardReadMetadata parseCardReadMetadata(ByteScanner scanner) {
        ReadExitTypeByte retb = ReadExitTypeByte.get(scanner.readByte());
        CardSourceByte csb = scanner.hasReadAll() ? null : CardSourceByte.get(scanner.readByte());
        return new CardReadMetadata(csb, retb);
    }

    private void exitWithError(String message, int errorCode) throws PoiLibFailureException {
        // Whether the error counts as a cancellation is decided by ErrorCodes from the code alone.
        exitWithError(message, errorCode, ErrorCodes.isCancellationErrorCode(errorCode));
    }

    /**
     * Always raises the error event first. During a VAS read it only disables VAS and records
     * whether a cancellation prompt is owed; the return online happens when the disable is
     * answered. Otherwise it returns online at once.
     */
    private void exitWithError(String message, int errorCode, boolean isCancellation) throws PoiLibFailureException {
        setEvent(new ErrorPoiEvent(message, errorCode, null));
        if (isVasRead) {
            showVasCancel = isCancellation;
            disableVas();
        } else {
            finishAndGoToOnlineState(isCancellation);
        }
    }

    /**
     * Completes the request with the raw data as CARD_DATA, then returns online without a
     * cancelled prompt.
     */
    private void finishRawCardRead(UppRawCardData rawCardData) throws PoiLibFailureException {
        setEvent(new RequestCompletePoiEvent(RequestCompletePoiEvent.ResultType.CARD_DATA, rawCardData));
        finishAndGoToOnlineState(false);
    }

    /**
     * Takes the entry mode from the current cardSourceByte, so that field must be set before the
     * call. It then waits for the POS to continue.
     */
    private void bubbleUpRawCardDuringPayment(UppRawCardData rawCardData, PoiCardType forcePoiCardType) {
        BasicRawCardData basicRawCardData = new BasicRawCardData(
                "ingenico",
                this.cardSourceByte.getAsEntryModeString(),
                rawCardData,
                forcePoiCardType
        );
        setEvent(new PaymentStartedEvent(basicRawCardData));
        status = Status.WAITING_FOR_POS_CONTINUATION;
    }

    /**
     * Clears the status, soft-resets the device while keeping the screen, and optionally shows the
     * cancelled prompt. OnlineDeviceState receives the inverse of that flag.
     */
    private void finishAndGoToOnlineState(boolean showCancelledPrompt) throws PoiLibFailureException {
        this.status = Status.INACTIVE;
        context.writeMessage(UppMessageId.SOFT_RESET, UppMessageConstants.SOFT_RESET_CANCEL_TRANSACTION_KEEP_SCREEN);
        if (showCancelledPrompt) {
            context.writeMessage(FormsRequestHelper.showCancelledPrompt(context));
        }
        setNextState(new OnlineDeviceState(context, !showCancelledPrompt));
    }

    private boolean requiresChipCardInsert(CardSourceByte cardSource, String serviceCode) {
        // In Canada, an Interac service code always requires insertion, whatever the source, and
        // also disables fallback for the transaction.
        if (CardHelper.shouldFallForwardInterac(serviceCode, context.isCountryCanada())) {
            // Interac cards in Canada must be inserted
            context.getLogger().d("Interac card in Canada - INSERT ONLY");
            context.setFallbackMode(FallbackMode.NoFallback);
            return true;
        }
        // Otherwise insertion is required only for a swiped chip card when the EMV reader is
        // enabled and no fallback is active, unless swipe is forced or the payment is an account
        // verification.
        return cardSource.equals(CardSourceByte.MSR) &&
               context.getEnabledReaders().contains(UppCardReaders.EMV) &&
               context.getFallbackMode() == FallbackMode.NoFallback &&
               CardHelper.hasChipCardServiceCode(serviceCode) &&
               !paymentOpts.isForceSwipe() &&
               paymentOpts.getTransactionType() != PaymentTransactionType.ACCOUNT_VERIFY;
    }

    private String determineErrorPrompt(ErrorPromptType errorPromptType) {
        switch (errorPromptType) {
            case CLESS_APPLICATION_BLOCKED:
                return String.valueOf(UppConstants.TAP_FAILED_INSERT_OR_SWIPE_PROMPT_ID);
            case CHIP_INSERT_REQUIRED:
                return String.valueOf(UppConstants.CHIP_INSERT_REQUIRED_PROMPT_ID);
            case BAD_CONTACT_READ:
            case BAD_CLESS_READ:
            case BAD_MSR_READ:
            default:
                return String.valueOf(UppConstants.CARD_READ_ERROR_PROMPT_ID);
        }
    }


    /**
     * A prompt given in the card-read options always wins. With no current readers it returns
     * null, which addSafe receives. Otherwise the prompt depends on the readers: contactless plus
     * EMV gives insert, swipe or tap; contactless alone gives slide or tap; EMV alone gives insert
     * or swipe; neither gives slide card.
     */
    private String getDefaultReadersPrompt() {
        if (cardReadOptions != null && cardReadOptions.getPrompt() != null) {
            return cardReadOptions.getPrompt();
        }

        AbstractCollection<UppCardReaders> readers = context.getCurrentTransactionReaders();
        if (readers == null) {
            return null;
        }

        return String.valueOf(readers.contains(UppCardReaders.CLESS)
                ? readers.contains(UppCardReaders.EMV) ? UppConstants.INSERT_SWIPE_OR_TAP_PROMPT_ID : UppConstants.SLIDE_OR_TAP_PROMPT_ID
                : readers.contains(UppCardReaders.EMV) ? UppConstants.INSERT_OR_SWIPE_PROMPT_ID : UppConstants.SLIDE_CARD_PROMPT_ID);
    }

    /**
     * The payload is the prompt and three separators, followed by "H" when manual entry is forced,
     * or otherwise the list of current readers. The status, progress and amount screen are set
     * before the read message is written.
     */
    private void sendReadRequest() throws PoiLibFailureException {
        UppPayloadBuilder msgBuilder = new UppPayloadBuilder()
                .addSafe(getDefaultReadersPrompt())
                .fs().fs().fs();
        byte[] msg = (paymentOpts != null && paymentOpts.isForceManualEntry() ?
                msgBuilder.add("H") :
                msgBuilder.addSafe(UppCardReaders.buildReadersString(context.getCurrentTransactionReaders()))).build();
        status = Status.WAITING_FOR_READ;
        context.updateProgress(PoiDeviceProgressMessage.WAITING_FOR_CARD);
        setLabelsAndButtons();
        context.writeMessage(getCardReadId(), msg);
    }

    /**
     * The amount screen and buttons are shown only for payments that are not line-item
     * transactions and that have a total amount or a forced gift card type.
     */
    private void setLabelsAndButtons() throws PoiLibFailureException {
        if (paymentOpts != null && !context.isLineItemTransaction() &&
                (paymentOpts.getTotalAmount() != null || paymentOpts.getForceCardType() == PoiCardType.GIFT_CARD)) {
            context.writeMessage(FormsRequestHelper.showAmountOnCardRead(paymentOpts, false, context.supportsUtf8Encoding()));
            setButtons();
        }
    }

    /**
     * The language button needs more than one language; the manual-entry button needs an RBA
     * device with manual entry shown. Nothing is written if neither applies.
     */
    private void setButtons() throws PoiLibFailureException {
        List<FormsRequestHelper.FormElement> elements = new ArrayList<>();
        if (context.getNumberOfSupportedLanguages() > 1) {
            elements.add(FormsRequestHelper.showButton("btnl"));
        }

        if (context.isRbaDevice() && context.isShowManualEntry()) {
            elements.add(FormsRequestHelper.showButton("btnm"));
        }

        if (!elements.isEmpty()) {
            context.writeMessage(FormsRequestHelper.createFormEditRequest(elements));
        }
    }

    /**
     * Sets no next state; it only clears the status and sends the reboot message.
     */
    private void rebootDevice() throws PoiLibFailureException {
        status = Status.INACTIVE;
        context.writeMessage(new UppMessage(UppMessageId.REBOOT, UppMessageConstants.EMPTY_PAYLOAD));
    }

    private void logCardReadInfo(ReadExitTypeByte retb, CardSourceByte csb) {
        context.getLogger().i(String.format("%s %s", retb.name(), csb.name()));
    }

    /**
     * Used both to send read requests and to recognise and validate the matching responses, so
     * both sides always agree on the id.
     */
    private UppMessageId getCardReadId() {
        return context.isRbaDevice() ? UppMessageId.ENC_READ : UppMessageId.CARD_READ;
    }

    /**
     * Sources not listed, such as INVALID or coupon cards, leave the progress unchanged.
     */
    private void updateCardDetectedProgress(CardSourceByte cardSourceByte) {
        switch (cardSourceByte) {
            case SMART_CARD_OR_EMV:
            case QUICK_CHIP:
                context.updateProgress(PoiDeviceProgressMessage.CARD_INSERT_DETECTED);
                break;
            case EMV_CONTACTLESS:
            case CONTACTLESS_READER:
                context.updateProgress(PoiDeviceProgressMessage.TAP_DETECTED);
                break;
            case MSR:
                context.updateProgress(PoiDeviceProgressMessage.SWIPE_DETECTED);
                break;
        }
    }

    private void sendChipInsertErrorPrompt() throws PoiLibFailureException {
        sendErrorPrompt(ErrorPromptType.CHIP_INSERT_REQUIRED);
        context.updateProgress(PoiDeviceProgressMessage.CHIP_CARD_MUST_BE_INSERTED);
    }

    /**
     * An unparseable VAS status restarts VAS setup. OK or COMPLETE_TAP asks the device for the VAS
     * data. Any other status restarts setup at once on non-RBA devices; RBA devices first wait for
     * the card read that follows.
     */
    private void requestVasData(UppMessage msg) throws PoiLibFailureException {
        UppVasStatus msgStatus;
        try {
            msgStatus = UppVasStatus.get(msg);
        } catch (IllegalArgumentException e) {
            setupVas();
            return;
        }

        if (msgStatus.equals(UppVasStatus.OK) || msgStatus.equals(UppVasStatus.COMPLETE_TAP)) {
            context.writeMessage(UppMessageId.VAS, UppMessageConstants.READ_VAS_DATA);
            status = Status.WAITING_FOR_VAS_DATA;
        } else {
            context.getLogger().i("VAS Data not available. Status Code: " + msgStatus);
            if (context.isRbaDevice()) {
                status = Status.WAITING_FOR_RBA_VAS_DATA_NOT_AVAIL_COUPON_READ;
            } else {
                setupVas();
            }
        }
    }

    /**
     * Dereferences cardReadOptions, so it needs options from a payment or card-read request.
     * VasConfigState receives this state and a VAS_SETUP request with the mode and the merchant
     * list.
     */
    private void setupVas() {
        status = Status.WAITING_FOR_VAS_SETUP;
        VasConfigState vasState = new VasConfigState(context, this);
        setNextState(vasState);
        PosRequestMessage vasReq = new PosRequestMessage(PosRequestMessageType.VAS_SETUP,
                new VasSetupConfig(vasMode, cardReadOptions.getVasMerchants()));
        passPosRequestMessageToNextState(vasReq);
    }

    /**
     * Non-VAS messages are ignored. Parsed VAS data completes the request as CARD_DATA and
     * disables VAS; an empty result restarts setup.
     */
    private void readVasData(UppMessage msg) throws PoiLibFailureException {
        if (msg.getId() == UppMessageId.VAS) {
            context.getLogger().i("Vas Data Received");
            List<VasData> vasData = VasDataHelper.parseVasData(context, cardReadOptions.getVasMerchants(), msg.getData(), context.getLogger());
            if (vasData.size() > 0) {
                setEvent(new RequestCompletePoiEvent(RequestCompletePoiEvent.ResultType.CARD_DATA, new UppRawCardData(vasData)));
                disableVas();
            } else {
                context.getLogger().i("Invalid VAS Data");
                setupVas();
            }
        }
    }

    private void disableVas() throws PoiLibFailureException {
        // The status is set before the disable is sent, so the device's reply is routed to the
        // VAS-disable handling.
        status = Status.WAITING_FOR_VAS_DISABLE;
        VasDataHelper.disableVas(context);
    }

    /**
     * Line-item transactions keep the line display form; other transactions get a processing
     * prompt.
     */
    private void showIntermediateScreen() throws PoiLibFailureException {
        if (context.isLineItemTransaction()) {
            context.writeMessage(FormsRequestHelper.createEntryRequest("LNDISP.K3Z"));
        } else {
            UppMessage msg = FormsRequestHelper.createEntryRequest("MSGTHICK.K3Z",
                    Collections.singletonList(new FormsRequestHelper.FormElement(
                            "PROMPTLINE1", FormsRequestHelper.FormIdType.TEXT,
                            String.valueOf(UppConstants.PROCESSING_PLEASE_WAIT_ID))));
            context.writeMessage(msg);
        }
    }

    // for testing
    PoiEvent getEventForTesting() {
        return this.getEvent();
    }
}
