package com.clover.sdk.v3.payments;

/** Stand-in for the Clover SDK (vendor SDK; Maven Central serves clover-android-sdk 340 only, which lacks the remote pay connector and this API): a payment taken on the device. */
public class Payment {
    private final long amount;
    private final CardTransaction cardTransaction;

    public Payment(long amount, CardTransaction cardTransaction) {
        this.amount = amount;
        this.cardTransaction = cardTransaction;
    }

    public long getAmount() {
        return amount;
    }

    public CardTransaction getCardTransaction() {
        return cardTransaction;
    }
}
