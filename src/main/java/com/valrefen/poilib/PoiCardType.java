package com.valrefen.poilib;

public enum PoiCardType {
    /** Represents a credit card. */
    CREDIT,
    /** Represents a debit card. */
    DEBIT,
    /** Represents a gift card. */
    GIFT_CARD
}
