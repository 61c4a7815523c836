package com.valrefen.poilib;

public enum PaymentTransactionType {
    /** Represents an undefined transaction type. */
    UNDEFINED,
    /** Represents a sale. */
    SALE,
    /** Represents a refund. */
    REFUND,
    /** Represents an account verification. */
    ACCOUNT_VERIFY
}
