/*
 * Maps a PaymentTransactionType to the two ASCII digit bytes that encode it in the UPP payload.
 */
package com.valrefen.upp.payment;

import com.valrefen.poilib.PaymentTransactionType;

public final class PaymentTransactionTypeConverter
{
    private static final byte[] SALE_BYTES = {'0', '1'};
    private static final byte[] RETURN_BYTES = {'0', '3'};
    private static final byte[] ACCOUNT_VERIFY_BYTES = {'0', '5'};

    /**
     * UNDEFINED is sent as a sale, and any other unlisted value throws. The shared static array is
     * returned, so a caller that writes into it changes every later result.
     */
    public static byte[] toBytes(PaymentTransactionType transactionType)
    {
        switch (transactionType)
        {
            case REFUND:
                return RETURN_BYTES;
            case SALE:
            case UNDEFINED:
                return SALE_BYTES;
            case ACCOUNT_VERIFY:
                return ACCOUNT_VERIFY_BYTES;
            default:
                throw new IllegalArgumentException("Unknown TransactionType: " + transactionType.name());
        }
    }
}
