/*
 * Shows the ELANG.K3Z language form, then applies the chosen language to the transaction and to
 * the device's CURRENT_LANGUAGE variable before handing back to backToState. The first POS message
 * that arrives while INACTIVE is stored and opens the form. The FORM_ENTRY reply either ends the
 * state or leads to a variable write, and the VARIABLE_WRITE reply then ends it. A failed form,
 * Escape or a failed variable write all still return to backToState, always forwarding the stored
 * message.
 */
package com.valrefen.upp.flow;

import com.valrefen.poilib.FormButtonType;
import com.valrefen.poilib.FormsResponseMessage;
import com.valrefen.poilib.PoiLibFailureException;
import com.valrefen.poilib.PosRequestMessage;
import com.valrefen.upp.UppContext;
import com.valrefen.upp.UppMessage;
import com.valrefen.upp.UppSupportedLanguage;
import com.valrefen.upp.forms.FormsRequestHelper;
import com.valrefen.upp.forms.UppFormsResponseHelper;
import com.valrefen.upp.variable.KnownVariableId;
import com.valrefen.upp.variable.VariableMessageStatus;
import com.valrefen.upp.variable.VariableRequestHelper;
import com.valrefen.upp.variable.VariableResponseMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * This {@link UppState} shows a form that allows a user to select a language, then updates the variable to the selected language and sets
 * it as the current transaction language
 */

public class LanguageSelectionState extends AbstractUppDeviceState
{
    /**
     * Caps the buttons shown, whatever number of languages the context reports.
     */
    private static final int MAX_SUPPORTED_LANGUAGES = 3;

    enum Status
    {
        INACTIVE,
        WAITING_FOR_LANGUAGE_SELECTION, // Waiting for user to make a selection
        WAITING_TO_SET_LANGUAGE
    }

    private final AbstractUppDeviceState backToState;
    /**
     * Only INACTIVE opens the form; in any other step, POS messages go to the superclass.
     */
    private Status status;
    /**
     * POS message that brought control here, forwarded unchanged to backToState on every exit.
     */
    private PosRequestMessage storedMessage;

    /**
     * Created new LanguageSelectionState with reference to the previous state in flow
     * @param context UppContext for this transaction
     * @param backToState Return State
     */

    LanguageSelectionState(UppContext context, AbstractUppDeviceState backToState)
    {
        super(context);
        this.backToState = backToState;
        this.status = Status.INACTIVE;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void handlePosMessage(PosRequestMessage posRequestMessage) throws PoiLibFailureException
    {
        switch (status)
        {
            case INACTIVE: //Triggered by calling from State
                storedMessage = posRequestMessage;
                List<FormsRequestHelper.FormElement> buttons = new ArrayList<>();
                // Example: with two languages an RBA device shows btn4 and btn5, while any other
                // device shows btn1 and btn2.
                int btnOffset = context.isRbaDevice() ? 4 : 1; // RBA devices use different button ids
                int numberOfSupportedLanguages = Math.min(context.getNumberOfSupportedLanguages(), MAX_SUPPORTED_LANGUAGES);
                for (int i = 0; i < numberOfSupportedLanguages; i++)
                {
                    buttons.add(FormsRequestHelper.showButton("btn" + (i + btnOffset)));
                }
                UppMessage formEntryRequest = FormsRequestHelper.createEntryRequest("ELANG.K3Z", buttons);
                context.writeMessage(formEntryRequest);
                status = Status.WAITING_FOR_LANGUAGE_SELECTION;
                break;
            default:
                super.handlePosMessage(posRequestMessage);
                break;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void handleDeviceMessage(UppMessage deviceMessage) throws PoiLibFailureException
    {
        switch (deviceMessage.getId())
        {
            case FORM_ENTRY:
                FormsResponseMessage formsResponse = UppFormsResponseHelper.parseResponse(deviceMessage, FormButtonType.STANDARD);
                if (!formsResponse.isSuccess())
                {
                    context.getLogger().w("Failed to get language selection!");
                    goToNextState();
                }
                else
                {
                    // Only the first selected button is used.
                    char buttonSelected = formsResponse.getSelectedButtons()[0];
                    if (buttonSelected == '\u001b') // Escape
                    {
                        goToNextState();
                    }
                    else
                    {
                        //map 5 and 6 to 3 and 2 for RBA OS, anything else to 1
                        if (context.isRbaDevice())
                        {
                            switch (buttonSelected)
                            {
                                case '5':
                                    buttonSelected = '3';
                                    break;
                                case '6':
                                    buttonSelected = '2';
                                    break;
                                default:
                                    buttonSelected = '1';
                                    break;
                            }
                        }
                        // The digit serves both as the language index and as the value written to
                        // CURRENT_LANGUAGE; for example, RBA button '6' becomes '2', giving index
                        // 2 and the string "2".
                        UppSupportedLanguage selectedLanguage = UppSupportedLanguage.getLanguageByIndex(Character
                                .getNumericValue(buttonSelected));
                        // The transaction language is set before the device write, so it stays
                        // changed even if VARIABLE_WRITE reports failure.
                        context.setCurrentTransactionLanguage(selectedLanguage);
                        UppMessage msg = VariableRequestHelper.createVariableWriteMessage(KnownVariableId.CURRENT_LANGUAGE,
                                String.valueOf(buttonSelected));
                        context.writeMessage(msg);
                        status = Status.WAITING_TO_SET_LANGUAGE;
                    }
                }
                break;
            case VARIABLE_WRITE:
                VariableResponseMessage responseMessage = new VariableResponseMessage(deviceMessage);
                // A failed write is only logged; control returns to backToState either way.
                if (!responseMessage.getStatus().equals(VariableMessageStatus.SUCCESS))
                {
                    context.getLogger().e("Failed to change language in LanguageSelectionState!");
                }
                goToNextState();
                break;
            default:
                // Unexpected messages leave status and storedMessage as they are, so the state
                // keeps waiting for its reply.
                context.getLogger().w(
                        "Received unexpected device message: " + deviceMessage.getId() + ". While in LanguageSelectionState: "
                                + status.name());
                break;
        }
    }

    /**
     * Pass the saved message to the {@link UppState} this state navigated from and then set that {@link UppState} to be the next state
     */
    private void goToNextState()
    {
        passPosRequestMessageToNextState(storedMessage);
        setNextState(backToState);
    }
}
