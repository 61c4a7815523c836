package com.clover.sdk.v3.payments;

/** Stand-in for the Clover SDK (vendor SDK; Maven Central serves clover-android-sdk 340 only, which lacks the remote pay connector and this API): the card part of a payment or credit. */
public class CardTransaction {
    private final String authCode;

    public CardTransaction(String authCode) {
        this.authCode = authCode;
    }

    public String getAuthCode() {
        return authCode;
    }
}
