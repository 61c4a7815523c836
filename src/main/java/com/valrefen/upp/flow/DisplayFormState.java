package com.valrefen.upp.flow;

import com.valrefen.poilib.DisplayRequest;
import com.valrefen.poilib.FormButtonType;
import com.valrefen.poilib.FormsResponseMessage;
import com.valrefen.poilib.PoiLibFailureException;
import com.valrefen.poilib.PosRequestMessage;
import com.valrefen.poilib.SigCapRequest;
import com.valrefen.poilib.flow.DisplayPoiEvent;
import com.valrefen.poilib.util.ByteScanner;
import com.valrefen.upp.UppConstants;
import com.valrefen.upp.UppContext;
import com.valrefen.upp.UppMessage;
import com.valrefen.upp.UppMessageConstants;
import com.valrefen.upp.UppMessageId;
import com.valrefen.upp.forms.FormsRequestHelper;
import com.valrefen.upp.forms.UppFormsResponseHelper;

public class DisplayFormState extends AbstractUppDeviceState {

	/**
	 * The button type used to parse form responses.
	 * This defaults to standard until a display request sets it.
	 */
	private FormButtonType type = FormButtonType.STANDARD;

	/**
	 * Constructor for an UPP display form state.
	 *
	 * @param context The context this state runs in
	 */
	DisplayFormState(final UppContext context) {
		super(context);
	}

	@Override
	protected void handleDeviceMessage(UppMessage message) throws PoiLibFailureException {
		switch (message.getId()) {
			case GET_FILE_CONTENTS:
				setEvent(new DisplayPoiEvent<>(UppFormsResponseHelper.parseResponse(message, type)));
				break;
			case FORM_ENTRY:
				handleDefaultFormResponse(message);
				break;
			case SIGNATURE:
				handleSignatureResponse(message);
				break;
			default:
				break;
		}
	}

	@Override
	protected void handlePosMessage(final PosRequestMessage message)
			throws PoiLibFailureException {
		switch (message.getType()) {
			case SEND_MESSAGE:
				UppMessage uppMessage = (UppMessage) message.getData();
				context.writeMessage(uppMessage);
				break;
			case SHOW_DISPLAY:
				handleShowDisplayRequest(message);
				break;
			case SIG_CAP:
				handleShowSigCap(message);
				break;
			default:
				super.handlePosMessage(message);
		}
	}

	private void handleShowDisplayRequest(final PosRequestMessage message)
			throws PoiLibFailureException {
		final DisplayRequest request = (DisplayRequest) message.getData();

		/*
		We track the FormButtonType so we know which kind of button response to parse when we get the FORM_ENTRY response back from the pinpad.
		 */
		type = (FormButtonType) request.getMetadata();

		//Special case: for the AD1 form, reset the line items and return to the online state immediately.
		if ("AD1.K3Z".equals(request.getFilename())) {
			// The AD1 form is never sent to the device; this request only resets the line items
			// and moves to the online state.
			context.resetLineItemsTransaction();
			setNextState(new OnlineDeviceState(context, true));
			return;
		}

		final UppMessage message1 = FormsRequestHelper.createEntryRequest(request.getFilename(), request.getEdits());

		if (request.isDebug()) {
			// In debug mode the form file is requested before the entry request, so its
			// GET_FILE_CONTENTS reply is reported as a separate display event.
			UppMessage getFileRequest = FormsRequestHelper.createViewFormFileRequest(request.getFilename());
			context.writeMessage(getFileRequest);
		}

		context.writeMessage(message1);
		/*
		This allows us to send messages to the device that do not require responses.
		If a response is required we wait for a response (and later return to the online state)
		Otherwise, we return to the online state after sending the message to the device.
		 */
		if (request.requiresResponse()) {
			// When a response is expected, the heartbeat timer is started and this state waits for
			// FORM_ENTRY to finish.
			context.startHeartbeatTimer();
		} else {
			setNextState(new OnlineDeviceState(context, false));
		}
	}

	private void handleShowSigCap(final PosRequestMessage message)
			throws PoiLibFailureException {
		final SigCapRequest request = (SigCapRequest) message.getData();
		context.writeMessage(FormsRequestHelper.createSignatureRequest(request.getFilename(),
				request.getPromptIndex()));

	}

	private void handleSignatureResponse(final UppMessage message)
			throws PoiLibFailureException {
		final ByteScanner scanner = new ByteScanner(message.getData(), UppConstants.UPP_CHARSET);
		final byte status = scanner.readByte();

		// '0' means the signature was captured
		if (status == '0') {
			// A captured signature moves to SigCapReadState with a one-digit integer read right
			// after the status byte.
			setNextState(new SigCapReadState(context, scanner.readInt(1)));
		} else {
			// A failed capture reports no event and just leaves the state.
			returnToOffline();
		}
	}

	private void handleDefaultFormResponse(final UppMessage response)
			throws PoiLibFailureException {
		final FormsResponseMessage messageData = UppFormsResponseHelper.parseResponse(response, type);
		setEvent(new DisplayPoiEvent<>(messageData));
		returnToOffline();
	}

	private void returnToOffline() throws PoiLibFailureException {
		setNextState(new OnlineDeviceState(context));
		// The OFFLINE message is sent after the next state is set, so the device reply is handled
		// by the online state.
		context.writeMessage(UppMessageId.OFFLINE, UppMessageConstants.OFFLINE_CONNECT_PAYLOAD);
	}
}
