/*
 * Reads a device form response as a debit or credit choice and reports the outcome through
 * AccountSelectionCallback. The message id is checked first, and a wrong id throws. Otherwise the
 * form is parsed with standard buttons, and exactly one callback method runs per call.
 */
package com.valrefen.upp;

import com.valrefen.poilib.FormButtonType;
import com.valrefen.poilib.FormsResponseMessage;
import com.valrefen.poilib.PoiCardType;
import com.valrefen.poilib.PoiLibFailureException;
import com.valrefen.upp.forms.UppFormsResponseHelper;

public final class AccountSelectionHelper {
    private AccountSelectionHelper() {
    }

    public interface AccountSelectionCallback {
        void onSelection(PoiCardType cardType) throws PoiLibFailureException;
        void onError(String message, int errorCode) throws PoiLibFailureException;
        void onCancelled() throws PoiLibFailureException;
    }

    public static void handleAccountSelectionResponse(UppMessage message, AccountSelectionCallback callback) throws PoiLibFailureException {
        if (!message.getId().equals(UppMessageId.FORM_ENTRY)) {
            throw new PoiLibFailureException(String.format("Expected message id: %s. Actual id: %s.", UppMessageId.FORM_ENTRY, message.getId().name()));
        }

        FormsResponseMessage responseMessage = UppFormsResponseHelper.parseResponse(message, FormButtonType.STANDARD);

        if (responseMessage.getSelectedButtons().length == 0) {
            // A response with no selected button is reported as an error with code 3130, not as a
            // cancellation.
            callback.onError("Failed to read credit/debit selection request!", 3130);
            return;
        }
        // '4' selects debit, '6' selects credit, anything else cancels
        switch (responseMessage.getSelectedButtons()[0]) {
            case '4':
                callback.onSelection(PoiCardType.DEBIT);
                break;
            case '6':
                callback.onSelection(PoiCardType.CREDIT);
                break;
            default:
                callback.onCancelled();
                break;
        }
    }
}
