/*
 * Decodes a card status message from fixed positions in its data: bytes 0 and 1 give the card
 * type, bytes 4 and 5 the transaction type and byte 6 the card status, while bytes 2 and 3 are not
 * read. All three values are parsed once in the constructor, and every parser falls back to a
 * catch-all constant, so the fields are never null.
 */
package com.valrefen.upp.card;

import com.valrefen.poilib.PaymentTransactionType;
import com.valrefen.poilib.util.ImmutableByteBuffer;
import com.valrefen.upp.UppConstants;
import com.valrefen.upp.UppMessage;

public final class CardStatusResponse {

    private final CardType cardType;
    private final PaymentTransactionType transType;
    private final CardStatus status;

    public CardStatusResponse(UppMessage message) {
        ImmutableByteBuffer data = message.getData();
        // Requires at least seven data bytes, since indices 0 through 6 are read.
        cardType = parseCardType(data.get(0), data.get(1));
        transType = parseTransactionType(data.get(4), data.get(5));
        status = parseCardStatus(data.get(6));
    }

    public CardType getCardType() {
        return cardType;
    }

    public PaymentTransactionType getTransType() {
        return transType;
    }

    public CardStatus getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return String.format(UppConstants.UPP_LOCALE, "Card: %s. Trans: %s. Status: %s", cardType.name(), transType.name(), status.name());
    }

    /**
     * Vendor '0' with type '0' to '4' gives a specific type; vendor '0' or '9' with type '8' gives
     * EMV_CARD, e.g. '0','8' misses the inner switch, breaks out and reaches the '8' check; every
     * other pair, and any other vendor, gives DAMAGED_OR_INVALID_CARD.
     */
    private CardType parseCardType(byte cardVendorId, byte cardTypeId) {
        switch (cardVendorId) {
            case '9':
                break;
            case '0':
                switch (cardTypeId) {
                    case '0':
                        return CardType.GENERIC_SMART_CARD;
                    case '1':
                        return CardType.WIC_CARD;
                    case '2':
                        return CardType.EMV_CARD;
                    case '3':
                    case '4':
                        return CardType.NON_EMV;
                }
                break;
            default:
                return CardType.DAMAGED_OR_INVALID_CARD;
        }

        if (cardTypeId == '8') {
            return CardType.EMV_CARD;
        } else if (cardTypeId == '9') {
            return CardType.DAMAGED_OR_INVALID_CARD;
        }

        return CardType.DAMAGED_OR_INVALID_CARD;
    }

    /**
     * Only the two ASCII digits "01" mean SALE; any other pair is UNDEFINED.
     */
    private PaymentTransactionType parseTransactionType(byte transTypeByte1, byte transTypeByte2) {
        if (transTypeByte1 == '0' && transTypeByte2 == '1') {
            return PaymentTransactionType.SALE;
        }
        return PaymentTransactionType.UNDEFINED;
    }

    private CardStatus parseCardStatus(byte statusByte) {
        switch (statusByte) {
            case 'I':
                return CardStatus.INSERTED;
            case 'R':
                return CardStatus.REMOVED;
            case 'S':
                return CardStatus.MSR_SWIPED;
            case 'T':
                return CardStatus.CONTACTLESS_TAPPED;
        }
        return CardStatus.UNKNOWN_PROBLEM;
    }

    public enum CardStatus {
        INSERTED,
        REMOVED,
        UNKNOWN_PROBLEM,
        MSR_SWIPED,
        CONTACTLESS_TAPPED,
    }

    public enum CardType {
        GENERIC_SMART_CARD,
        WIC_CARD,
        EMV_CARD,
        NON_EMV,
        DAMAGED_OR_INVALID_CARD,
    }
}
