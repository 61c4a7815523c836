/*
 * Card brands; UNKNOWN is the fallback when no brand resolves.
 */
package com.valrefen.poilib;

public enum CardBrand {
    UNKNOWN,
    MASTERCARD,
    VISA,
    INTERAC,
    AMEX,
    DISCOVER,
    DINERS_CLUB,
    US_DEBIT,
    UNION_PAY,
    JCB
}
