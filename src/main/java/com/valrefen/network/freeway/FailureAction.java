package com.valrefen.network.freeway;

/**
 * Fixed set of shared instances, one per Type; the private constructor allows no others.
 */
public final class FailureAction {

    static final FailureAction APPROVE_OFFLINE_ACTION = new FailureAction(Type.APPROVE_OFFLINE);
    static final FailureAction RETRY_ACTION = new FailureAction(Type.RETRY);
    static final FailureAction ABORT_ACTION = new FailureAction(Type.ABORT);
    static final FailureAction POS_STORED = new FailureAction(Type.POS_STORED);

    public enum Type {
        /**
         * Approve this transaction offline and save it in the safStorage
         */
        APPROVE_OFFLINE,

        /**
         * Approve this transaction offline without safStorage storage
         */
        POS_STORED,

        /**
         * Retry this transaction with the same payload
         */
        RETRY,

        /**
         * Abort this transaction
         */
        ABORT
    }

    private final Type type;

    public Type getType() {
        return type;
    }

    private FailureAction(Type type) {
        this.type = type;
    }
}
