/*
 * Runs the chip-card (EMV) read for one payment as a state machine keyed by the Status field.
 * Device messages arrive through handleDeviceMessage and POS requests through handlePosMessage;
 * each handler checks or moves the status, writes UPP messages to the device through the context
 * and raises POI events for the POS. Card data, chip tags, the amount, DCC choices and the
 * removalAction are kept on the instance between messages. The removalAction decides what a later
 * card removal does. Normal and QuickChip reads take different branches at most steps. The flow
 * ends in finishTransaction or by handing control to another state (DCC, key exchange, host auth,
 * line display, payment start).
 */
package com.valrefen.upp.flow;

import com.valrefen.logger.LogLevel;
import com.valrefen.poilib.AuthorizationStatus;
import com.valrefen.poilib.DeviceBehavior;
import com.valrefen.poilib.FallbackMode;
import com.valrefen.poilib.FinalPaymentResult;
import com.valrefen.poilib.HostResponseData;
import com.valrefen.poilib.ModifiedPaymentData;
import com.valrefen.poilib.OfflineApprovalRule;
import com.valrefen.poilib.PaymentData;
import com.valrefen.poilib.PaymentOptions;
import com.valrefen.poilib.PaymentTransactionType;
import com.valrefen.poilib.PoiCardType;
import com.valrefen.poilib.PoiDeviceProgressMessage;
import com.valrefen.poilib.PoiLibFailureException;
import com.valrefen.poilib.PosRequestMessage;
import com.valrefen.poilib.PosRequestMessageType;
import com.valrefen.poilib.aidselection.AidSelectionCallback;
import com.valrefen.poilib.chip.Aid;
import com.valrefen.poilib.chip.ChipTag;
import com.valrefen.poilib.chip.ChipTagDebugger;
import com.valrefen.poilib.chip.ChipTagHolder;
import com.valrefen.poilib.chip.KnownTagIds;
import com.valrefen.poilib.dcc.DccSelectionData;
import com.valrefen.poilib.dcc.DccSelectionStatus;
import com.valrefen.poilib.dcc.DccUtil;
import com.valrefen.poilib.flow.AuthRequestEvent;
import com.valrefen.poilib.flow.DccRatesLookupEvent;
import com.valrefen.poilib.flow.ErrorPoiEvent;
import com.valrefen.poilib.flow.InformationalPoiEvent;
import com.valrefen.poilib.flow.PaymentStartedEvent;
import com.valrefen.poilib.flow.PoiEvent;
import com.valrefen.poilib.flow.RequestCompletePoiEvent;
import com.valrefen.poilib.util.ImmutableByteBuffer;
import com.valrefen.upp.AccountSelectionHelper;
import com.valrefen.upp.InteracHelper;
import com.valrefen.upp.UppChipTags;
import com.valrefen.upp.UppConstants;
import com.valrefen.upp.UppContext;
import com.valrefen.upp.UppMessage;
import com.valrefen.upp.UppMessageId;
import com.valrefen.upp.card.AmountFormatter;
import com.valrefen.upp.card.CardSourceByte;
import com.valrefen.upp.card.CardStatusResponse;
import com.valrefen.upp.card.UppAid;
import com.valrefen.upp.card.UppCardData;
import com.valrefen.upp.card.UppLocalChipTagConverter;
import com.valrefen.upp.card.UppPinData;
import com.valrefen.upp.forms.FormsRequestHelper;
import com.valrefen.upp.mss.MultiSensoryHelper;
import com.valrefen.upp.payment.CardRemovalAction;
import com.valrefen.upp.payment.EmvMessageRequestHelper;
import com.valrefen.upp.payment.EmvMessageResponse;
import com.valrefen.upp.payment.EmvMessageResponseHelper;
import com.valrefen.upp.payment.EmvStatusMessage;
import com.valrefen.upp.payment.PaymentTypeRequestHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds all per-transaction data in mutable fields, so one instance serves one card read; a
 * restart builds a fresh PaymentStartState instead of reusing this object.
 */
public class EmvReadState extends AbstractKeyExchangeState {

    /**
     * Null until handlePaymentRequest runs; later handlers dereference it without checks, so they
     * rely on a PAYMENT request having arrived first.
     */
    private PaymentOptions opts;

    /**
     * Set by handleContinuePayment, either to the POS-modified amount or to the original total; it
     * is the amount sent to the device and put into PaymentData.
     */
    private BigDecimal paymentAmount;

    /**
     * Filled from the device response on EMV subcommands 2 and 3, and on 5 for QuickChip;
     * goToDccState and createPaymentData read it.
     */
    private UppCardData cardData;

    /**
     * Replaced wholesale by setTags on each tag-bearing response, so it always reflects the latest
     * device message rather than a merge of all of them.
     */
    private ChipTagHolder tagHolder = new ChipTagHolder(UppChipTags.getInternalOnlyTags());

    /**
     * Read when the device reports a "CAN" error to choose the failure text and code, and by
     * finishTransaction to show the cancelled prompt after a DCC cancel.
     */
    private CancellationType cancellationSource = CancellationType.USER;

    /**
     * Tag ids left out of the verbose tag dump in setTags.
     */
    private static final int[] DO_NOT_LOG_TAGS = KnownTagIds.getDoNotLogTags();
    /**
     * Defaults to credit; selectAid switches it to debit for a configured debit AID, and
     * sendPaymentTypeMessage overrides it with the card's own type when one is known.
     */
    private PoiCardType cardType = PoiCardType.CREDIT;

    private PosRequestMessage paymentRequest;

    /**
     * AIDs offered by the card in EMV subcommand 11, used for selection and for the on-terminal
     * selection prompt.
     */
    List<UppAid> aids;

    /**
     * Status in effect before a suspended flow was resumed; restored when the device answers
     * subcommand 9 while WAITING_FOR_RESUME.
     */
    Status resumeStatus;

    /**
     * Outcome decided before the card leaves the reader; handleRemovalAction acts on it at
     * removal, and a non-null value also turns a later authorization into a failure.
     */
    CardRemovalAction removalAction;

    /**
     * Both are set only by shouldShowCreditDebitSelection; when both are non-null, selectAid also
     * resumes the suspended EMV flow on non-RBA devices.
     */
    UppAid transactionCreditAID;
    UppAid transactionDebitAID;

    /**
     * Drives almost every handler; messages that arrive in an unexpected status are mostly logged
     * and ignored.
     */
    Status status = Status.INACTIVE;

    /**
     * Can drop to false mid-flow when the card's AID does not support QuickChip (subcommand 2),
     * after which the normal chip path is taken.
     */
    boolean isQuickChip;

    /**
     * DCC outcome from the POS; createPaymentData merges it into PaymentData when present.
     */
    private DccSelectionData dccSelectionData;

    /**
     * Compared with the text value of tag 138 on a 'D' confirmation code to tell a QuickChip stop
     * apart from a real decline.
     */
    private static final String TAG_8A_QUICKCHIP = "Z3";

    /**
     * AID chosen on the account-selection form, kept until the restore-state reply arrives and
     * selectAid can be called with it.
     */
    UppAid saveRestoreSelectedAid;

    /**
     * Defaults to the normal (non-QuickChip) chip read.
     */
    EmvReadState(UppContext context) {
        this(context, false);
    }

    EmvReadState(UppContext context, boolean isQuickChip) {
        super(context);
        this.isQuickChip = isQuickChip;
    }

    /**
     * Routes device messages by id; SAVE_RESTORE_STATE replies mean different things depending on
     * which save or restore request the status says is outstanding.
     */
    @Override
    protected void handleDeviceMessage(final UppMessage message) throws PoiLibFailureException {
        switch (message.getId()) {
            case EMV_MESSAGE:
                handleEmvDeviceMessage(message.getData());
                break;
            case SET_PAYMENT_REQ:
                handleSetPaymentMessage(message);
                break;
            case CARD_STATUS:
                handleCardStatusMessage(message);
                break;
            case SAVE_RESTORE_STATE:
                // A save reply for the line-item screen leads on to a restore; a save reply before
                // account selection shows the selection form; a restore reply after account
                // selection finally selects the stored AID.
                if (status == Status.WAITING_FOR_SAVE_STATE_RESPONSE) {
                    handleSaveState();
                } else if (status == Status.WAITING_FOR_RESTORE_STATE_RESPONSE) {
                    // Nothing to do
                } else if (status == Status.WAITING_FOR_SAVE_STATE_RESPONSE_ACCOUNT_SELECTION) {
                    showAccountSelection();
                } else if (status == Status.WAITING_FOR_RESTORE_STATE_RESPONSE_ACCOUNT_SELECTION) {
                    selectAid(saveRestoreSelectedAid);
                } else {
                    context.getLogger().i(String.format("Received device message in unready status: %s. UppMessageId: %s", status.name(), message.getId().name()));
                }
                break;
            // A form entry that is not a pre-authorization cancel and not an account-selection
            // answer has no break, so it falls through to the default branch and is only logged.
            case FORM_ENTRY:
                // ESC on a form before host auth cancels the transaction
                if (!context.hasInitiatedHostAuth()
                    && message.getFirstByte() == 48
                    && message.getData().get(1) == 27) {
                    // Cancel ends the transaction at once without sending a device cancel.
                    setEvent(new ErrorPoiEvent("UserCancel", 3133, null));
                    finishTransaction();
                    break;
                }

                if (status == Status.WAITING_FOR_ACCOUNT_SELECTION) {
                    handleWaitingForAccountSelection(message);
                    break;
                }

            default:
                context.getLogger().i(String.format("Received device message in unready status: %s. UppMessageId: %s", status.name(), message.getId().name()));
                break;
        }
    }

    @Override
    protected void handlePosMessage(PosRequestMessage requestMessage) throws PoiLibFailureException {
        // Routes POS requests; LINE_ITEM_UPDATED is accepted and ignored, and unknown types go to
        // the base key-exchange state.
        switch (requestMessage.getType()) {
            case PAYMENT:
                handlePaymentRequest(requestMessage);
                break;
            case CONTINUE_PAYMENT:
                handleContinuePayment(requestMessage);
                break;
            case DCC_RATES_RESPONSE:
                handleDccRates(requestMessage);
                break;
            case AUTHORIZATION:
                handleAuthorization(requestMessage);
                break;
            case CANCEL:
                handleCancelRequest(requestMessage);
                break;
            case LINE_ITEM:
                handleLineItemRequest(requestMessage);
                break;
            case LINE_ITEM_UPDATED:
                break;
            default:
                super.handlePosMessage(requestMessage);
                break;
        }
    }

    /**
     * A payment request is accepted only while INACTIVE, i.e. at most once per read; the request
     * is kept so a RESET_PAYMENT removal can replay it.
     */
    private void handlePaymentRequest(PosRequestMessage requestMessage) throws PoiLibFailureException {
        if (status != Status.INACTIVE) {
            context.getLogger().d("Got payment request when we shouldn't have!");
            handleUnknownMessageEvent(requestMessage);
        } else {
            context.setCardInserted(true);
            paymentRequest = requestMessage;
            opts = (PaymentOptions) requestMessage.getData();
            // The normal flow starts the EMV transaction on the device, while QuickChip only asks
            // the device for its current EMV status.
            if (!isQuickChip) {
                sendEmvStartRequest();
            } else {
                sendEmvStatusRequest();
            }
            status = Status.WAITING_FOR_READ;
        }
    }

    /**
     * Decides the amount to authorize and the next step after the POS has seen the card data;
     * FORCE_POS_TO_CONTINUE only parks the status and returns, leaving the amount unchanged.
     */
    private void handleContinuePayment(PosRequestMessage requestMessage) throws PoiLibFailureException {
        ModifiedPaymentData modifiedPaymentData = (ModifiedPaymentData)requestMessage.getData();
        if (modifiedPaymentData != null) {
            if (modifiedPaymentData.getDeviceBehavior() == DeviceBehavior.FORCE_POS_TO_CONTINUE) {
                // A pending save-state reply must keep its status, or the SAVE_RESTORE_STATE reply
                // would be treated as unexpected.
                if(status != Status.WAITING_FOR_SAVE_STATE_RESPONSE) {
                    status = Status.WAITING_FOR_POS_CONTINUATION;
                }
                return;
            } else {
                // A lower amount is only logged; for example an original total of 50.00 modified
                // to 45.00 still sends 45.00 to the device and into PaymentData.
                paymentAmount = modifiedPaymentData.getAmount();
                if (paymentAmount.compareTo(opts.getTotalAmount()) < 0) {
                    context.getLogger().w("Modified payment amount is less than original!");
                }
            }
        } else {
            paymentAmount = opts.getTotalAmount();
        }

        if(isQuickChip) {
            handleQuickChipContinuePayment();
            return;
        }

        // The normal path does DCC lookup before sending the payment type; without DCC it goes
        // straight to the payment-type message.
        if (opts.isAttemptDcc()) {
            goToDccState();
        } else {
            sendPaymentTypeMessage();
        }
    }

    /**
     * With DCC and the card still in, the lookup waits for the card-removal event
     * (WAITING_FOR_QUICK_CHIP_REMOVAL_DCC); without DCC the authorization request goes to the POS
     * immediately.
     */
    private void handleQuickChipContinuePayment() {
        //QuickChip has a different path through DCC
        if(opts.isAttemptDcc()) {
            if (context.isCardInserted()) {
                status = Status.WAITING_FOR_QUICK_CHIP_REMOVAL_DCC;
            } else {
                goToDccState();
            }
        } else {
            sendAuthRequestEvent(createPaymentData());
        }
    }

    /**
     * Handles the DCC result; a response in the wrong status is logged but still processed.
     */
    private void handleDccRates(PosRequestMessage requestMessage) throws PoiLibFailureException {
        if (status != Status.WAITING_FOR_DCC_RATES_RESPONSE) {
            context.getLogger().e("Got dcc rates response but was not expecting it!");
        }

        dccSelectionData = (DccSelectionData) requestMessage.getData();
        // A DCC cancel ends QuickChip at once, while the normal path must first cancel on the
        // device because the card is still inserted.
        if (dccSelectionData != null && dccSelectionData.getStatus() == DccSelectionStatus.CANCELLED) {
            if (isQuickChip) {
                //Cancel the transaction
                setEvent(new ErrorPoiEvent("UserCancel at DCC selection", 3133, null));
                finishTransaction();
            } else {
                cancelWithCardInserted(CancellationType.DCC_PROMPT);
            }
            return;
        }

        // QuickChip authorizes straight after DCC; the normal path writes DCC tags to the card
        // only if the cardholder opted in, and the payment-type message follows once that write is
        // confirmed.
        if(isQuickChip) {
            sendAuthRequestEvent(createPaymentData());
            showAuthorizingPrompt();
        } else {
            if (dccSelectionData != null && (dccSelectionData.userOptedIn())) {
                sendDccTags();
            } else {
                sendPaymentTypeMessage();
            }
        }
    }

    /**
     * Stores the host response in the context, where later chip-final, removal and
     * end-of-transaction steps read it.
     */
    private void handleAuthorization(PosRequestMessage requestMessage) throws PoiLibFailureException {
        context.setHostResponseData((HostResponseData)requestMessage.getData());

        // QuickChip does not send the host result back to the card; it ends now if the card is
        // already out, or waits for removal.
        if(isQuickChip) {
            context.setHasInitiatedHostAuth(false);
            if(!context.isCardInserted()) {
                context.updateProgress(PoiDeviceProgressMessage.SERVER_COMMUNICATION_ENDED);
                finishQuickChipFlowAndEnd();
            } else {
                status = Status.WAITING_FOR_CARD_REMOVAL_FINAL;
            }

            return;
        }

        context.updateProgress(PoiDeviceProgressMessage.SERVER_COMMUNICATION_ENDED);

        // An Interac response whose MAC is not yet verified goes through KeyExchangeState first,
        // which returns here once VERIFY_TRANSACTION_RESPONSE is handled.
        if (context.getInteracData().interacMode && !context.getInteracData().verifiedResponse) {
            setNextState(new KeyExchangeState(context, this, PosRequestMessageType.AUTHORIZATION));

            passPosRequestMessageToNextState(new PosRequestMessage(PosRequestMessageType.VERIFY_TRANSACTION_RESPONSE, context.getHostResponseData()));
            return;
        }

        // A removal action already set means the outcome was decided during authorization, so the
        // host result is not sent to the card.
        if (removalAction != null) {
            sendFailureEventAndEnd();
        } else {
            HostResponseData hostResponseData = context.getHostResponseData();

            // Host response fields are converted into chip tags and sent to the card, which
            // answers with EMV subcommand 5 (the final confirmation).
            List<ChipTag> chipTags = UppLocalChipTagConverter.parseHostResponseDataTags(context, hostResponseData);

            if (PaymentTransactionType.REFUND.equals(opts.getTransactionType())) {
                // if it's a refund, show the approved screen when the card gets removed
                removalAction = CardRemovalAction.SUCCESS_ACTION;
            }

            sendAuthResponseMessage(chipTags);

            status = Status.WAITING_FOR_CHIP_FINAL_RESPONSE;
        }
    }

    /**
     * Cancels are refused once host authorization has started or the EMV flow has finished; with
     * the card in, the device is told to cancel first; otherwise the base state handles it.
     */
    private void handleCancelRequest(PosRequestMessage requestMessage) throws PoiLibFailureException {
        if (context.hasInitiatedHostAuth()) {
            setEvent(new InformationalPoiEvent("Ignoring cancel event while waiting for authorization!"));
        } else if (status == Status.WAITING_FOR_CARD_REMOVAL_FINAL) {
            setEvent(new InformationalPoiEvent("Ignoring cancel since EMV flow is complete!"));
        } else if (context.isCardInserted()) {
            cancelWithCardInserted(CancellationType.POS);
        } else {
            super.handlePosMessage(requestMessage);
        }
    }

    private void handleLineItemRequest(PosRequestMessage message) {
        // Line display is pushed on top of this state, which is passed along so the flow can come
        // back here.
        setNextState(new LineDisplayState(context, this, !context.getLineItemHelper().isActive()));
        passPosRequestMessageToNextState(message);
    }

    /**
     * The device's payment-type reply is answered with the amount, after which the device
     * continues to the authorization request.
     */
    private void handleSetPaymentMessage(UppMessage message) throws PoiLibFailureException {
        if (status == Status.WAITING_FOR_PAYMENT_TYPE_MESSAGE) {
            sendAmountMessage(paymentAmount);
            status = Status.WAITING_FOR_AUTH_REQUEST;
        } else {
            context.getLogger().w("Got unexpected upp message when waiting for payment: " + message.getId());
        }
    }

    /**
     * Only REMOVED status changes anything; QuickChip removals with no decided outcome follow the
     * QuickChip path, and all others act on removalAction.
     */
    private void handleCardStatusMessage(UppMessage message) throws PoiLibFailureException {
        CardStatusResponse response = new CardStatusResponse(message);
        context.getLogger().i(response.toString());
        if (response.getStatus() == CardStatusResponse.CardStatus.REMOVED) {
            context.setCardInserted(false);
            if(isQuickChip && removalAction == null) {
                handleQuickChipRemoved();
            } else {
                handleRemovalAction();
            }
        }
    }

    /**
     * QuickChip removal moves the flow on according to what was waiting for it: the intermediate
     * screen, DCC lookup, the final result, or a POS cancel.
     */
    private void handleQuickChipRemoved() throws PoiLibFailureException {
        //We had to handle a quickchip card removal event
        switch (status) {
            case WAITING_FOR_POS_CONTINUATION:
                showIntermediateScreen();
                break;
            case WAITING_FOR_QUICK_CHIP_REMOVAL_DCC:
                goToDccState();
                break;
            case WAITING_FOR_CARD_REMOVAL_FINAL:
                finishQuickChipFlowAndEnd();
                break;
            case WAITING_FOR_QUICK_CHIP_REMOVAL_CANCEL:
                setEvent(new ErrorPoiEvent("Cancelled by POS", 3137));
                finishTransaction();
                break;
            default:
                //If we initiated the Host Auth
                if (context.hasInitiatedHostAuth()) {
                    showAuthorizingPrompt();
                }
                break;
        }
    }

    /**
     * For line item transactions, saves the form state or goes back to LNDISP when the card is not inserted.
     * Otherwise, for QuickChip with the card not inserted, shows the intermediate message screen.
     */
    private void showIntermediateScreen() throws PoiLibFailureException {
        // With save/restore needed, the save goes out first and the SAVE_RESTORE_STATE reply later
        // shows LNDISP and restores.
        if (context.isLineItemTransaction()) {
            if (SaveRestoreHelper.requiresSaveRestoreState(context, this)) {
                status = Status.WAITING_FOR_SAVE_STATE_RESPONSE;
                SaveRestoreHelper.sendSaveState(context);
            } else {
                if (!context.isCardInserted()) {
                    context.writeMessage(FormsRequestHelper.createEntryRequest("LNDISP.K3Z"));
                }
            }
        } else if(isQuickChip && !context.isCardInserted()) {  //The QuickChip-only need
            UppMessage message = FormsRequestHelper.createEntryRequest(
                "MSGTHICK.K3Z",
                Collections.singletonList(
                    new FormsRequestHelper.FormElement(
                        "PROMPTLINE1",
                        FormsRequestHelper.FormIdType.TEXT,
                        String.valueOf(UppConstants.PROCESSING_PLEASE_WAIT_ID)
                    )
                )
            );

            context.writeMessage(message);
        }
    }

    private void showAuthorizingPrompt() throws PoiLibFailureException {
        // Shows the authorizing prompt on the MSGTHICK form by setting its first prompt line to
        // the prompt id.
        UppMessage message = FormsRequestHelper.createEntryRequest(
            "MSGTHICK.K3Z",
            Collections.singletonList(
                new FormsRequestHelper.FormElement(
                    "PROMPTLINE1",
                    FormsRequestHelper.FormIdType.TEXT,
                    String.valueOf(UppConstants.AUTHORIZING_PROMPT_ID)
                )
            )
        );

        context.writeMessage(message);
    }

    /**
     * Acts on the outcome decided before removal; an unset action is a protocol error and throws
     * with the current status name.
     */
    private void handleRemovalAction() throws PoiLibFailureException {
        if (removalAction == null) {
            throw new PoiLibFailureException("Unexpected card removal with no removal action. In state: " + status.name());
        }

        // During authorization the removal is ignored; the host response will then find
        // removalAction set and send a failure.
        if (status == Status.WAITING_FOR_AUTH_RESPONSE) {
            // nothing to do while waiting for authorization
            return;
        }

        switch (removalAction.getType()) {
            case SUCCESSFUL_PAYMENT:
                sendPaymentSuccessEventAndEnd();
                break;
            case RESET_PAYMENT:
                resetToPaymentStartState();
                break;
            case GO_TO_HOST_AUTH:
                // The payment data built here is handed to HostAuthorizationState as a
                // CONTINUE_PAYMENT request, used for a refund approved offline by the card.
                passPosRequestMessageToNextState(new PosRequestMessage(PosRequestMessageType.CONTINUE_PAYMENT, createPaymentData()));
                setNextState(new HostAuthorizationState(context, opts.getBinMap()));
                break;
            case ERROR:
                sendFailureEventAndEnd();
                break;
            default:
                break;
        }
    }

    /**
     * Parses the EMV payload once, tagging it with the card source, and dispatches on its
     * subcommand number; the subcommand meanings are taken from how each branch is used here.
     */
    private void handleEmvDeviceMessage(ImmutableByteBuffer payload) throws PoiLibFailureException {
        EmvMessageResponse response = EmvMessageResponseHelper.parsePayload(
            context,
            payload,
            isQuickChip ? CardSourceByte.QUICK_CHIP : CardSourceByte.SMART_CARD_OR_EMV,
            tagHolder);

        int emvCommand = response.getSubcommand();
        switch (emvCommand) {
            case 0:
                context.getLogger().d("Received EMV transaction init response!");
                break;
            case 1:
                // Subcommand 1 is a status report, reparsed from the raw payload by handleStatus.
                handleStatus(payload);
                break;
            case 2:
                // Subcommand 2 carries the card data that is shown to the POS before the amount is
                // confirmed.
                setTags(response);
                cardData = response.getCardData();

                if (isQuickChip) {
                    // Reaching this subcommand while in QuickChip mode means the card's AID (tag
                    // 132) does not support it, so the rest of the read runs as a normal chip
                    // read.
                    context.getLogger().d(String.format("Optimized QuickChip Enabled but AID:%s is not configured to support it.", response.getTagHolder().get(132).getTextValue()));
                    isQuickChip = false;
                }

                sendPaymentStartEvent();
                break;
            case 3:
                // Subcommand 3 is the device's authorization request; Interac authorizations need
                // a MAC from KeyExchangeState before going to the POS.
                setTags(response);
                cardData = response.getCardData();
                PaymentData paymentData = createPaymentData();
                if(context.isInteracAuthorize(paymentData)) {
                    InteracHelper.setInfo(context, tagHolder, paymentData);
                    setNextState(new KeyExchangeState(context, this, PosRequestMessageType.AUTHORIZATION));
                    passPosRequestMessageToNextState(new PosRequestMessage(PosRequestMessageType.CALCULATE_MAC_FOR_REQUEST, paymentData));
                } else {
                    // Tags the host needs but the card did not supply are first requested from the
                    // device as blank writes; the authorization request is then raised when
                    // subcommand 10 returns the tags.
                    List<ChipTag> extraRequestedTags = checkForRequiredTags(tagHolder);
                    if (extraRequestedTags.size() > 0) {
                        sendExtraTagsRequest(extraRequestedTags);
                        status = Status.WAITING_FOR_EXTRA_TAGS;
                    } else {
                        sendAuthRequestEvent(paymentData);
                    }
                }
                break;
            case 4:
                // Subcommand 4 only matters while the card is in and the final response is
                // awaited; it is then treated as a premature card removal with error 3134.
                if (status == Status.WAITING_FOR_CHIP_FINAL_RESPONSE && context.isCardInserted()) {
                    context.getLogger().d("Received Authorization Error Response while waiting for Auth Confirmation");
                    removalAction = CardRemovalAction.transactionFailureAction("Card Removed Prematurely", 3134);
                    sendFailureEventAndEnd();
                }
                break;
            case 5:
                // Subcommand 5 is the final confirmation; a non-approved host response becomes a
                // failure to report at card removal.
                setTags(response);
                if (isQuickChip) {
                    cardData = response.getCardData();
                }

                if (context.getHostResponseData() != null &&
                    !context.getHostResponseData().getStatus().isApproved()) {
                    context.setHasInitiatedHostAuth(false);
                    // A pending key error from the base state overrides the generic host decline
                    // (3138), and clearKeyError resets it so it does not leak into a later
                    // transaction.
                    removalAction = CardRemovalAction.transactionFailureAction(
                        hasKeyError ? errorMessage : "HostDecline" ,
                        hasKeyError ? errorCode : 3138
                    );
                    context.updateProgress(PoiDeviceProgressMessage.DECLINED_REMOVE_CARD);

                    clearKeyError();
                } else {
                    handleUppConfirmationCode();
                }
                break;
            case 9:
                // Subcommand 9 acknowledges a write: after a resume it restores the saved status,
                // and after the DCC tag write it moves on to the payment type.
                if(status == Status.WAITING_FOR_RESUME) {
                    status = resumeStatus;
                } else if(status == Status.WAITING_FOR_DCC_TAG_WRITE) {
                    sendPaymentTypeMessage();
                }
                break;
            case 10:
                // Subcommand 10 returns the extra tags requested earlier, completing the data for
                // the authorization request.
                setTags(response);
                sendAuthRequestEvent(createPaymentData());
                break;
            case 11:
                // Subcommand 11 lists the candidate AIDs; a missing list is logged as zero.
                aids = response.getAids();
                context.getLogger().d("AIDs available: " + (aids != null ? aids.size() : 0));
                status = Status.WAITING_FOR_AID_RESPONSE;

                handleAidSelection();
                break;
            case 12:
                status = Status.WAITING_FOR_POS_CONTINUATION;
                break;
            default:
                context.getLogger().i("Got unexpected emv message: " + response.getSubcommand());
                break;
        }
    }

    /**
     * A suspended flow is resumed unless account selection is on screen, since that path resumes
     * the flow after the choice is made.
     */
    private void handleStatus(ImmutableByteBuffer payload) throws PoiLibFailureException {
        EmvStatusMessage statusMessage = new EmvStatusMessage(payload);
        if (statusMessage.emvFlowSuspended.equals("1")) {
            // a suspended EMV flow is resumed unless account selection is pending
            if (status != Status.WAITING_FOR_ACCOUNT_SELECTION) {
                context.getLogger().i("We need to resume the suspend!\n" + statusMessage);
                resumeStatus = status;
                status = Status.WAITING_FOR_RESUME;
                context.writeMessage(UppMessageId.EMV_MESSAGE, EmvMessageRequestHelper.resumeEmvFromSuspend());
            }
            return;
        }
        context.getLogger().i("EMV Status!\n" + statusMessage);
        // Steps "N" and "O" are reported to the POS as PIN entry in progress.
        if (statusMessage.currentEmvStep.equals("N") || statusMessage.currentEmvStep.equals("O")) {
            context.updateProgress(PoiDeviceProgressMessage.WAITING_FOR_PIN_ENTRY);
        }
    }

    private void handleUppConfirmationCode() throws PoiLibFailureException {
        // Tag 4099 carries the device's confirmation code; its first character picks
        // accept/complete, decline or error.
        String confirmationCode = tagHolder.get(4099).getTextValue();
        OfflineApprovalRule offlineApprovalRule = null;
        // A missing host response or rule falls back to OfflineApprovalRule.NONE, so the rule is
        // never null below.
        if(context.getHostResponseData() != null) {
            offlineApprovalRule = context.getHostResponseData().getOfflineApprovalRule();
        }
        if(offlineApprovalRule == null) {
            offlineApprovalRule = OfflineApprovalRule.NONE;
        }

        switch (confirmationCode.charAt(0)) {
            case 'A':
            case 'C':
                handleAcceptComplete();
                break;

            case 'D':
                //Check for the QuickChip special condition
                ChipTag resultTag = tagHolder.get(138);
                if (isQuickChip && resultTag != null && TAG_8A_QUICKCHIP.equals(resultTag.getTextValue())) {
                    context.updateProgress(PoiDeviceProgressMessage.CARD_SHOULD_BE_REMOVED);
                    sendPaymentStartEvent();
                } else {
                    // A decline after an offline host approval is decided by the approval rule;
                    // any other decline is reported as a chip decline.
                    if(!handleChipApproval(offlineApprovalRule)) {
                        sendChipDecline();
                    }
                }
                break;

            case 'E':
                handleUppErrorCode();
                break;
            default:
                // unknown confirmation code
                throw new PoiLibFailureException("Unknown response from device: " + confirmationCode, 3130);
        }
    }

    /**
     * @param offlineApprovalRule rule from the host response
     * @return Whether the chip approval was handled by this method or not (true if handled, false if not)
     */
    private boolean handleChipApproval(OfflineApprovalRule offlineApprovalRule) {
        // Only an OFFLINE_APPROVAL host status is handled here; for example a rule that requires
        // chip approval turns the card's decline into a chip decline, otherwise the payment
        // completes.
        if(context.getHostResponseData() != null && context.getHostResponseData().getStatus() == AuthorizationStatus.OFFLINE_APPROVAL) {
            context.getLogger().d("OfflineApprovalRule: " + offlineApprovalRule);
            if(offlineApprovalRule.requiresChipApproval()) {
                sendChipDecline();
            } else {
                handleAcceptComplete();
            }
            return true;
        }
        return false;
    }

    /**
     * Records a chip decline (3126) with the payment data, to be reported when the card is
     * removed.
     */
    private void sendChipDecline() {
        context.setHasInitiatedHostAuth(false);
        removalAction = CardRemovalAction.transactionFailureAction("ChipDecline", 3126, createPaymentData());
        context.updateProgress(PoiDeviceProgressMessage.DECLINED_REMOVE_CARD);
    }

    /**
     * Tag 4112 holds the device error code; "CAN" prompts a cancelled removal message and every
     * other code a declined one.
     */
    private void handleUppErrorCode() {
        String errorCode = tagHolder.get(4112).getTextValue();
        if ("CAN".equals(errorCode)) {
            context.updateProgress(PoiDeviceProgressMessage.CANCELLED_REMOVE_CARD);
        } else {
            context.updateProgress(PoiDeviceProgressMessage.DECLINED_REMOVE_CARD);
        }

        switch (errorCode) {

            case "CAN":
                setCancelCardRemovalAction();
                break;
            case "CDIV":
            case "CDIVN":
                removalAction = CardRemovalAction.transactionFailureAction("Invalid Card Data", 3127);
                break;
            // An unsupported card restarts the payment at removal with fallback mode
            // BrandNotPresent, rather than failing.
            case "CNSUP":
                removalAction = CardRemovalAction.RESET_PAYMENT_ACTION;
                context.setFallbackMode(FallbackMode.BrandNotPresent);
                break;
            case "CRPRE":
                removalAction = CardRemovalAction.transactionFailureAction("Card Removed Prematurely", 3134);
                break;
            default:
                // Unknown codes are logged with their description and failed as 3130 with that
                // description as the message.
                context.getLogger().e("Payment transaction failed with errorCode: " + errorCode);
                String errorDescription = UppChipTags.getErrorCodeDescription(errorCode);
                context.getLogger().e(errorDescription);

                removalAction = CardRemovalAction.transactionFailureAction(errorDescription, 3130);
                break;
        }
    }

    /**
     * Maps whoever started the cancel to the failure text and code reported when the card is
     * removed.
     */
    private void setCancelCardRemovalAction() {
        switch (cancellationSource) {
            case POS:
                removalAction = CardRemovalAction.transactionFailureAction("Cancelled by POS", 3137);
                break;
            case DCC_PROMPT:
                removalAction = CardRemovalAction.transactionFailureAction("UserCancel at DCC selection", 3133);
                break;
            case CREDIT_DEBIT_SELECTION:
                removalAction = CardRemovalAction.transactionFailureAction("Failed to read credit/debit selection request!", 3130);
                break;
            case USER:
                removalAction = CardRemovalAction.transactionFailureAction("UserCancel", 3133);
                break;
        }
    }

    /**
     * The device is told to cancel first; its final response (or, for QuickChip, the card removal)
     * then finishes the flow with the recorded cancellation source.
     */
    private void cancelWithCardInserted(CancellationType cancellationSource) throws PoiLibFailureException {
        // if the card is still in, we need to send the cancel command to the device
        sendCancelMessage();
        this.cancellationSource = cancellationSource;
        if(isQuickChip) {
            status = Status.WAITING_FOR_QUICK_CHIP_REMOVAL_CANCEL;
        } else {
            status = Status.WAITING_FOR_CHIP_FINAL_RESPONSE;
        }
    }

    /**
     * Asks the POS, through DccState, for rates using the card's BIN, type, encrypted track 2 and
     * the current amount; the reply returns here as DCC_RATES_RESPONSE.
     */
    private void goToDccState() {
        DccState dccState = new DccState(context, this);

        DccRatesLookupEvent event = new DccRatesLookupEvent(cardData.bin(), paymentAmount, cardData.cardType(), cardData.encryptedTrack2());

        passPosRequestMessageToNextState(new PosRequestMessage(PosRequestMessageType.DCC_RATES_REQUEST, event));
        setNextState(dccState);
        status = Status.WAITING_FOR_DCC_RATES_RESPONSE;
    }

    /**
     * Tells the POS the card was read and waits for CONTINUE_PAYMENT; the intermediate screen is
     * shown only in the cases showIntermediateScreen covers.
     */
    private void sendPaymentStartEvent() throws PoiLibFailureException {
        PaymentStartedEvent startEvent = new PaymentStartedEvent(cardData);
        setEvent(startEvent);
        status = Status.WAITING_FOR_POS_CONTINUATION;
        //quickChip intermediate screen
        showIntermediateScreen();
    }

    /**
     * Marks host authorization as started, which blocks POS cancels and makes ESC on forms stop
     * cancelling.
     */
    private void sendAuthRequestEvent(PaymentData paymentData) {
        context.updateProgress(PoiDeviceProgressMessage.SERVER_COMMUNICATION_STARTED);
        AuthRequestEvent event = new AuthRequestEvent(paymentData);
        setEvent(event);
        context.setHasInitiatedHostAuth(true);
        status = Status.WAITING_FOR_AUTH_RESPONSE;
    }

    /**
     * A refund the card completes before any host response is sent to host authorization at
     * removal; otherwise the payment succeeds at removal.
     */
    private void handleAcceptComplete() {
        if (context.getHostResponseData() == null &&
            PaymentTransactionType.REFUND.equals(opts.getTransactionType())) {
            removalAction = CardRemovalAction.GO_TO_HOST_AUTH;
            context.updateProgress(PoiDeviceProgressMessage.CARD_SHOULD_BE_REMOVED);
        } else {
            context.setHasInitiatedHostAuth(false);
            removalAction = CardRemovalAction.SUCCESS_ACTION;
            context.updateProgress(PoiDeviceProgressMessage.APPROVED_REMOVE_CARD);
        }
        status = Status.WAITING_FOR_CARD_REMOVAL_FINAL;
    }

    /**
     * Picks an AID in order: the POS callback, then a credit/debit choice by the cardholder, then
     * the configured priority list; if none yields an AID the device prompts the cardholder.
     */
    private void handleAidSelection() throws PoiLibFailureException {
        if (context.getLogger().willLog(LogLevel.DEBUG)) {
            for (UppAid aid : aids) {
                context.getLogger().d("AID Tags:\n" + ChipTagDebugger.getDebugString(aid.getTagMap()));
            }
        }

        UppAid selectedAid = null;

        if(context.getAidSelectionCallback() != null) {
            selectedAid = handleAidSelectionCallback(context.getAidSelectionCallback());
        } else if (shouldShowCreditDebitSelection()) {
            context.getLogger().i("Displaying Credit/Debit selection for Credit AID: " + transactionCreditAID + ", and Debit AID: " + transactionDebitAID);

            // The account-selection form may need the screen state saved first; the save reply
            // then shows the form.
            if (SaveRestoreHelper.requiresSaveRestoreState(context, this)) {
                status = Status.WAITING_FOR_SAVE_STATE_RESPONSE_ACCOUNT_SELECTION;
                SaveRestoreHelper.sendSaveState(context);
            } else {
                showAccountSelection();
            }
            return;
        } else {
            context.getLogger().i("AID selected from AID priority list");
            selectedAid = findAidInPriorityList();
        }

        if (selectedAid == null) {
            // prompt user to select an AID
            context.getLogger().d("Selected AID failed, prompting on terminal.");
            context.writeMessage(EmvMessageRequestHelper.createAidSelectionMessage(aids));
        } else {
            selectAid(selectedAid);
        }
    }

    /**
     * Maps the POS's choice back to one of the card's AIDs by comparing AID values; a null or
     * unmatched choice returns null and the terminal prompts.
     */
    private UppAid handleAidSelectionCallback(AidSelectionCallback callback) {
        context.getLogger().i("Calling back to POS for AID selection");
        Aid selectedAid = callback.getAidSelection(new ArrayList<Aid>(aids));

        if(selectedAid != null) {
            for(UppAid aid : aids) {
                if(aid.getAid().equals(selectedAid.getAid())) {
                    return aid;
                }
            }
        }

        return null;
    }

    /**
     * True only when enabled and exactly two AIDs are offered, one in the debit list and one not;
     * e.g. with [A, B] and A listed as debit, A becomes the debit AID and B the credit AID.
     */
    private boolean shouldShowCreditDebitSelection() {
        boolean configured = context.useCreditDebitAccountSelection();
        List<Aid> debitAids = context.getDebitAids();

        if (configured) {
            if (aids.size() == 2 && debitAids != null) {
                for (UppAid potentialAid : aids) {
                    if (debitAids.contains(potentialAid)) {
                        transactionDebitAID = potentialAid;
                    } else {
                        transactionCreditAID = potentialAid;
                    }
                }
                if (transactionDebitAID != null && transactionCreditAID != null) {
                    return true;
                }
            }
        }

        return false;
    }

    private void selectAid(UppAid selectedAid) throws PoiLibFailureException {
        context.getLogger().d("Selected AID: " + selectedAid);

        // Debit is decided by membership in the configured debit list, not by the card type the
        // device reports.
        boolean debit = context.getDebitAids() != null && context.getDebitAids().contains(selectedAid);

        if (debit) {
            cardType = PoiCardType.DEBIT;
            context.getLogger().d("Debit AID: " + selectedAid);
        }

        context.writeMessage(EmvMessageRequestHelper.createAidSelectionMessage(Collections.singletonList(selectedAid)));

        // Only the credit/debit path leaves the EMV flow suspended, so only it resumes after the
        // selection; RBA devices do not get the resume.
        if (!context.isRbaDevice() && transactionDebitAID != null && transactionCreditAID != null) {
            status = Status.WAITING_FOR_RESUME;
            context.writeMessage(UppMessageId.EMV_MESSAGE, EmvMessageRequestHelper.resumeEmvFromSuspend());
        }
    }

    /**
     * Reports the removal action as an error event, using the host response, Interac data and
     * language, then ends the transaction.
     */
    private void sendFailureEventAndEnd() throws PoiLibFailureException {
        context.updateProgress(PoiDeviceProgressMessage.DECLINED);

        setEvent(
            removalAction.toErrorEvent(
                context.getHostResponseData(),
                context.getInteracData(),
                context.getCurrentTransactionLanguage().language
            )
        );
        finishTransaction();
    }

    /**
     * Reports the completed payment with its data, host response, Interac data and transaction
     * language.
     */
    private void sendPaymentSuccessEventAndEnd() throws PoiLibFailureException {
        context.updateProgress(PoiDeviceProgressMessage.APPROVED);
        RequestCompletePoiEvent successEvent = new RequestCompletePoiEvent(
            RequestCompletePoiEvent.ResultType.PAYMENT_COMPLETE,
            new FinalPaymentResult(
                createPaymentData(),
                context.getHostResponseData(),
                context.getInteracData(),
                context.getCurrentTransactionLanguage().language
            )
        );

        setEvent(successEvent);
        finishTransaction();
    }

    /**
     * Reads the status of the host response without a null check, so it must only run after an
     * AUTHORIZATION request has stored one.
     */
    private void finishQuickChipFlowAndEnd() throws PoiLibFailureException {
        //Check HostResponse and POST the result
        HostResponseData hostResponseData = context.getHostResponseData();

        if(!hostResponseData.getStatus().isApproved()) {
            setEvent(new ErrorPoiEvent(hostResponseData, context.getCurrentTransactionLanguage().language));
            finishTransaction();
        } else {
            sendPaymentSuccessEventAndEnd();
        }
    }

    /**
     * Builds payment data from the current tags, card data and amount, with a zero second amount
     * and no fallback; PIN data is included only if the tags carry it.
     */
    private PaymentData createPaymentData() {
        UppPinData pinData = UppPinData.getFromTagsIfExists(tagHolder);
        PaymentData paymentData = new PaymentData(cardData, tagHolder.getPosTags(), paymentAmount, BigDecimal.ZERO, FallbackMode.NoFallback, opts.getTransactionType(), pinData);
        if (dccSelectionData != null) {
            dccSelectionData.addToPaymentDataIfNeeded(paymentData);
        }
        return paymentData;
    }

    /**
     * Restarts the payment by replaying the original request to a new PaymentStartState.
     */
    private void resetToPaymentStartState() {
        status = Status.INACTIVE;
        setNextState(new PaymentStartState(context));
        passPosRequestMessageToNextState(paymentRequest);
    }

    private void finishTransaction() throws PoiLibFailureException {
        // end-of-transaction screen handling shared by all the ways a transaction can succeed/fail

        status = Status.INACTIVE;

        // Multi-sensory display is skipped for error outcomes; when it is shown, it replaces the
        // end prompt below.
        boolean suppressMultiSensory = removalAction != null && CardRemovalAction.RemovalActionType.ERROR == removalAction.getType();
        if (!suppressMultiSensory &&
            context.getHostResponseData() != null &&
            MultiSensoryHelper.displayMultiSensoryTimeForm(context, opts.getBinMap(), cardData, context.getHostResponseData().getStatus())
        ) {
            setNextState(new OnlineDeviceState(context, true));
        } else {
            UppMessage endMessage = null;
            // Cancelled prompt for QuickChip with no host response or a DCC cancel; QuickChip with
            // a host response gets the end prompt for its status; the normal path writes no end
            // message here.
            if ((isQuickChip && context.getHostResponseData() == null) || cancellationSource == CancellationType.DCC_PROMPT) {
                endMessage = FormsRequestHelper.showCancelledPrompt(context);
            } else if (isQuickChip) {
                endMessage = FormsRequestHelper.showTransactionEndPrompt(context, context.getHostResponseData().getStatus());
            }

            if (null != endMessage) {
                context.writeMessage(endMessage);
            }

            // The flag is true only when no end message was written and this is not a line-item
            // transaction.
            setNextState(new OnlineDeviceState(context, endMessage == null && !context.isLineItemTransaction()));
        }
    }

    private void sendEmvStartRequest() throws PoiLibFailureException {
        // The start payload depends on whether the device is RBA.
        context.writeMessage(UppMessageId.EMV_MESSAGE, EmvMessageRequestHelper.createStartMessagePayload(context.isRbaDevice()));
    }

    private void sendEmvStatusRequest() throws PoiLibFailureException {
        context.writeMessage(UppMessageId.EMV_MESSAGE, EmvMessageRequestHelper.createStatusMessagePayload());
    }

    private void sendExtraTagsRequest(Iterable<ChipTag> tags) throws PoiLibFailureException {
        context.writeMessage(UppMessageId.EMV_MESSAGE, EmvMessageRequestHelper.createExtraTagsPayload(tags));
    }

    private void sendAuthResponseMessage(Iterable<ChipTag> tags) throws PoiLibFailureException {
        context.writeMessage(UppMessageId.EMV_MESSAGE, EmvMessageRequestHelper.createAuthResponsePayload(tags));
    }

    /**
     * The total from opts is sent here even when the POS modified the amount; the modified
     * paymentAmount follows in sendAmountMessage.
     */
    private void sendPaymentTypeMessage() throws PoiLibFailureException {
        if(cardData != null && cardData.cardType() != null) {
            cardType = cardData.cardType();
        }

        byte[] payload = PaymentTypeRequestHelper.createPayload(cardType, opts.getTotalAmount());
        context.writeMessage(UppMessageId.SET_PAYMENT_REQ, payload);
        status = Status.WAITING_FOR_PAYMENT_TYPE_MESSAGE;
    }

    private void sendAmountMessage(BigDecimal amount) throws PoiLibFailureException {
        // Amount text is formatted and encoded in the UPP charset before being written as an
        // AMOUNT message.
        String formattedAmount = AmountFormatter.formatAmount(amount);
        context.writeMessage(UppMessageId.AMOUNT, formattedAmount.getBytes(UppConstants.UPP_CHARSET));
    }

    private void setTags(EmvMessageResponse response) {
        // Takes the response's holder as the current one, dropping any tags kept only in the
        // previous holder.
        tagHolder = response.getTagHolder();

        if(context.getLogger().willLog(LogLevel.VERBOSE)) {
            context.getLogger().v(ChipTagDebugger.getDebugString(tagHolder.getPosTags(), DO_NOT_LOG_TAGS));
        }
    }

    private void sendDccTags() throws PoiLibFailureException {
        // Converts the DCC rates into chip tags for the card; the device acknowledges with
        // subcommand 9 in WAITING_FOR_DCC_TAG_WRITE.
        List<ChipTag> tags = DccUtil.getDccTags(dccSelectionData.getRates());
        context.writeMessage(UppMessageId.EMV_MESSAGE, EmvMessageRequestHelper.createSetTagsPayload(tags));
        status = Status.WAITING_FOR_DCC_TAG_WRITE;
    }

    /**
     * Priority order wins over card order: the first configured AID found among the card's AIDs is
     * chosen, or null if none match or no list is set.
     */
    private UppAid findAidInPriorityList() {
        if (context.getPriorityAids() != null) {
            for (Aid priorityAID : context.getPriorityAids()) {
                for (UppAid aid : aids) {
                    if (aid.equals(priorityAID)) {
                        return aid;
                    }
                }
            }
        }
        return null;
    }

    // EMV tags that may be missing from the device data; missing ones are requested with a blank value
    private static final int[] POTENTIALLY_MISSING_UPP_EMV_TAGS = new int[]{
        24374,
        24352,
        40715,
        40711,
        40734,
        79,
        24368
    };

    /**
     * @param tags The tags being interpreted
     * @return A list of tags that should be written to the device as a write with blank remove
     */
    private static List<ChipTag> checkForRequiredTags(ChipTagHolder tags) {
        // Result follows the array's order; e.g. a holder missing only tags 79 and 24368 yields
        // two blank ASCII tags in that order, and a full holder yields an empty list.
        List<ChipTag> requestedTags = new ArrayList<>();

        for(int element : POTENTIALLY_MISSING_UPP_EMV_TAGS) {
            if(tags.get(element) == null) {
                requestedTags.add(ChipTag.createAscii(element, ""));
            }
        }

        return requestedTags;
    }

    private void showAccountSelection() throws PoiLibFailureException {
        // Status is set before writing so that the FORM_ENTRY reply is routed to
        // handleWaitingForAccountSelection.
        status = Status.WAITING_FOR_ACCOUNT_SELECTION;

        context.writeMessage(FormsRequestHelper.showDebitCreditSelect(opts, context.isLineItemTransaction()));

        context.updateProgress(PoiDeviceProgressMessage.DEBIT_CREDIT_SELECTION);
    }

    private void handleWaitingForAccountSelection(UppMessage message) throws PoiLibFailureException {
        // The choice is turned into one of the two AIDs found by shouldShowCreditDebitSelection,
        // with a restore-state request first when save/restore is needed.
        AccountSelectionHelper.handleAccountSelectionResponse(message, new AccountSelectionHelper.AccountSelectionCallback() {
            @Override
            public void onSelection(final PoiCardType cardType) throws PoiLibFailureException {
                switch (cardType) {
                    case DEBIT:
                        context.getLogger().d("Debit EMV transaction");

                        if (SaveRestoreHelper.requiresSaveRestoreState(context, EmvReadState.this)) {
                            saveRestoreSelectedAid = transactionDebitAID;
                            status = Status.WAITING_FOR_RESTORE_STATE_RESPONSE_ACCOUNT_SELECTION;
                            SaveRestoreHelper.sendRestoreState(context);
                        } else {
                            selectAid(transactionDebitAID);
                        }
                        break;
                    case CREDIT:
                        context.getLogger().d("Credit EMV transaction");
                        if (SaveRestoreHelper.requiresSaveRestoreState(context, EmvReadState.this)) {
                            saveRestoreSelectedAid = transactionCreditAID;
                            status = Status.WAITING_FOR_RESTORE_STATE_RESPONSE_ACCOUNT_SELECTION;
                            SaveRestoreHelper.sendRestoreState(context);
                        } else {
                            selectAid(transactionCreditAID);
                        }
                        break;
                }
            }

            @Override
            public void onCancelled() throws PoiLibFailureException {
                // Cardholder cancel and unreadable selection both cancel on the device, differing
                // only in the failure reported at removal.
                cancelWithCardInserted(CancellationType.USER);
            }

            @Override
            public void onError(String errorMessage, int errorCode) throws PoiLibFailureException {
                cancelWithCardInserted(CancellationType.CREDIT_DEBIT_SELECTION);
            }
        });
    }

    /**
     * After the screen state is saved, LNDISP is shown and the state restored; the restore reply
     * needs no further action.
     */
    private void handleSaveState() throws PoiLibFailureException {
            context.writeMessage(FormsRequestHelper.createEntryRequest("LNDISP.K3Z"));

            status = Status.WAITING_FOR_RESTORE_STATE_RESPONSE;
            SaveRestoreHelper.sendRestoreState(context);
    }

    /**
     * Who started a cancel, chosen when the cancel is sent and read when the device reports the
     * cancel.
     */
    enum CancellationType {
        DCC_PROMPT,
        USER,
        POS,
        CREDIT_DEBIT_SELECTION
    }

    /**
     * Each value names what the state is waiting for next; handlers check it before acting and set
     * it before writing their request.
     */
    enum Status {
        INACTIVE,
        WAITING_FOR_READ,
        WAITING_FOR_POS_CONTINUATION,
        WAITING_FOR_DCC_RATES_RESPONSE,
        WAITING_FOR_PAYMENT_TYPE_MESSAGE,
        WAITING_FOR_AUTH_REQUEST,
        WAITING_FOR_AUTH_RESPONSE,
        WAITING_FOR_CHIP_FINAL_RESPONSE,
        WAITING_FOR_AID_RESPONSE,
        WAITING_FOR_QUICK_CHIP_REMOVAL_DCC,
        WAITING_FOR_QUICK_CHIP_REMOVAL_CANCEL,
        WAITING_FOR_CARD_REMOVAL_FINAL,
        WAITING_FOR_EXTRA_TAGS,
        WAITING_FOR_DCC_TAG_WRITE,
        WAITING_FOR_RESUME,
        WAITING_FOR_SAVE_STATE_RESPONSE,
        WAITING_FOR_RESTORE_STATE_RESPONSE,
        WAITING_FOR_ACCOUNT_SELECTION,
        WAITING_FOR_SAVE_STATE_RESPONSE_ACCOUNT_SELECTION,
        WAITING_FOR_RESTORE_STATE_RESPONSE_ACCOUNT_SELECTION
    }

    // testing methods used for unit tests
    PoiEvent getEventForTesting() {
        return this.getEvent();
    }
}
