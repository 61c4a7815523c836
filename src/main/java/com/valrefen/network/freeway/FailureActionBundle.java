package com.valrefen.network.freeway;

import com.valrefen.network.freeway.saf.OfflineMessage;

/**
 * FailureActionBundle is a wrapper pairing the {@link FailureAction} that was selected with the
 * {@link OfflineMessage} containing information around why the {@link FailureAction action} was selected
 */
final class FailureActionBundle {
    /**
     * Pairs the action chosen with the offline message that explains the choice.
     */
    private final FailureAction action;
    private final OfflineMessage message;

    FailureActionBundle(FailureAction action, OfflineMessage message) {
        this.action = action;
        this.message = message;
    }

    public FailureAction getAction() {
        return action;
    }

    public OfflineMessage getMessage() {
        return message;
    }
}
