/*
 * Immutable pairing of a request type with an untyped payload; the single-argument constructor
 * leaves the payload null.
 */
package com.valrefen.poilib;

public class PosRequestMessage {
    private final PosRequestMessageType type;
    private final Object data;

    public PosRequestMessage(PosRequestMessageType type) {
        this(type, null);
    }

    public PosRequestMessage(PosRequestMessageType type, Object data) {
        this.type = type;
        this.data = data;
    }

    public PosRequestMessageType getType() {
        return type;
    }

    /**
     * The caller chooses T and the cast is erased, so a wrong type fails with ClassCastException
     * where the caller assigns the result, not here.
     */
    @SuppressWarnings("unchecked")
    public <T> T getData() {
        return (T) data;
    }
}
