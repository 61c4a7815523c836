package com.valrefen.poilib.flow;

import com.valrefen.poilib.ErrorCodes;
import com.valrefen.poilib.HostResponseData;
import com.valrefen.poilib.InteracData;
import com.valrefen.poilib.PaymentData;
import com.valrefen.poilib.PoiLibFailureException;

import java.util.Locale;

/**
 * POI event for failure.
 *
 * @see PoiEvent
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class ErrorPoiEvent extends PoiEvent
{
    private final String message;
    private final int errorCode;
    private final Exception exception;
    private final boolean requiresHostReversal;
    private final String language;
    private final String decision;
    private final PaymentData paymentData;
    private final InteracData interacData;

    /**
     * Construct an ErrorPoiEvent from a {@link PoiLibFailureException}, INTERAC data ({@link InteracData}) is
     * required in this case.
     *
     * @param e       The exception.
     * @param reverse True if a host reversal transaction is required, false if not.
     * @param data    The current InteracData
     *
     * @return The event.
     */
    public static ErrorPoiEvent fromPoiLibFailure(PoiLibFailureException e, boolean reverse, InteracData data)
    {
        // Message and code are copied from the exception, which is also kept as the cause; the
        // language stays null and the decision comes from the default for that code.
        return new ErrorPoiEvent(e.getMessage(), e.getErrorCode(), e, reverse, data);
    }

    /**
     * Construct this event.
     *
     * @param message The error message (used for UI display).
     * @param code    The error code (usually implementation-specific).
     */
    public ErrorPoiEvent(String message, int code)
    {
        this(message, code, null);
    }

    /**
     * Construct this event.
     *
     * @param message The error message (used for UI display).
     * @param code    The error code (usually implementation-specific).
     * @param e       The exception that caused the event (may be null).
     */

    public ErrorPoiEvent(String message, int code, Exception e)
    {
        this(message, code, e, false, null);
    }

    /**
     * Construct this event.
     *
     * @param message The error message (used for UI display).
     * @param code    The error code (usually implementation-specific).
     * @param e       The exception that caused the event (may be null).
     */

    public ErrorPoiEvent(String message, int code, Exception e, String language)
    {
        this(message, code, e, false, null, language);
    }

    /**
     * Construct this event.
     *
     * @param message          The error message (used for UI display).
     * @param code             The error code (usually implementation-specific).
     * @param e                The exception that caused the event (may be null).
     * @param needHostReversal Whether this transaction needs to be reversed as a result of the error.
     * @param data             InteracData from communications with the device.
     */
    public ErrorPoiEvent(String message, int code, Exception e, boolean needHostReversal, InteracData data)
    {
        this(message, code, e, needHostReversal, data, null);
    }

    /**
     * Constructs and event from the HostResponseData
     *
     * @param hostResponseData The host response.
     */

    public ErrorPoiEvent(HostResponseData hostResponseData, String language)
    {
        // The reason code must parse as an int: a non-numeric or empty code throws
        // NumberFormatException, and a null code throws as well. The host's own decision is used
        // instead of the code's default decision.
        this(hostResponseData.getMessage(), Integer.parseInt(hostResponseData.getReasonCode()),
             null, hostResponseData.shouldReverseOnFailure(), null, null, language,
             hostResponseData.getDecision());
    }

    public ErrorPoiEvent(HostResponseData hostResponseData, String language, PaymentData data)
    {
        // Same as the constructor above, but also carries the payment data; the INTERAC data is
        // always null here.
        this(hostResponseData.getMessage(), Integer.parseInt(hostResponseData.getReasonCode()),
             null, hostResponseData.shouldReverseOnFailure(), data, null, language,
             hostResponseData.getDecision());
    }

    /**
     * Construct this event.
     *
     * @param message          The error message (used for UI display).
     * @param code             The error code (usually implementation-specific).
     * @param e                The exception that caused the event (may be null).
     * @param needHostReversal Whether this transaction needs to be reversed as a result of the error.
     * @param data             InteracData from communications with the device.
     */
    public ErrorPoiEvent(String message, int code, Exception e, boolean needHostReversal, InteracData data,
                         String language)
    {
        // Payment data is null on this path, so only the INTERAC data is carried.
        this(message, code, e, needHostReversal, null, data, language);
    }

    /**
     * Construct this event.
     *
     * @param message          The error message (used for UI display).
     * @param code             The error code (usually implementation-specific).
     * @param e                The exception that caused the event (may be null).
     * @param needHostReversal Whether this transaction needs to be reversed as a result of the error.
     */

    public ErrorPoiEvent(String message, int code, Exception e, boolean needHostReversal, PaymentData paymentData,
                         InteracData data, String language)
    {
        // With no decision given, it is taken from the code's default decision, so every non-host
        // path ends up with one.
        this(message, code, e, needHostReversal, paymentData, data, language,
             ErrorCodes.getDefaultDecision(code));
    }

    // All other constructors end here, and the event type is always REQUEST_FAILED.
    public ErrorPoiEvent(String message, int code, Exception e, boolean needHostReversal, PaymentData paymentData,
                         InteracData data, String language, String decision)
    {
        super(PoiEventType.REQUEST_FAILED);
        // A null message is replaced so that getMessage and toString never give null; an empty
        // message is kept as it is.
        this.message = message == null ? "Unknown - No message provided." : message;
        this.errorCode = code;
        this.exception = e;
        this.requiresHostReversal = needHostReversal;
        this.paymentData = paymentData;
        this.interacData = data;
        this.language = language;
        this.decision = decision;
    }

    /**
     * Get the error message. This is not always displayable to the user.
     *
     * @return The error message.
     */
    public String getMessage()
    {
        return message;
    }

    /**
     * Get the error code.
     *
     * @return The error code.
     */
    public int getErrorCode()
    {
        return errorCode;
    }

    /**
     * Get the exception, if any, that caused the error.
     *
     * @return The exception, or null if one was not thrown or provided.
     */
    public Exception getException()
    {
        return exception;
    }

    /**
     * Determine whether or not the current transaction needs to be reversed.
     *
     * @return True if the transaction should be reversed, false if not.
     */
    public boolean requiresHostReversal()
    {
        return requiresHostReversal;
    }

    /**
     * Get the payment data.
     *
     * @return The payment data.
     */
    public PaymentData getPaymentData()
    {
        return paymentData;
    }

    /**
     * Get the INTERAC data.
     *
     * @return The INTERAC data.
     */
    public InteracData getInteracData()
    {
        return interacData;
    }

    /**
     * Get the 3-character payment language.
     *
     * @return The language.
     */
    public String getLanguage()
    {
        return language;
    }

    /**
     * Indicates a decision for the payment provider
     *
     * @return the decision
     */
    public String getDecision()
    {
        return decision;
    }

    @Override
    public String toString()
    {
        // Locale.US keeps the %d error code free of locale-specific digits or grouping. A null
        // decision prints as "null".
        return String.format(Locale.US, "Decision: %s. Error code %d: %s",
                             this.getDecision(), getErrorCode(), getMessage());
    }
}
