/*
 * Sends POS line item requests to the device and keeps its scrolling line display in step with the
 * list held by LineItemHelper. LINE_ITEM messages are queued and drained by
 * handleLineItemRequests, which edits form labels and writes SCROLLING_LINE_DISPLAY variables. The
 * drain runs at once, or after the device acknowledges a saved state when SaveRestoreHelper says
 * returnState needs one. Once the queue is empty the state may open LNDISP.K3Z, restores the saved
 * state if needed, and passes LINE_ITEM_UPDATED to returnState. status records which device reply
 * is awaited, and requests arriving meanwhile wait in requestQueue for the next drain.
 */
package com.valrefen.upp.flow;

import com.valrefen.poilib.LineDisplayRequest;
import com.valrefen.poilib.PoiDeviceProgressMessage;
import com.valrefen.poilib.PoiLibFailureException;
import com.valrefen.poilib.PosRequestMessage;
import com.valrefen.poilib.PosRequestMessageType;
import com.valrefen.upp.LineItemHelper;
import com.valrefen.upp.UppContext;
import com.valrefen.upp.UppMessage;
import com.valrefen.upp.UppMessageConstants;
import com.valrefen.upp.UppMessageId;
import com.valrefen.upp.forms.FormsRequestHelper;
import com.valrefen.upp.variable.KnownVariableId;
import com.valrefen.upp.variable.VariableRequestHelper;

import java.util.LinkedList;
import java.util.Queue;

public class LineDisplayState extends AbstractUppDeviceState
{
    /**
     * Which device reply the state is waiting for; any value but INACTIVE makes new requests queue
     * instead of being sent.
     */
    enum Status
    {
        INACTIVE,
        HANDLING_LINE_ITEM_REQUESTS, // Processing queued line item requests
        WAITING_FOR_SAVE_STATE_RESPONSE,
        WAITING_FOR_RESTORE_STATE_RESPONSE
    }

    Status status;
    /**
     * Index of the next stored line item updateLineItems will send; reset to 0 whenever the device
     * list is cleared.
     */
    private int lineItemIndex = 0;
    private final AbstractUppDeviceState returnState;
    /**
     * Requests not yet sent, in arrival order.
     */
    Queue<LineDisplayRequest> requestQueue = new LinkedList<>();
    private final boolean openLineDisplayForm;
    private final LineItemHelper lineItemHelper;

    /**
     * Line Display state to process and send Line Item requests from the POS
     * @param context UppContext
     * @param returnState State to pass control back to
     */
    LineDisplayState(UppContext context, AbstractUppDeviceState returnState)
    {
        this(context, returnState, false); // default
    }

    /**
     * Line Display state to process and send Line Item requests from the POS
     * @param context UppContext
     * @param returnState State to pass control back to
     * @param openLineDisplayForm if LNDISP.K3Z needs to be opened upon exiting this State
     */
    LineDisplayState(UppContext context, AbstractUppDeviceState returnState, boolean openLineDisplayForm)
    {
        super(context);
        this.returnState = returnState;
        this.openLineDisplayForm = openLineDisplayForm;
        this.lineItemHelper = context.getLineItemHelper();
        status = Status.INACTIVE;
    }

    @Override
    protected void init() throws PoiLibFailureException
    {
        // When returnState needs its device state kept, saving comes first, and the queue is
        // drained only once the save is acknowledged.
        if (SaveRestoreHelper.requiresSaveRestoreState(context, returnState))
        {
            status = Status.WAITING_FOR_SAVE_STATE_RESPONSE;
            SaveRestoreHelper.sendSaveState(context);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void handlePosMessage(PosRequestMessage posRequestMessage) throws PoiLibFailureException
    {
        // Line items are refused once host authorization has started, which KeyExchangeState marks
        // after the request MAC; the state then finishes without changes.
        if (context.supportsLineItems() && !context.hasInitiatedHostAuth())
        {
            // Messages of any other type pass through this branch without effect.
            if (posRequestMessage.getType() == PosRequestMessageType.LINE_ITEM)
            {
                context.updateProgress(PoiDeviceProgressMessage.POS_DISPLAY);
                // Labels are reset only for the first line item of a transaction.
                if (!context.isLineItemTransaction())
                {
                    context.setLineItemTransaction(true);
                    UppMessage clearLabelsMessage = FormsRequestHelper.resetAllLabels(false);
                    context.writeMessage(clearLabelsMessage);
                }
                LineDisplayRequest request = (LineDisplayRequest) posRequestMessage.getData();
                requestQueue.add(request);
                // Only INACTIVE drains now; during a save, restore or drain the request waits and
                // is picked up by the next drain or by returnToPrevState.
                if (status == Status.INACTIVE)
                {
                    handleLineItemRequests();
                }
                else
                {
                    context.getLogger().i(
                            String.format("Line item added in the middle of operation %s. Added to queue.", status.name()));
                }
            }
        }
        else
        {
            context.getLogger().i("LineItems are not supported on this device, or at this time in the transaction.");
            lineItemsComplete();
        }
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("PMD.MissingBreakInSwitch")
    @Override
    protected void handleDeviceMessage(UppMessage deviceMessage) throws PoiLibFailureException
    {
        switch (deviceMessage.getId())
        {
            case SAVE_RESTORE_STATE:
                switch (status)
                {
                    case WAITING_FOR_SAVE_STATE_RESPONSE:
                        // The save acknowledgement releases the queued requests.
                        handleLineItemRequests();
                        return;
                    case WAITING_FOR_RESTORE_STATE_RESPONSE:
                        returnToPrevState();
                        return;
                    default:
                        break;
                }
                // A save/restore response at any other time is handled like a form entry response
            case FORM_ENTRY:
                // A first byte of 57 is logged as a failure to show LNDISP.K3Z, but completion
                // proceeds the same way.
                if (deviceMessage.getFirstByte() == 57)
                {
                    context.getLogger().e("Failed to display LNDISP.K3Z");
                }
                // While a restore is pending, completion is already under way, and calling
                // lineItemsComplete again would send a second restore.
                if (status != Status.WAITING_FOR_RESTORE_STATE_RESPONSE)
                {
                    lineItemsComplete();
                }
                break;
            default:
                context.getLogger().i("Received unexpected device message: " + deviceMessage.getId().name());
                break;
        }
    }

    private void handleLineItemRequests() throws PoiLibFailureException
    {
        // Set before draining so requests added meanwhile are queued rather than starting a second
        // drain.
        status = Status.HANDLING_LINE_ITEM_REQUESTS;
        LineDisplayRequest request = requestQueue.poll();
        while (request != null)
        {
            // Every request first updates the form labels, whatever its type.
            context.writeMessage(FormsRequestHelper.createFormEditRequest(request.getLabels()));
            switch (request.getType())
            {
                case ADD:
                    addSingleLineItem(request.getDisplayText());
                    break;
                case EDIT:
                    editLineItem(request.getIndex(), request.getDisplayText());
                    break;
                case REMOVE:
                    removeLineItem(request.getIndex());
                    break;
                case LIST:
                    addListLineItems(request);
                    break;
            }
            request = requestQueue.poll();
        }
        lineItemsComplete();
    }

    private void addListLineItems(LineDisplayRequest request) throws PoiLibFailureException
    {
        // Clearing empties both the stored and the device lists, so the whole new list is sent
        // from index 0.
        if (request.isClearExisting())
        {
            lineItemHelper.clearLineItems(false);
            clearLineItems();
            lineItemIndex = 0;
        }
        else
        {
            // Example: with 3 stored items and no clear, lineItemIndex becomes 3, two new items
            // raise the size to 5, and only items 3 and 4 are sent.
            lineItemIndex = lineItemHelper.lineItemSize();
        }
        lineItemHelper.addAllLineItems(request.getLineDisplayItems());
        updateLineItems();
    }

    private void removeLineItem(int index) throws PoiLibFailureException
    {
        lineItemHelper.removeLineItem(index);
        // The device list is cleared and lineItemIndex is reset, so updateLineItems resends
        // every stored item.
        clearLineItems();
        lineItemIndex = 0;
        updateLineItems();
    }

    private void editLineItem(int index, String displayText) throws PoiLibFailureException
    {
        // Same full resend as removeLineItem, applied after the stored text changes.
        lineItemHelper.editLineItem(index, displayText);
        clearLineItems();
        lineItemIndex = 0;
        updateLineItems();
    }

    private void addSingleLineItem(String displayText) throws PoiLibFailureException
    {
        // Only the new text is sent; the rest of the device list is left as it is.
        lineItemHelper.addLineItem(displayText);
        UppMessage message = VariableRequestHelper.createVariableWriteMessage(KnownVariableId.SCROLLING_LINE_DISPLAY, displayText, false);
        context.writeMessage(message);
    }

    private void clearLineItems() throws PoiLibFailureException
    {
        // Clears only the device's list; callers keep the stored list in LineItemHelper in step
        // themselves.
        UppMessage clearMessage = new UppMessage(UppMessageId.SOFT_RESET, UppMessageConstants.SOFT_RESET_CLEAR_LINE_ITEM_PAYLOAD);
        context.writeMessage(clearMessage);
    }

    private void updateLineItems() throws PoiLibFailureException
    {
        // Sends each stored item from lineItemIndex to the end, advancing the index so a later
        // call resumes after the last item sent.
        while (lineItemIndex < lineItemHelper.lineItemSize())
        {
            UppMessage message = VariableRequestHelper.createVariableWriteMessage(KnownVariableId.SCROLLING_LINE_DISPLAY,
                    context.getLineItemHelper().getLineItems().get(lineItemIndex), false);
            context.writeMessage(message);
            lineItemIndex++;
        }
    }

    private void lineItemsComplete() throws PoiLibFailureException
    {
        if (openLineDisplayForm)
        {
            // The form request is written before any restore request, so it reaches the device
            // first.
            context.writeMessage(FormsRequestHelper.createEntryRequest("LNDISP.K3Z"));
        }
        // When a save was required, the return waits for the restore acknowledgement.
        if (SaveRestoreHelper.requiresSaveRestoreState(context, returnState))
        {
            status = Status.WAITING_FOR_RESTORE_STATE_RESPONSE;
            SaveRestoreHelper.sendRestoreState(context);
        }
        else
        {
            returnToPrevState();
        }
    }

    private void returnToPrevState() throws PoiLibFailureException
    {
        // Requests that arrived while waiting start a new save round instead of returning, and are
        // drained when that save is acknowledged.
        if (requestQueue.isEmpty())
        {
            status = Status.INACTIVE;
            setNextState(returnState);
            // returnState is told through LINE_ITEM_UPDATED that the line items changed.
            PosRequestMessage posRequestMessage = new PosRequestMessage(PosRequestMessageType.LINE_ITEM_UPDATED);
            passPosRequestMessageToNextState(posRequestMessage);
        }
        else
        {
            status = Status.WAITING_FOR_SAVE_STATE_RESPONSE;
            SaveRestoreHelper.sendSaveState(context);
        }
    }
}
