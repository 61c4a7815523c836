/*
 * Result of an offline check: a text and a flag saying whether the request is kept for offline
 * processing. The private constructor leaves two factories: successMessage returns one shared
 * "Approved" instance with the flag true, and errorMessage makes a new instance with the flag
 * false.
 */
package com.valrefen.network.freeway.saf;

public final class OfflineMessage {
    private final static OfflineMessage SUCCESS_MESSAGE =
            new OfflineMessage("Approved", true);

    /**
     * true if the message should be saved for offline processing,
     * false if it should be removed as an outbound request.
     */
    private final boolean shouldSaveOffline;
    private final String message;

    public static OfflineMessage successMessage() {
        return SUCCESS_MESSAGE;
    }

    /**
     * The text is stored as given, with no check.
     */
    public static OfflineMessage errorMessage(final String message) {
        return new OfflineMessage(message, false);
    }

    private OfflineMessage(final String message, boolean shouldSaveOffline) {
        this.shouldSaveOffline = shouldSaveOffline;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public boolean shouldSaveOffline() {
        return shouldSaveOffline;
    }

    @Override
    public String toString() {
        return "OfflineMessage{" +
                "shouldSaveOffline=" + shouldSaveOffline +
                ", message='" + message + '\'' +
                '}';
    }
}
