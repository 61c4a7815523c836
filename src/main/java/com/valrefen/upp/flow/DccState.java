/*
 * Runs a currency-conversion choice for the card inside another state, then hands control back to
 * the state it was built with. A POS DCC_RATES_REQUEST is raised as an event. A PROMPT_DCC then
 * either ends as NOT_ELIGIBLE or, after an optional save-state round trip, sends the flag form. A
 * failed flag form switches to a chain of VARIABLE_WRITE messages that ends in the text form. A
 * completed form, after an optional restore-state round trip, maps the pressed button to a
 * DccSelectionStatus, which goToReturnState passes to the return state as a DCC_RATES_RESPONSE
 * request.
 */
package com.valrefen.upp.flow;

import com.valrefen.poilib.PoiLibFailureException;
import com.valrefen.poilib.PosRequestMessage;
import com.valrefen.poilib.PosRequestMessageType;
import com.valrefen.poilib.dcc.DccRatesData;
import com.valrefen.poilib.dcc.DccRatesPromptData;
import com.valrefen.poilib.dcc.DccSelectionData;
import com.valrefen.poilib.dcc.DccSelectionStatus;
import com.valrefen.poilib.flow.DccRatesLookupEvent;
import com.valrefen.poilib.util.ImmutableByteBuffer;
import com.valrefen.poilib.util.StringUtil;
import com.valrefen.upp.UppConstants;
import com.valrefen.upp.UppContext;
import com.valrefen.upp.UppMessage;
import com.valrefen.upp.forms.FormsRequestHelper;
import com.valrefen.upp.variable.KnownVariableId;
import com.valrefen.upp.variable.VariableRequestHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The state responsible for looking up DCC eligibility for the card, prompting the user if they'd like to use DCC
 * for this transaction, then returning to {@link #returnState} when done.
 *
 */
class DccState extends AbstractUppDeviceState {
	/**
	 * Fallbacks used when the prompt data leaves the merchant local currency alpha or numeric code
	 * null or empty.
	 */
	private static final String DEFAULT_LOCAL_CURRENCY_ALPHA = "USD";
	private static final String DEFAULT_LOCAL_CURRENCY_CODE = "840";

	/**
	 * Receives control and the DCC_RATES_RESPONSE when this state finishes; its type also decides
	 * whether EMV and card status messages are forwarded or treated as errors.
	 */
	private final AbstractUppDeviceState returnState;
	private DccRatesLookupEvent ratesLookupEvent;
	private DccRatesData ratesData;

	/**
	 * True while the flag form is shown, so a FORM_ENTRY that is not completed falls back to the
	 * text form once; it is cleared after that fallback, so a second failure ends with ERROR.
	 */
	private boolean attemptingFlagPrompt;

	/**
	 * Step counter for the VARIABLE_WRITE chain; it starts at 1 because
	 * startVariableChainForTextDccForm writes USER_VARIABLE_1 before any reply arrives.
	 */
	private int variableUpdated = 1;
	/**
	 * Kept across the restore-state round trip so the button can be checked when the
	 * SAVE_RESTORE_STATE reply arrives.
	 */
	private byte buttonPressed;

	/**
	 * Only marks a pending save or restore reply; it stays INACTIVE when no round trip is needed.
	 */
	private Status status = Status.INACTIVE;

	protected enum Status {
		INACTIVE,
		WAITING_FOR_SAVE_STATE_RESPONSE,
		WAITING_FOR_RESTORE_STATE_RESPONSE,
	}

	DccState(final UppContext context, AbstractUppDeviceState currentState) {
		super(context);
		this.returnState = currentState;
	}

	@Override
	protected void handleDeviceMessage(final UppMessage message) throws PoiLibFailureException {
		switch (message.getId()) {
			case SAVE_RESTORE_STATE:
				// An invalid response schedules the exit to the return state and skips the status
				// switch.
				if (!SaveRestoreHelper.validateSaveRestoreStateMessage(message)) {
					exitWithErrorAndLogStatus();
					break;
				}
				// The status says which round trip this reply ends: a save reply starts the flag
				// form, a restore reply checks the stored button, and any other status ends with
				// ERROR.
				switch(status) {
					case WAITING_FOR_SAVE_STATE_RESPONSE:
						startDccFormPrompting();
						break;
					case WAITING_FOR_RESTORE_STATE_RESPONSE:
						checkDccFormSelection(buttonPressed);
						break;
					default:
						exitWithErrorAndLogStatus();
				}
				break;
			case FORM_ENTRY:
				final ImmutableByteBuffer entryData = message.getData();
				// '0' means the form was completed
				final boolean completed = '0' == entryData.get(0);
				if (completed) {
					// The second byte is the button, e.g. 'N' later yields ACCEPTED.
					buttonPressed = entryData.get(1);
					// When a restore is needed, the button is checked only once the
					// SAVE_RESTORE_STATE reply comes back.
					if (SaveRestoreHelper.requiresSaveRestoreState(context, returnState)) {
						status = Status.WAITING_FOR_RESTORE_STATE_RESPONSE;
						SaveRestoreHelper.sendRestoreState(context);
						break;
					}
					checkDccFormSelection(buttonPressed);
				} else if (attemptingFlagPrompt) {
					/*
					The flag form failed, fall back to the text form
					 */
					startVariableChainForTextDccForm();
					attemptingFlagPrompt = false;
				} else {
					context.getLogger().w("Failed to get DCC form input! "
							+ message.getData().parseAsString(UppConstants.UPP_CHARSET));
					goToReturnState(DccSelectionStatus.ERROR);
				}
				break;
			case VARIABLE_WRITE:
				//Write the DCC values to the user variables one by one, then prompt the text form
				final UppMessage varMsg;
				// Example: after USER_VARIABLE_1, replies one to four write variables 2 to 5
				// (foreign alpha, rate, margin, foreign amount) and raise the counter to 5; the
				// fifth reply hits default and prompts the text form without writing anything.
				switch (variableUpdated) {
					case 1:
						varMsg = VariableRequestHelper.createVariableWriteMessage(KnownVariableId
								.USER_VARIABLE_2, ratesData.getForeignCurrencyAlpha());
						break;
					case 2:
						varMsg = VariableRequestHelper.createVariableWriteMessage(KnownVariableId
								.USER_VARIABLE_3, ratesData.getRate().toString());
						break;
					case 3:
						varMsg = VariableRequestHelper.createVariableWriteMessage(KnownVariableId
								.USER_VARIABLE_4, ratesData.getMargin());
						break;
					case 4:
						varMsg = VariableRequestHelper.createVariableWriteMessage(KnownVariableId
								.USER_VARIABLE_5, ratesData.getForeignAmount().toString());
						break;
					default:
						promptTextDccForm();
						return;
				}
				context.writeMessage(varMsg);
				variableUpdated++;
				break;
			case EMV_MESSAGE:
				// Only handled when returning to an EMV read state; otherwise this is an error.
			case CARD_STATUS:
				// CARD_STATUS falls through here too; either message is forwarded only to an EMV
				// read state, so that state handles it first when it resumes.
				if (!(returnState instanceof EmvReadState) && !(returnState instanceof PreTapEmvContactlessReadState)) {
					context.getLogger().w("Unexpected EMV or card removal message! Returning with error!");
					goToReturnState(DccSelectionStatus.ERROR);
					break;
				}
				context.getLogger().i("Received EMV message in middle of DCC request. Returning to EMV state.");
				passDeviceMessageToStartOfNextState(message);
				setNextState(returnState);
				break;
			default:
				context.getLogger().w("Ignoring unexpected device message: "
						+ message.getId()
						+ " : "
						+ message.getData().parseAsString(UppConstants.UPP_CHARSET));
				break;
		}
	}

	@Override
	protected void handlePosMessage(final PosRequestMessage message) throws PoiLibFailureException {
		switch (message.getType()) {
			case DCC_RATES_REQUEST:
				context.getLogger().i("Checking if DCC is available for this card!");
				// Kept because the flag form's LOCALRATE text uses its amount.
				ratesLookupEvent = (DccRatesLookupEvent) message.getData();
				setEvent(ratesLookupEvent);
				break;
			case PROMPT_DCC:
				ratesData = (DccRatesData) message.getData();
				// Null or unsupported rates end with NOT_ELIGIBLE without sending anything to the
				// device.
				if (ratesData != null && ratesData.isSupported()) {
					if (SaveRestoreHelper.requiresSaveRestoreState(context, returnState)) {
							status = Status.WAITING_FOR_SAVE_STATE_RESPONSE;
							SaveRestoreHelper.sendSaveState(context);
					}  else {
						startDccFormPrompting();
					}
				} else {
					context.getLogger().i("Unable to run DCC for this card. Returning to normal payment flow.");
					goToReturnState(DccSelectionStatus.NOT_ELIGIBLE);
				}
				break;
			default:
				super.handlePosMessage(message);
				break;
		}
	}

	private void promptDccFormWithFlags(DccRatesData dccData) throws PoiLibFailureException {
		final DccRatesPromptData prompt = dccData.getPromptData();

		final String localCurrencyAlpha;
		if (!StringUtil.isNullOrEmpty(prompt.getMerchantLocalCurrencyAlpha())) {
			localCurrencyAlpha = prompt.getMerchantLocalCurrencyAlpha();
		} else {
			localCurrencyAlpha = DEFAULT_LOCAL_CURRENCY_ALPHA;
		}
		final String localCurrencyCode;
		if (!StringUtil.isNullOrEmpty(prompt.getMerchantLocalCurrencyCode())) {
			localCurrencyCode = prompt.getMerchantLocalCurrencyCode();
		} else {
			localCurrencyCode = DEFAULT_LOCAL_CURRENCY_CODE;
		}
		// Null paragraphs become empty strings, so both paragraph elements always carry text.
		final String paragraph1 = (prompt.getParagraph1() != null) ? prompt.getParagraph1() : "";
		final String paragraph2 = (prompt.getParagraph2() != null) ? prompt.getParagraph2() : "";


		List<FormsRequestHelper.FormElement> form = new ArrayList<>();
		form.add(new FormsRequestHelper.FormElement("LOCAL", FormsRequestHelper.FormIdType.TEXT, localCurrencyAlpha));
		form.add(new FormsRequestHelper.FormElement("FOREIGN", FormsRequestHelper.FormIdType.TEXT, dccData.getForeignCurrencyAlpha()));

		//RBA devices get the flag elements as text
		boolean isRba = context.isRbaDevice();
		form.add(new FormsRequestHelper.FormElement("FLAGLOCAL", isRba ? FormsRequestHelper.FormIdType.TEXT : FormsRequestHelper.FormIdType.IMAGE,
				String.format("F%s.PNG", localCurrencyCode)));
		form.add(new FormsRequestHelper.FormElement("FLAGFOREIGN", isRba ? FormsRequestHelper.FormIdType.TEXT : FormsRequestHelper.FormIdType.IMAGE,
				String.format("F%s.PNG", dccData.getForeignCurrency())));

		form.add(new FormsRequestHelper.FormElement("LOCALRATE", FormsRequestHelper.FormIdType.TEXT,
				String.format("%s %s", ratesLookupEvent.getAmount().toString(), localCurrencyAlpha)));
		form.add(new FormsRequestHelper.FormElement("FOREIGNRATE1", FormsRequestHelper.FormIdType.TEXT,
				String.format("%s %s", dccData.getForeignAmount(), dccData.getForeignCurrencyAlpha())));
		// With the default local alpha this reads "1 USD=<rate> <foreign alpha>".
		form.add(new FormsRequestHelper.FormElement("FOREIGNRATE2", FormsRequestHelper.FormIdType.TEXT,
				String.format("1 %s=%s %s", localCurrencyAlpha, dccData.getRate(), dccData.getForeignCurrencyAlpha())));
		form.add(new FormsRequestHelper.FormElement("FOREIGNRATE3", FormsRequestHelper.FormIdType.TEXT,
				dccData.getMargin()));
		form.add(new FormsRequestHelper.FormElement("DCCPG1", FormsRequestHelper.FormIdType.TEXT, paragraph1));
		form.add(new FormsRequestHelper.FormElement("DCCPG2", FormsRequestHelper.FormIdType.TEXT, paragraph2));


		// The FORM_ENTRY reply to this form arrives with attemptingFlagPrompt still true, so a
		// failure there takes the text fallback.
		final UppMessage dccFormEntryMessage = FormsRequestHelper.createEntryRequest("DCC_R2.K3Z", form);
		context.writeMessage(dccFormEntryMessage);
	}

	/**
	 * The status name is logged so the failing step can be seen; the exit itself is the same ERROR
	 * return.
	 */
	private void exitWithErrorAndLogStatus() {
		context.getLogger().w("Failed at status: " + status.name());
		goToReturnState(DccSelectionStatus.ERROR);
	}

	private void startDccFormPrompting() throws PoiLibFailureException {
		context.getLogger().i("Prompting DCC for the consumer.");
		attemptingFlagPrompt = true;
		promptDccFormWithFlags(ratesData);
	}

	/**
	 * Only the first variable is written here; each device VARIABLE_WRITE reply continues the
	 * chain in handleDeviceMessage.
	 */
	private void startVariableChainForTextDccForm() throws PoiLibFailureException {
		String localCurrencyAlpha;
		if (!StringUtil.isNullOrEmpty(ratesData.getPromptData().getMerchantLocalCurrencyAlpha())) {
			 localCurrencyAlpha = ratesData.getPromptData().getMerchantLocalCurrencyAlpha();
		} else {
			localCurrencyAlpha = DEFAULT_LOCAL_CURRENCY_ALPHA;
		}

		UppMessage writeVars = VariableRequestHelper.createVariableWriteMessage(KnownVariableId.USER_VARIABLE_1, localCurrencyAlpha);
		context.writeMessage(writeVars);
	}

	private void promptTextDccForm() throws PoiLibFailureException {
		UppMessage textDccForm = FormsRequestHelper.createEntryRequest("DCC_R1.K3Z");
		context.writeMessage(textDccForm);
	}


	/**
	 * Sets the next state and queues the response for it; ratesData may be null here when
	 * PROMPT_DCC carried no data.
	 */
	private void goToReturnState(final DccSelectionStatus status) {
		final DccSelectionData responseData = new DccSelectionData(status, ratesData);
		setNextState(returnState);
		passPosRequestMessageToNextState(new PosRequestMessage(
				PosRequestMessageType.DCC_RATES_RESPONSE, responseData));
	}

	/**
	 * Each branch leaves through goToReturnState, so any byte, known or not, sends exactly one
	 * DCC_RATES_RESPONSE to the return state.
	 */
	private void checkDccFormSelection(final byte buttonPressed) {
		switch (buttonPressed) {
			case 'F':
			case 'N':
				context.getLogger().i("DCC was selected by the user.");
				goToReturnState(DccSelectionStatus.ACCEPTED);
				break;
			case 'L':
			case 'C':
				context.getLogger().i("DCC was declined by user.");
				goToReturnState(DccSelectionStatus.DECLINED);
				break;
			case (byte) 0x1B: //esc
				context.getLogger().i("User cancelled DCC form.");
				goToReturnState(DccSelectionStatus.CANCELLED);
				break;
			default:
				context.getLogger().w("Unknown button status for DCC form response!");
				goToReturnState(DccSelectionStatus.ERROR);
				break;
		}
	}
}
