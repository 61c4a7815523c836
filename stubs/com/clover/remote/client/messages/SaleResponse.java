package com.clover.remote.client.messages;

/** Stand-in for the Clover SDK (vendor SDK; Maven Central serves clover-android-sdk 340 only, which lacks the remote pay connector and this API). */
public class SaleResponse extends TransactionResponse {
    public SaleResponse(boolean success, String reason, long amount, String authCode) {
        super(success, reason, amount, authCode);
    }
}
