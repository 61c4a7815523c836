/*
 * Tells the payment flow what to do once the card is removed. Three shared constants cover the
 * outcomes without an error, and the factory methods create ERROR actions that carry a message, a
 * code and optional payment data. Only ERROR actions can be turned into an ErrorPoiEvent.
 */
package com.valrefen.upp.payment;

import com.valrefen.poilib.HostResponseData;
import com.valrefen.poilib.InteracData;
import com.valrefen.poilib.PaymentData;
import com.valrefen.poilib.flow.ErrorPoiEvent;

public final class CardRemovalAction {
    /**
     * The shared non-error constants carry error code 0, and their message and payment data are
     * null.
     */
    public static final CardRemovalAction SUCCESS_ACTION = new CardRemovalAction(RemovalActionType.SUCCESSFUL_PAYMENT, 0, null, null);
    public static final CardRemovalAction RESET_PAYMENT_ACTION = new CardRemovalAction(RemovalActionType.RESET_PAYMENT, 0, null, null);
    public static final CardRemovalAction GO_TO_HOST_AUTH = new CardRemovalAction(RemovalActionType.GO_TO_HOST_AUTH, 0, null, null);

    public static CardRemovalAction transactionFailureAction(String message, int errorCode) {
        return new CardRemovalAction(RemovalActionType.ERROR, errorCode, message, null);
    }

    public static CardRemovalAction transactionFailureAction(String message, int errorCode, PaymentData paymentData) {
        return new CardRemovalAction(RemovalActionType.ERROR, errorCode, message, paymentData);
    }

    private final RemovalActionType type;

    private final int errorCode;
    private final String message;
    private final PaymentData paymentData;

    private CardRemovalAction(RemovalActionType type, int errorCode, String message, PaymentData paymentData) {
        this.type = type;
        this.errorCode = errorCode;
        this.message = message;
        this.paymentData = paymentData;
    }

    public ErrorPoiEvent toErrorEvent(HostResponseData hostData, InteracData interacData, String debugMessage) {
        if (type != RemovalActionType.ERROR) {
            // Non-error actions have no message or code to report, so converting one is treated as
            // a programming error.
            throw new IllegalStateException("This should only get called on an end transaction event!");
        }

        boolean shouldReverse = false;
        if (hostData != null) {
            // With host data and this exact code, the event is built from the host response alone,
            // and this action's message and payment data are ignored.
            if (errorCode == 3138) {
                // Error event built directly from the host response
                return new ErrorPoiEvent(hostData, debugMessage);
            } else {
                // Any other code takes the reversal flag from the host data; when there is no host
                // data, shouldReverse stays false.
                shouldReverse = hostData.shouldReverseOnFailure();
            }
        }

        // Builds the event from this action's own message, code and payment data, adding the
        // Interac data and the debug message.
        return new ErrorPoiEvent(message, errorCode, null, shouldReverse, paymentData, interacData, debugMessage);
    }

    public RemovalActionType getType() {
        return type;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    public enum RemovalActionType {
        SUCCESSFUL_PAYMENT,
        RESET_PAYMENT,
        GO_TO_HOST_AUTH,
        ERROR;
    }
}
