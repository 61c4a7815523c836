package com.valrefen.upp.forms;

import com.valrefen.poilib.AuthorizationStatus;
import com.valrefen.poilib.PaymentOptions;
import com.valrefen.poilib.PoiDeviceProgressMessage;
import com.valrefen.poilib.PoiLabel;
import com.valrefen.poilib.PoiLabelCollection;
import com.valrefen.poilib.tip.PromptForTipRequest;
import com.valrefen.upp.UppConstants;
import com.valrefen.upp.UppContext;
import com.valrefen.upp.UppMessage;
import com.valrefen.upp.UppMessageId;
import com.valrefen.upp.UppPayloadBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public final class FormsRequestHelper {

    private FormsRequestHelper() {

    }

    public static UppMessage createViewFormFileRequest(String fileName) {
        return new UppMessage(UppMessageId.GET_FILE_CONTENTS,
                new UppPayloadBuilder().add(1).add(0).add("/HOST/" + fileName).build());
    }

    public static UppMessage createEntryRequest(String fileName) {
        return createEntryRequest(fileName, null, null);
    }

    /***
     * Show the form for customer entry.
     * @param file - The form k3z file
     * @param labels - The label names and text mapping
     * @return
     */
    public static UppMessage createEntryRequest(String file, PoiLabelCollection labels) {
        List<FormElement> formElements = new ArrayList<>();

        if (labels != null) {
            for (PoiLabel label : labels.getAll()) {
                formElements.add(new FormElement(label.getName(), FormIdType.TEXT, label.getValue()));
            }
        }

        return createEntryRequest(file, formElements);
    }

    /***
     * Show the form for customer entry.
     * @param file - The form k3z file
     * @param formElements - The list of form elements to set
     * @return
     */
    public static UppMessage createEntryRequest(String file, List<FormElement> formElements) {
        return createEntryRequest(file, formElements, null);
    }

    /***
     * Show the form for customer entry.
     * @param file - The form k3z file
     * @param formElements - The list of form elements to set
     * @param formTimeoutSeconds - The form timeout in seconds
     * @return
     */
    public static UppMessage createEntryRequest(String file, List<FormElement> formElements, Integer formTimeoutSeconds) {
        return new UppMessage(UppMessageId.FORM_ENTRY, createEntryRequestPayload(file, formElements, formTimeoutSeconds));
    }

    /**
     * The payload is the file name, a field separator, and then the form edits. A timeout, when
     * one is given, follows as a further field "t,<seconds>". For example, a 3 second timeout
     * yields "...<FS>t,3".
     */
    private static byte[] createEntryRequestPayload(String file, List<FormElement> formElements, Integer formTimeoutSeconds) {
        UppPayloadBuilder builder = new UppPayloadBuilder()
                .add(file).fs();

        // With a null or empty list this adds nothing, so the form is shown with its default
        // contents.
        builder.add(createFormEditPayload(formElements));

        if (formTimeoutSeconds != null) {
            builder.fs().add("t," + formTimeoutSeconds);
        }

        return builder.build();
    }

    /***
     * Update the labels with the values from the payment options.
     * @param paymentOptions - The payment options
     * @param flushDisplay - Whether to flush the display
     * @return
     */
    public static UppMessage showAmountOnCardRead(PaymentOptions paymentOptions, boolean dynamicPoi, boolean flushDisplay) {
        return new UppMessage(UppMessageId.UPDATE_FORM,
                createFormEditPayload(getLabelEdits(paymentOptions.getLabels(), dynamicPoi), flushDisplay));
    }

    /***
     * Reset the labels back to their defaults (no visible text).
     * @return
     */
    public static UppMessage resetAllLabels(boolean dynamicPoi) {
        // Blanks every known label by writing a single space into it rather than removing it. The
        // list of label names depends on the dynamicPoi flag.
        return new UppMessage(UppMessageId.UPDATE_FORM, createFormEditPayload(hideLabels(dynamicPoi? PoiLabel.ALL_LABEL_NAMES_DYNAMIC_POI : PoiLabel.ALL_LABEL_NAMES)));
    }

    /***
     * Gets the form elements for each known label present in the collection.
     * @param labels - The label name and its current value collection
     * @return
     */
    private static List<FormElement> getLabelEdits(PoiLabelCollection labels, boolean dynamicPoi) {
        // The output follows the order of the known label names, not the order of the collection.
        // Names that are not in that list are dropped, and a null collection yields an empty list.
        List<FormElement> formElements = new ArrayList<>();

        if (labels == null) {
            labels = PoiLabelCollection.EMPTY;
        }

        Collection<String> labelNames = dynamicPoi ? PoiLabel.ALL_LABEL_NAMES_DYNAMIC_POI : PoiLabel.ALL_LABEL_NAMES;

        for (String name : labelNames) {
            PoiLabel label = labels.get(name);

            if (label != null) {
                formElements.add(new FormElement(label.getName(), FormIdType.TEXT, label.getValue()));
            }
        }

        return formElements;
    }

    /***
     * Edits the form but does not flush the display.
     * @param labels - The labels to set
     * @return
     */
    public static UppMessage createFormEditRequest(PoiLabelCollection labels) {
        // This always uses the dynamic POI label names.
        return createFormEditRequest(getLabelEdits(labels, true));
    }

    /***
     * Edits the form but does not flush the display.
     * @param formChanges
     * @return
     */
    public static UppMessage createFormEditRequest(List<FormElement> formChanges) {
        return new UppMessage(UppMessageId.UPDATE_FORM, createFormEditPayload(formChanges));
    }

    public static UppMessage showTransactionEndPrompt(UppContext context, AuthorizationStatus authStatus) {
        // Each branch reports progress first and then picks the prompt number that is shown in
        // PROMPTLINE1.
        int promptMessage = 0;

        if (authStatus.isApproved()) {
            context.updateProgress(PoiDeviceProgressMessage.APPROVED);
            promptMessage = UppConstants.APPROVED_PROMPT_ID; //Approved
        } else {
            if (authStatus == AuthorizationStatus.ONLINE_DECLINE_INVALID_PIN) {
                context.updateProgress(PoiDeviceProgressMessage.INVALID_PIN);
                promptMessage = UppConstants.INVALID_PIN_PROMPT_ID;
            } else {
                context.updateProgress(PoiDeviceProgressMessage.DECLINED);
                promptMessage = UppConstants.DECLINED_PROMPT_ID; //Declined
            }
        }

        // Line-item transactions pass no timeout, so the prompt stays up. Otherwise the form times
        // out after 3 seconds.
        return createEntryRequest(context.isRbaDevice() ? "MSG.K3Z" : "MSGTHICK.K3Z",
                Collections.singletonList(new FormElement("PROMPTLINE1", FormIdType.TEXT, String.valueOf(promptMessage))),
                context.isLineItemTransaction() ? null : 3);
    }

    public static UppMessage showCancelledPrompt(UppContext context) {
        context.updateProgress(PoiDeviceProgressMessage.CANCELLED);

        return createEntryRequest("MSGTHICK.K3Z",
                Collections.singletonList(new FormElement("PROMPTLINE1", FormIdType.TEXT, String.valueOf(UppConstants.TRANSACTION_CANCELLED_PROMPT_ID))),
                context.isLineItemTransaction() ? null : 3);
    }

    public static byte[] getMessagePromptPayload(String message) {
        return createEntryRequestPayload("MSGTHICK.K3Z",
                Collections.singletonList(new FormElement("PROMPTLINE1", FormIdType.TEXT, message)), null);
    }

    /***
     * Show the form used for getting a signature.
     * @param file - The signature file
     * @param height - The height of the signature in pixels - default 165
     * @return
     */
    public static UppMessage createSignatureRequest(String file, int height) {
        // A null file falls back to SIGN.K3Z, and a height of zero or less falls back to 165.
        file = file == null ? "SIGN.K3Z" : file;
        height = height <= 0 ? 165 : height;
        // The height field comes before the file name.
        return new UppMessage(UppMessageId.SIGNATURE, new UppPayloadBuilder().add(height).fs().add(file).build());
    }

    /***
     * Show the select credit or debit option form.
     * @param paymentOptions - The payment options
     * @return
     */
    public static UppMessage showDebitCreditSelect(PaymentOptions paymentOptions, boolean dynamicPoi) {
        List<FormElement> formElements = new ArrayList<>();
        formElements.add(new FormElement("PROMPTLINE1", FormIdType.TEXT, Integer.toString(UppConstants.SELECT_PAYMENT_TYPE_PROMPT_ID)));
        formElements.add(new FormElement("btn4", FormIdType.BUTTON, Integer.toString(UppConstants.DEBIT_PROMPT_ID)));
        formElements.add(new FormElement("btn6", FormIdType.BUTTON, Integer.toString(UppConstants.CREDIT_PROMPT_ID)));

        //Update the labels with the values from the payment options
        if (paymentOptions != null) {
            // In dynamic POI mode the labels given in the payment options are ignored. A null is
            // passed instead, so no label edits are added.
            formElements.addAll(getLabelEdits(dynamicPoi? null : paymentOptions.getLabels(), dynamicPoi));
        }

        return createEntryRequest("EACCOUNT.K3Z", formElements);
    }

    private static byte[] createFormEditPayload(List<FormElement> formElements) {
        return createFormEditPayload(formElements, false);
    }

    private static byte[] createFormEditPayload(List<FormElement> formElements, boolean flushDisplay) {
        UppPayloadBuilder formEditsPayloadBuilder = new UppPayloadBuilder();

        // A null or empty list yields an empty payload.
        if (formElements != null && formElements.size() > 0) {

            for (FormElement formElement : formElements) {
                if (formElement.idType == FormIdType.BUTTON) {
                    // Every button first gets a visibility field. A second field with its text
                    // follows only when the text is non-null, so showButton only sets visibility.
                    formEditsPayloadBuilder.add(formElement.idType.id).add(formElement.id).add(",").add(formElement.buttonVisibility.name()).fs();

                    if (formElement.text != null) {
                        formEditsPayloadBuilder.add(formElement.idType.id).add(formElement.id).add(",").add(formElement.text).fs();
                    }
                } else {
                    // Only text-type edits carry flushDisplay. Button fields never do.
                    formEditsPayloadBuilder.add(formElement.idType.id).add(formElement.id).add(",").add(formElement.text, flushDisplay).fs();
                }
            }
        }

        return formEditsPayloadBuilder.build();
    }

    /***
     * Create a form element that represents a button with no text.
     * @param buttonId
     * @return
     */
    public static FormElement showButton(String buttonId) {
        return new FormElement(buttonId, FormIdType.BUTTON, null);
    }

    private static FormElement hiddenLabel(String labelName) {
        // The single space keeps the field present while making it look empty.
        return new FormElement(labelName, FormIdType.TEXT, " ");
    }

    private static List<FormElement> hideLabels(Collection<String> labelNames) {
        List<FormElement> labels = new ArrayList<>();

        for (String labelName : labelNames) {
            labels.add(hiddenLabel(labelName));
        }

        return labels;
    }

    public static UppMessage showTipPrompt(PromptForTipRequest promptForTipRequest, boolean dynamicPoi) {
        List<FormElement> formElements = new ArrayList<>();
        // Each tip value is shown with a "%" suffix, e.g. 15 becomes "15%".
        formElements.add(new FormElement("btn1", FormIdType.BUTTON, promptForTipRequest.getTip1() + "%"));
        formElements.add(new FormElement("btn2", FormIdType.BUTTON, promptForTipRequest.getTip2() + "%"));
        formElements.add(new FormElement("btn3", FormIdType.BUTTON, promptForTipRequest.getTip3() + "%"));
        formElements.add(new FormElement("btn4", FormIdType.BUTTON, Integer.toString(UppConstants.OTHER_PROMPT_ID)));
        // This follows the same rule as showDebitCreditSelect: with dynamicPoi set, the labels
        // from the request are not applied.
        formElements.addAll(getLabelEdits(dynamicPoi? null : promptForTipRequest.getLabels(), dynamicPoi));
        return createEntryRequest("TIPPRMPT.K3Z", formElements);
    }

    public static class FormElement {
        private final String id;
        private final FormIdType idType;
        private final String text;
        private final ButtonVisibility buttonVisibility;

        public FormElement(String id, FormIdType idType, String text) {
            this.id = id;
            this.idType = idType;
            this.text = text;

            // A button is always created visible. Every other id type has no visibility value.
            if (idType == FormIdType.BUTTON) {
                this.buttonVisibility = ButtonVisibility.S;
            } else {
                this.buttonVisibility = null;
            }
        }
    }

    public enum ButtonVisibility {
        /*** Show Button ***/
        S,
        /*** Hide Button ***/
        H
    }

    public enum FormIdType {
        TEXT("T"),
        BUTTON("B"),
        IMAGE("I");

        /**
         * The one-letter code that starts each edit field in the payload.
         */
        final String id;

        FormIdType(String id) {
            this.id = id;
        }
    }
}
