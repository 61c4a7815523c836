/*
 * Immutable holder pairing the source a card was read from with the exit type of that read; either
 * may be null.
 */
package com.valrefen.upp.card;

/**
 * Card Input Data Field
 */
public final class CardReadMetadata {

    private final CardSourceByte cardSourceByte;
    private final ReadExitTypeByte readExitTypeByte;

    public CardReadMetadata(CardSourceByte cardSourceByte, ReadExitTypeByte readExitTypeByte) {
        this.cardSourceByte = cardSourceByte;
        this.readExitTypeByte = readExitTypeByte;
    }

    /**
     * A null source yields false rather than throwing.
     */
    public boolean isManualEntry() {
        return cardSourceByte != null && cardSourceByte.equals(CardSourceByte.MANUAL_ENTRY);
    }

    public CardSourceByte getCardSourceByte() {
        return cardSourceByte;
    }

    public ReadExitTypeByte getReadExitTypeByte() {
        return readExitTypeByte;
    }
}
