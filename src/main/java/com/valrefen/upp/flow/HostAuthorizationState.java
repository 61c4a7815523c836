/*
 * Runs the host-authorization step of a payment between a CONTINUE_PAYMENT request and the POS's
 * AUTHORIZATION reply. CONTINUE_PAYMENT stores the payment data, shows an authorizing form on the
 * device and emits an AuthRequestEvent so the POS can contact the host. AUTHORIZATION stores the
 * host response in the context and emits either an error or a payment-complete event. It then
 * shows a multi-sensory or end-of-transaction prompt and switches to the online state. Device
 * messages are not handled here and only produce an informational event.
 */
package com.valrefen.upp.flow;

import com.valrefen.binmap.BinMap;
import com.valrefen.poilib.AuthorizationStatus;
import com.valrefen.poilib.FinalPaymentResult;
import com.valrefen.poilib.HostResponseData;
import com.valrefen.poilib.PaymentData;
import com.valrefen.poilib.PoiDeviceProgressMessage;
import com.valrefen.poilib.PoiLibFailureException;
import com.valrefen.poilib.PosRequestMessage;
import com.valrefen.poilib.flow.AuthRequestEvent;
import com.valrefen.poilib.flow.ErrorPoiEvent;
import com.valrefen.poilib.flow.InformationalPoiEvent;
import com.valrefen.poilib.flow.RequestCompletePoiEvent;
import com.valrefen.upp.UppConstants;
import com.valrefen.upp.UppContext;
import com.valrefen.upp.UppMessage;
import com.valrefen.upp.forms.FormsRequestHelper;
import com.valrefen.upp.mss.MultiSensoryHelper;

import java.util.Collections;

public class HostAuthorizationState extends AbstractUppDeviceState {

    /**
     * The BIN map is used only to decide whether the multi-sensory time form is shown at the end.
     */
    private BinMap binMap;
    private Status status = Status.INACTIVE;
    private PaymentData paymentData;

    public HostAuthorizationState(UppContext context, BinMap binMap) {
        super(context);
        this.binMap = binMap;
    }

    @Override
    protected void handleDeviceMessage(UppMessage message) {
        context.getLogger().d("Got unexpected device message: " + message.getId().name());
        setEvent(new InformationalPoiEvent("Currently unable to handle device message: " + message.getId().name()));
    }

    @Override
    protected void handlePosMessage(PosRequestMessage message) throws PoiLibFailureException {
        switch (message.getType()) {
            case CONTINUE_PAYMENT:
                // A repeated CONTINUE_PAYMENT while waiting is logged and ignored, so the first
                // payment data is kept.
                if (status == Status.INACTIVE) {
                    paymentData = (PaymentData) message.getData();

                    final UppMessage waitingFormMessage = FormsRequestHelper.createEntryRequest(
                            "MSGTHICK.K3Z",
                            Collections.singletonList(new FormsRequestHelper.FormElement("PROMPTLINE1", FormsRequestHelper.FormIdType.TEXT, String.valueOf(UppConstants.AUTHORIZING_PROMPT_ID))));
                    context.writeMessage(waitingFormMessage);

                    setEvent(new AuthRequestEvent(paymentData));
                    // Marking the context records that host auth has begun, before any host
                    // response exists.
                    context.setHasInitiatedHostAuth(true);

                    context.updateProgress(PoiDeviceProgressMessage.SERVER_COMMUNICATION_STARTED);
                    status = Status.WAITING_FOR_AUTH_RESPONSE;
                } else {
                    context.getLogger().w("Got continue payment message while already processing payment!");
                }
                break;
            case AUTHORIZATION:
                // AUTHORIZATION is accepted in any status; the paymentData from an earlier
                // CONTINUE_PAYMENT is read when the result is built and when the state finishes.
                context.updateProgress(PoiDeviceProgressMessage.SERVER_COMMUNICATION_ENDED);
                context.setHostResponseData((HostResponseData) message.getData());
                AuthorizationStatus authorizationStatus = context.getHostResponseData().getStatus();

                // Declined and approved results both go through the same finish path; only the
                // emitted event differs.
                if (!authorizationStatus.isApproved()) {
                    setEvent(new ErrorPoiEvent(context.getHostResponseData(), context.getCurrentTransactionLanguage().language));
                    finishAndGoToOnlineState(authorizationStatus);
                } else {
                    setEvent(new RequestCompletePoiEvent(
                      RequestCompletePoiEvent.ResultType.PAYMENT_COMPLETE,
                      new FinalPaymentResult(paymentData, context.getHostResponseData(), context.getInteracData(), context.getCurrentTransactionLanguage().language)));

                    finishAndGoToOnlineState(authorizationStatus);
                }
                break;
            default:
                super.handlePosMessage(message);
                break;

        }
    }

    private void finishAndGoToOnlineState(AuthorizationStatus authorizationStatus) throws PoiLibFailureException {
        status = Status.INACTIVE;

        // When the helper reports that it showed the multi-sensory form, APPROVED progress is sent
        // and the online state is created with true; otherwise the end prompt is written and the
        // flag is false.
        if (MultiSensoryHelper.displayMultiSensoryTimeForm(context, binMap, paymentData.getCardData(), authorizationStatus)) {
            context.updateProgress(PoiDeviceProgressMessage.APPROVED);
            setNextState(new OnlineDeviceState(context, true));
        } else {
            final UppMessage message = FormsRequestHelper.showTransactionEndPrompt(context, authorizationStatus);
            context.writeMessage(message);
            //send request to device and go back to online mode
            setNextState(new OnlineDeviceState(context, false));
        }
    }

    protected enum Status {
        INACTIVE,
        WAITING_FOR_AUTH_RESPONSE,
    }
}
