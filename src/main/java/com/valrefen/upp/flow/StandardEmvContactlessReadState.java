/*
 * Handles a contactless EMV read in which the device itself processes the host response.
 * handleContinuePayment builds the host authorization request. When the host reply comes from the
 * POS, its chip tags are written back to the device, which then sends its final result as
 * subcommand 5. Device EMV messages are dispatched by subcommand. emvAuthComplete records that
 * subcommand 5 was seen, so a host reply arriving after it completes the payment instead of being
 * sent to the device. With VAS checking, the outcome is held in vasAuthStatus until VAS is
 * disabled, and then the end prompt and next state are chosen.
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
import com.valrefen.poilib.flow.AuthRequestEvent;
import com.valrefen.poilib.util.ImmutableByteBuffer;
import com.valrefen.upp.InteracHelper;
import com.valrefen.upp.UppContext;
import com.valrefen.upp.UppMessage;
import com.valrefen.upp.UppMessageId;
import com.valrefen.upp.card.CardSourceByte;
import com.valrefen.upp.card.UppLocalChipTagConverter;
import com.valrefen.upp.forms.FormsRequestHelper;
import com.valrefen.upp.mss.MultiSensoryHelper;
import com.valrefen.upp.payment.EmvMessageRequestHelper;
import com.valrefen.upp.payment.EmvMessageResponse;
import com.valrefen.upp.payment.EmvMessageResponseHelper;
import com.valrefen.upp.payment.EmvStatusMessage;

import java.util.ArrayList;

/**
 * Represents the state for EMV Contactless Card Reads.
 */
public class StandardEmvContactlessReadState extends AbstractEmvContactlessReadState {

    /**
     * Outcome held between finishTransaction and vasDisabled while VAS is being disabled.
     */
    private AuthorizationStatus vasAuthStatus;
    /**
     * Set when subcommand 5 arrives. handleAuthorization then completes directly instead of
     * sending host tags to the device.
     */
    private boolean emvAuthComplete;

    StandardEmvContactlessReadState(final UppContext context) {
        this(context, false, false);
    }

    /* Constructor to be used if the state should check for VAS or not */
    StandardEmvContactlessReadState(final UppContext context, final boolean checkForVas, final boolean emvResumed) {
        super(context, checkForVas, emvResumed);
    }

    @Override
    protected void handleEmvDeviceMessage(final ImmutableByteBuffer messageData) throws PoiLibFailureException {
        EmvMessageResponse response = EmvMessageResponseHelper.parsePayload(context, messageData, CardSourceByte.EMV_CONTACTLESS, tagHolder);

        switch (response.getSubcommand()) {
            case 1:
                EmvStatusMessage statusMessage = new EmvStatusMessage(messageData);
                // A status message reporting the flow suspended at step "u" closes the contactless
                // flow. Any other status continues with the basic card data.
                if (statusMessage.emvFlowSuspended.equals("1") && statusMessage.currentEmvStep.equals("u")) {
                    sendFinalClessSkip();
                } else {
                    handleBasicDataAvailable();
                }
                break;
            case 2:
                handleTrack2Data(response);
                break;
            case 3:
                handleEmvAuthRequest(response);
                break;
            case 5:
                // Subcommand 5 carries the final chip result. Its tags are stored first, and then
                // host errors are checked.
                emvAuthComplete = true;
                setTags(response);
                if (hasErrorFromHost()) {
                    // On a host error: show the insert prompt if one is due, complete the refund
                    // for a full UPP refund, and otherwise send an error event.
                    if (shouldPromptForInsert()) {
                        sendInsertErrorPrompt();
                    } else if (isUppFullRefund()) {
                        handleRefundComplete();
                    } else {
                        sendErrorEventAndFinish();
                    }
                } else {
                    handleResponseCode();
                }
                break;
            case 9:
                // A resume reply finishes a full refund that already has a host response;
                // otherwise the read carries on with the basic card data. In other statuses,
                // subcommand 9 is ignored.
                if (status == Status.WAITING_FOR_RESUME) {
                    if (hasResponseFromHost() && isUppFullRefund()) {
                        if (hasErrorFromHost()) {
                            sendErrorEventAndFinish();
                        } else {
                            sendPaymentCompleteEvent();
                        }
                    } else {
                        handleBasicDataAvailable();
                    }
                }
                break;
            default:
                context.getLogger().i("Got unexpected emv message: " + response.getSubcommand());
                break;
        }
    }

    @Override
    void handleAuthDataReceived() throws PoiLibFailureException {
        handleBasicDataAvailable();
    }

    @Override
    void handleContinuePayment() {
        // DCC is never attempted here. The option is only logged and the auth request is built as
        // usual.
        if (opts.isAttemptDcc()) {
            context.getLogger().i("DCC CLESS is not supported on RBA devices!");
        }
        setAuthEvent();
    }

    @Override
    void handleAuthorization(PosRequestMessage message) throws PoiLibFailureException {
        context.setHostResponseData((HostResponseData) message.getData());
        context.updateProgress(PoiDeviceProgressMessage.SERVER_COMMUNICATION_ENDED);
        context.getLogger().d("SECRS: SERVER_COMMUNICATION_ENDED");

        if (handleInterac(message)) {
            return;
        }

        HostResponseData hostResponseData = context.getHostResponseData();
        if (status == Status.WAITING_FOR_AUTH_RESPONSE) {
            if (emvAuthComplete) {
                //we already handled the authorization, so just proceed, if approved
                if (hasErrorFromHost()) {
                    if (shouldPromptForInsert()) {
                        sendInsertErrorPrompt();
                    } else {
                        sendErrorEventAndFinish();
                    }
                } else {
                    sendPaymentCompleteEvent();
                }
            } else {
                // Host response data is converted to chip tags and returned to the device as the
                // auth response, and the state then waits for the chip's final response.
                ArrayList<ChipTag> emvTags = UppLocalChipTagConverter.parseHostResponseDataTags(context, hostResponseData);
                context.writeMessage(UppMessageId.EMV_MESSAGE, EmvMessageRequestHelper.createAuthResponsePayload(emvTags));
                status = Status.WAITING_FOR_CHIP_FINAL_RESPONSE;
            }
        } else {
            context.getLogger().i("Got unexpected authorization even from POS!");
        }
    }

    /**
     * Refunds only change status here. The event is sent when the resume message (subcommand 9)
     * arrives with a host response.
     */
    @Override
    void handleRefundComplete() {
        //don't finish it yet, since we still need the emv event waiting for resume response
        status = Status.WAITING_FOR_STATUS;
    }

    /**
     * Disables VAS first when checking for VAS, otherwise ends the transaction
     *
     * @param status The applicable {@link AuthorizationStatus}
     */
    @Override
    protected void finishTransaction(AuthorizationStatus status) throws PoiLibFailureException {
        if (checkForVas) {
            this.vasAuthStatus = status;
            disableVas();
        } else {
            //This isn't a VAS flow, so go ahead and finish the transaction
            handleEndOfTransaction(status);
        }
    }

    @Override
    void vasDisabled() throws PoiLibFailureException {
        // Picks up the outcome stored by finishTransaction once VAS is disabled.
        handleEndOfTransaction(vasAuthStatus);
    }

    private void handleEndOfTransaction(AuthorizationStatus authorizationStatus) throws PoiLibFailureException {
        status = Status.INACTIVE;
        if (authorizationStatus != null) {
            // When the multi-sensory form is shown, it replaces the end prompt and APPROVED
            // progress is reported.
            if (MultiSensoryHelper.displayMultiSensoryTimeForm(context, opts.getBinMap(), cardData, authorizationStatus)) {
                context.updateProgress(PoiDeviceProgressMessage.APPROVED);
                setNextState(new OnlineDeviceState(context, true));
                return;
            }
            //If authorizationStatus is not null we can send the appropriate promo message ("appr/decl")
            UppMessage showQuickPayPrompt = FormsRequestHelper.showTransactionEndPrompt(context, authorizationStatus);
            context.writeMessage(showQuickPayPrompt);
        }
        // OnlineDeviceState gets true only when no outcome was passed in.
        setNextState(new OnlineDeviceState(context, authorizationStatus == null));
    }

    private void setAuthEvent() {
        PaymentData paymentData = createPaymentData();
        // Status is set before the request goes out, because handleAuthorization accepts the host
        // reply only in WAITING_FOR_AUTH_RESPONSE.
        status = Status.WAITING_FOR_AUTH_RESPONSE;
        context.updateProgress(PoiDeviceProgressMessage.SERVER_COMMUNICATION_STARTED);

        // Interac goes through KeyExchangeState with a MAC request for the payment data. Other
        // cards raise an AuthRequestEvent directly, with no authorizing prompt, unlike the Pre Tap
        // flow.
        if (context.isInteracAuthorize(paymentData)) {
            InteracHelper.setInfo(context, tagHolder, paymentData);
            setNextState(new KeyExchangeState(context, this, PosRequestMessageType.AUTHORIZATION));//this will be the next state after Key Exchange
            passPosRequestMessageToNextState(new PosRequestMessage(PosRequestMessageType.CALCULATE_MAC_FOR_REQUEST, paymentData));//this will be needed by the key exchange state.
        } else {
            setEvent(new AuthRequestEvent(paymentData));
            context.setHasInitiatedHostAuth(true);
        }
    }
}
