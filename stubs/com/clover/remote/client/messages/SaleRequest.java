package com.clover.remote.client.messages;

/** Stand-in for the Clover SDK (vendor SDK; Maven Central serves clover-android-sdk 340 only, which lacks the remote pay connector and this API). */
public class SaleRequest extends TransactionRequest {
    public SaleRequest() {
    }

    public SaleRequest(long amount, String externalId) {
        super(amount, externalId);
    }
}
