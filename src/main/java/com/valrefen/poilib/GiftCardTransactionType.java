package com.valrefen.poilib;

/**
 * UNKNOWN is used when the transaction gives no type.
 */
public enum GiftCardTransactionType
{
    /**
     * Transaction didn't specify a type so we don't know
     */
    UNKNOWN,

    /**
     * Activate transaction.
     */
    ACTIVATE,

    /**
     * Deactivate transaction.
     */
    DEACTIVATE,

    /**
     * The transaction is an inquiry of the card balance
     */
    INQUIRY,

    /**
     * Cashout or absorbed transaction.
     */
    CASHOUT
}
