/*
 * Drives a contactless EMV read in which the chip's authorization request is answered at once with
 * a fixed approval code, before the host is contacted. Only after the chip's final status arrives
 * is the host authorization request built, optionally after a DCC rate lookup. Device EMV messages
 * are dispatched by subcommand in handleEmvDeviceMessage. POS messages bring the DCC rates and the
 * host result. The inherited status field decides what each incoming message means, and
 * authorizationStatus carries the host outcome from finishTransaction to the closing prompt, which
 * is shown once the device reports that it resumed.
 */
package com.valrefen.upp.flow;

import com.valrefen.poilib.AuthorizationStatus;
import com.valrefen.poilib.HostResponseData;
import com.valrefen.poilib.PaymentData;
import com.valrefen.poilib.PoiDeviceProgressMessage;
import com.valrefen.poilib.PoiLibFailureException;
import com.valrefen.poilib.PosRequestMessage;
import com.valrefen.poilib.PosRequestMessageType;
import com.valrefen.poilib.chip.ChipTag;
import com.valrefen.poilib.dcc.DccSelectionData;
import com.valrefen.poilib.dcc.DccSelectionStatus;
import com.valrefen.poilib.flow.AuthRequestEvent;
import com.valrefen.poilib.flow.DccRatesLookupEvent;
import com.valrefen.poilib.flow.ErrorPoiEvent;
import com.valrefen.poilib.util.ImmutableByteBuffer;
import com.valrefen.upp.InteracHelper;
import com.valrefen.upp.UppContext;
import com.valrefen.upp.UppMessage;
import com.valrefen.upp.UppMessageId;
import com.valrefen.upp.card.CardSourceByte;
import com.valrefen.upp.forms.FormsRequestHelper;
import com.valrefen.upp.mss.MultiSensoryHelper;
import com.valrefen.upp.payment.EmvMessageRequestHelper;
import com.valrefen.upp.payment.EmvMessageResponse;
import com.valrefen.upp.payment.EmvMessageResponseHelper;

import java.util.ArrayList;

/**
 * Represents the state for EMV Contactless with Pre Tap enabled.
 */
public class PreTapEmvContactlessReadState extends AbstractEmvContactlessReadState {

    /* Authorization response code sent to approve the Pre Tap flow */
    private static final String APPROVAL_AUTH_CODE = "00";

    /**
     * Host outcome recorded by finishTransaction. It stays null on paths that never call it, such
     * as handleRefundComplete, and showPromptAndGoToOnline uses that null to skip the end prompt.
     */
    private AuthorizationStatus authorizationStatus;

    PreTapEmvContactlessReadState(final UppContext context) {
        // Defaults to no VAS check and to an EMV flow that is not being resumed.
        this(context, false, false);
    }

    /* Constructor to be used if the state should check for VAS or not */
    PreTapEmvContactlessReadState(final UppContext context, final boolean checkForVas, final boolean emvResumed) {
        super(context, checkForVas, emvResumed);
    }

    @Override
    protected void handlePosMessage(PosRequestMessage message) throws PoiLibFailureException {
        // The status mismatch below is only logged. The rates are still stored and the auth
        // request is still built.
        if (message.getType() == PosRequestMessageType.DCC_RATES_RESPONSE) {
            if (status != Status.WAITING_FOR_DCC_RATES_RESPONSE) {
                context.getLogger().e("Got dcc rates response but was not expecting it!");
            }
            // Stored for setAuthEvent, which either cancels the sale or merges the chosen DCC data
            // into the payment data.
            dccSelectionData = (DccSelectionData) message.getData();
            setAuthEvent();
        } else {
            super.handlePosMessage(message);
        }
    }

    @Override
    protected void handleEmvDeviceMessage(final ImmutableByteBuffer messageData) throws PoiLibFailureException {
        EmvMessageResponse response = EmvMessageResponseHelper.parsePayload(context, messageData, CardSourceByte.EMV_CONTACTLESS, tagHolder);

        // The subcommand selects the step, and the current status decides how subcommands 5 and 9
        // are treated.
        switch (response.getSubcommand()) {
            case 1:
                handleEmvFlowComplete();
                break;
            case 2:
                handleTrack2Data(response);
                break;
            case 3:
                handleEmvAuthRequest(response);
                break;
            case 5:
                // A resume reply ends the flow. With VAS checking, VAS is disabled first and
                // vasDisabled later shows the end prompt; otherwise the prompt is shown at once.
                if (status == Status.WAITING_FOR_RESUME) {
                    if (checkForVas) {
                        disableVas();
                    } else {
                        showPromptAndGoToOnline();
                    }
                    return;
                }
                // Outside a resume, subcommand 5 only stores its tags and sets the status to wait
                // for the status message.
                setTags(response);
                status = Status.WAITING_FOR_STATUS_MESSAGE;
                break;
            case 9:
                if (status == Status.WAITING_FOR_RESUME) {
                    if (checkForVas) {
                        disableVas();
                    } else {
                        showPromptAndGoToOnline();
                    }
                } else if (status == Status.WAITING_FOR_RESUME_REVERT_TO_CONTACT) {
                    sendInsertErrorPrompt();
                }
                // Subcommand 9 in any other status is ignored.
                break;
            default:
                context.getLogger().i("Got unexpected emv message: " + response.getSubcommand());
                break;
        }
    }

    @Override
    void handleAuthDataReceived() throws PoiLibFailureException {
        // The host is not contacted here. The chip gets a fixed approval so that its final status
        // can arrive, and the host request follows after that.
        sendApprovalForPreTapFlow();
    }

    @Override
    void handleContinuePayment() throws PoiLibFailureException {
        // With DCC, the auth request waits for the rates response handled in handlePosMessage.
        // Without DCC, the request is built right away.
        if (opts.isAttemptDcc()) {
            goToDccState();
        } else {
            setAuthEvent();
        }
    }

    @Override
    void handleAuthorization(PosRequestMessage message) throws PoiLibFailureException {
        context.setHostResponseData((HostResponseData) message.getData());
        context.updateProgress(PoiDeviceProgressMessage.SERVER_COMMUNICATION_ENDED);
        context.getLogger().d("PTECRS: SERVER_COMMUNICATION_ENDED");

        // When handleInterac returns true, the Interac reply has been dealt with and nothing more
        // is done here.
        if (handleInterac(message)) {
            return;
        }

        if (status == Status.WAITING_FOR_AUTH_RESPONSE) {
            if (hasErrorFromHost()) {
                // When an insert prompt is due, the contactless flow is closed first, and the
                // later resume message (subcommand 9) shows the insert prompt.
                if (shouldPromptForInsert()) {
                    sendFinalClessSkip();
                    status = Status.WAITING_FOR_RESUME_REVERT_TO_CONTACT;
                } else {
                    sendErrorEventAndFinish();
                }
            } else {
                handleResponseCode();
            }
        } else {
            // Authorizations that arrive outside WAITING_FOR_AUTH_RESPONSE are logged and dropped.
            context.getLogger().i("Got unexpected authorization even from POS!");
        }
    }

    @Override
    void handleRefundComplete() throws PoiLibFailureException {
        // Refunds close the contactless flow the same way but leave authorizationStatus unset.
        sendFinalClessSkip();
    }

    @Override
    protected void finishTransaction(AuthorizationStatus status) throws PoiLibFailureException {
        // The status is kept until the device answers the skip with a resume message; only then is
        // the end prompt chosen.
        this.authorizationStatus = status;
        sendFinalClessSkip();
    }

    @Override
    void vasDisabled() throws PoiLibFailureException {
        showPromptAndGoToOnline();
    }

    //Handle the status message
    private void handleEmvFlowComplete() throws PoiLibFailureException {
        if (cardData == null) {
            ChipTag tag = tagHolder.get(4099);
            // With no card data, a tag 4099 value starting with 'D' is handled as a decline
            // response. Anything else, including a missing tag, ends the sale as an offline
            // decline with error 3127.
            if (tag != null && tag.getTextValue().charAt(0) == 'D') {
                handleDeclineResponseCode();
            } else {
                setEvent(new ErrorPoiEvent("Invalid Card Data", 3127, null, context.requiresHostReversal(), createPaymentData(), context.getInteracData(), context.getCurrentTransactionLanguage().language));
                finishTransaction(AuthorizationStatus.OFFLINE_DECLINE);
            }
            return;
        }
        handleBasicDataAvailable();
    }

    /*
    Sends an approval and completes the EMV flow so we can get the status and advance to the next state
     */
    private void sendApprovalForPreTapFlow() throws PoiLibFailureException {
        ArrayList<ChipTag> tagsToSend = new ArrayList<>();
        // The only tag sent is APPROVAL_AUTH_CODE as ASCII under tag 138.
        tagsToSend.add(ChipTag.createAscii(138, APPROVAL_AUTH_CODE));
        context.writeMessage(UppMessageId.EMV_MESSAGE, EmvMessageRequestHelper.createAuthResponsePayload(tagsToSend));
        //make sure we wait for the status
        //so we can advance to the next event
        status = Status.WAITING_FOR_CHIP_FINAL_RESPONSE;
    }

    /*
    Moves to the DCC state, requesting DCC rates with the card data read so far
     */
    private void goToDccState() {
        // The context and this state are handed to DccState. cardData must be non-null here,
        // because its BIN, card type and encrypted track 2 go into the rates request.
        DccState state = new DccState(context, this);

        /* send the new state the pos request message */
        passPosRequestMessageToNextState(new PosRequestMessage(
                PosRequestMessageType.DCC_RATES_REQUEST,
                new DccRatesLookupEvent(
                        cardData.bin(),
                        paymentAmount,
                        cardData.cardType(),
                        cardData.encryptedTrack2())));
        setNextState(state);
        // Marks that the next expected POS message is DCC_RATES_RESPONSE, which handlePosMessage
        // checks.
        status = Status.WAITING_FOR_DCC_RATES_RESPONSE;
    }

    private void setAuthEvent() throws PoiLibFailureException {
        PaymentData paymentData = createPaymentData();
        if (dccSelectionData != null) {
            // A cardholder cancel at DCC selection cancels the read, shows the cancelled prompt,
            // reports error 3133 and returns to the online state without any auth request.
            if (dccSelectionData.getStatus() == DccSelectionStatus.CANCELLED) {
                sendCancelMessage();
                context.writeMessage(FormsRequestHelper.showCancelledPrompt(context));
                status = Status.INACTIVE;
                setEvent(new ErrorPoiEvent("UserCancel at DCC selection", 3133, null));
                setNextState(new OnlineDeviceState(context, false));
                return;
            }
            dccSelectionData.addToPaymentDataIfNeeded(paymentData);
        }

        // Set before either branch. handleAuthorization accepts the host result only in this
        // status.
        status = Status.WAITING_FOR_AUTH_RESPONSE;
        context.updateProgress(PoiDeviceProgressMessage.SERVER_COMMUNICATION_STARTED);

        // Interac authorizations first go through KeyExchangeState, which receives the payment
        // data in a CALCULATE_MAC_FOR_REQUEST message. Other cards get the authorizing prompt and
        // an AuthRequestEvent for the POS.
        if (context.isInteracAuthorize(paymentData)) {
            InteracHelper.setInfo(context, tagHolder, paymentData);
            setNextState(new KeyExchangeState(context, this, PosRequestMessageType.AUTHORIZATION));//this will be the next state after Key Exchange
            passPosRequestMessageToNextState(new PosRequestMessage(PosRequestMessageType.CALCULATE_MAC_FOR_REQUEST, paymentData));//this will be needed by the key exchange state.
        } else {
            showAuthorizingPrompt();
            setEvent(new AuthRequestEvent(paymentData));
            context.setHasInitiatedHostAuth(true);
        }
    }

    private void showPromptAndGoToOnline() throws PoiLibFailureException {
        status = Status.INACTIVE;
        if (authorizationStatus != null) {
            // When displayMultiSensoryTimeForm returns true, APPROVED progress is reported and the
            // end prompt is skipped.
            if (MultiSensoryHelper.displayMultiSensoryTimeForm(context, opts.getBinMap(), cardData, authorizationStatus)) {
                context.updateProgress(PoiDeviceProgressMessage.APPROVED);
                setNextState(new OnlineDeviceState(context, true));
                return;
            }
            //If authorizationStatus is not null we can send the appropriate promo message ("appr/decl")
            UppMessage showQuickPayPrompt = FormsRequestHelper.showTransactionEndPrompt(context, authorizationStatus);
            context.writeMessage(showQuickPayPrompt);
        }
        // OnlineDeviceState gets true only when no host outcome was recorded, for example after a
        // refund.
        setNextState(new OnlineDeviceState(context, authorizationStatus == null));
    }
}
