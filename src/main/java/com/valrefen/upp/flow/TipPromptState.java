/*
 * Runs a tip prompt on the device and reports the chosen tip back as a completion event. A
 * PROMPT_TIP request from the POS stores the request, shows a tip form and waits; the device
 * answers with either a form entry (a pressed button) or a numeric input (a typed amount). Buttons
 * '1' to '3' turn a preset percentage of the base amount into a tip, 'D' opens a numeric entry
 * prompt, and any other or failed reply gives a zero tip. Every ending goes through
 * finishAndSendData, which raises TIP_COMPLETE with a two-decimal amount and moves to
 * OnlineDeviceState. A button reply relies on tipRequest, so PROMPT_TIP must arrive first.
 */
package com.valrefen.upp.flow;

import com.valrefen.poilib.FormButtonType;
import com.valrefen.poilib.FormsResponseMessage;
import com.valrefen.poilib.PoiDeviceProgressMessage;
import com.valrefen.poilib.PoiLibFailureException;
import com.valrefen.poilib.PosRequestMessage;
import com.valrefen.poilib.PosRequestMessageType;
import com.valrefen.poilib.flow.PoiEvent;
import com.valrefen.poilib.flow.RequestCompletePoiEvent;
import com.valrefen.poilib.tip.PromptForTipRequest;
import com.valrefen.poilib.util.ByteScanner;
import com.valrefen.poilib.util.ImmutableByteBuffer;
import com.valrefen.upp.UppContext;
import com.valrefen.upp.UppMessage;
import com.valrefen.upp.UppMessageConstants;
import com.valrefen.upp.UppMessageId;
import com.valrefen.upp.forms.FormsRequestHelper;
import com.valrefen.upp.forms.UppFormsResponseHelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;

public class TipPromptState extends AbstractUppDeviceState {
    /**
     * Moves INACTIVE to WAITING_TIP_SELECTION, optionally to WAITING_CUSTOM_ENTRY, then back to
     * INACTIVE; package-private so code in this package can read it.
     */
    Status status = TipPromptState.Status.INACTIVE;

    /**
     * Null until a PROMPT_TIP arrives; the preset buttons read its percentages and base amount.
     */
    private PromptForTipRequest tipRequest;

    TipPromptState(UppContext context) {
        super(context);
    }

    @Override
    protected void handlePosMessage(PosRequestMessage posMessage) throws PoiLibFailureException {
        // Any other POS request type is left to the base class.
        if (posMessage.getType() == PosRequestMessageType.PROMPT_TIP) {
            tipRequest = (PromptForTipRequest) posMessage.getData();
            status = TipPromptState.Status.WAITING_TIP_SELECTION;
            context.updateProgress(PoiDeviceProgressMessage.WAITING_FOR_TIP);
            context.writeMessage(FormsRequestHelper.showTipPrompt(tipRequest, context.isLineItemTransaction()));
        } else {
            super.handlePosMessage(posMessage);
        }
    }

    @Override
    protected void handleDeviceMessage(UppMessage message) throws PoiLibFailureException {
        // Dispatch goes by message id, not by status.
        if (message.getId() == UppMessageId.FORM_ENTRY) {
            handleTipButtonSelection(message);
        } else if (message.getId() == UppMessageId.NUM_INPUT) {
            sendTipCustomAmount(message.getData());
        } else {
            throw new PoiLibFailureException("Unexpected response!");
        }
    }

    private void handleTipButtonSelection(UppMessage message) throws PoiLibFailureException {
        FormsResponseMessage response = UppFormsResponseHelper.parseResponse(message, FormButtonType.STANDARD);
        // Only a successful response with exactly one non-null button is acted on; anything else
        // completes with a zero tip.
        if (response.isSuccess() && response.getSelectedButtons().length == 1 && response.getSelectedButtons()[0] != null) {
            switch (response.getSelectedButtons()[0]) {
                case '1':
                    sendTipPresetAmount(tipRequest.getTip1());
                    break;
                case '2':
                    sendTipPresetAmount(tipRequest.getTip2());
                    break;
                case '3':
                    sendTipPresetAmount(tipRequest.getTip3());
                    break;
                // No event is raised yet; the flow finishes when the NUM_INPUT reply comes back.
                case 'D':
                    status = TipPromptState.Status.WAITING_CUSTOM_ENTRY;
                    context.updateProgress(PoiDeviceProgressMessage.ENTER_TIP_AMOUNT);
                    context.writeMessage(UppMessageId.NUM_INPUT, UppMessageConstants.CUSTOM_TIP_PAYLOAD);
                    break;
                default:
                    finishAndSendData(new BigDecimal("0.00"));
            }
        } else {
            finishAndSendData(new BigDecimal("0.00"));
        }
    }

    private void sendTipCustomAmount(ImmutableByteBuffer payload) {
        ByteScanner scanner = new ByteScanner(payload, StandardCharsets.US_ASCII);
        BigDecimal tipAmount = BigDecimal.ZERO;
        // The payload must start with '0' and carry more bytes, otherwise the tip stays zero.
        if (scanner.readByte() == '0' && !scanner.hasReadAll()) {
            try {
                float enteredAmount = Float.parseFloat(scanner.readRestAsString());
                // The entry is in hundredths, so "1250" gives 12.5, later scaled to 12.50.
                tipAmount = new BigDecimal(enteredAmount / 100f);
            } catch (NumberFormatException e) {
                //Do nothing, this is allowed to happen if the user enters gibberish in the tip amount prompt
            }
        }
        finishAndSendData(tipAmount);
    }

    private void sendTipPresetAmount(int tipPercent) {
        // Turns a whole percent into a fraction, e.g. 15 becomes 0.15; with a base of 40.00 the
        // product is 6.0000, scaled later to 6.00.
        BigDecimal percentAsAmount = BigDecimal.valueOf(tipPercent).movePointLeft(2);
        BigDecimal tipAmount = percentAsAmount.multiply(new BigDecimal(tipRequest.getBaseAmount().toString()));
        finishAndSendData(tipAmount);
    }

    private void finishAndSendData(BigDecimal amount) {
        status = TipPromptState.Status.INACTIVE;
        // Every amount is rounded to two places, e.g. 0.125 becomes 0.13.
        setEvent(new RequestCompletePoiEvent(RequestCompletePoiEvent.ResultType.TIP_COMPLETE, amount.setScale(2, RoundingMode.HALF_UP)));
        setNextState(new OnlineDeviceState(context));
    }

    /**
     * Returns the event last set by finishAndSendData.
     */
    PoiEvent getEventForTesting() {
        return getEvent();
    }

    enum Status {
        INACTIVE, WAITING_TIP_SELECTION, WAITING_CUSTOM_ENTRY
    }
}
