package com.clover.remote.client.messages;

/** Stand-in for the Clover SDK (vendor SDK; Maven Central serves clover-android-sdk 340 only, which lacks the remote pay connector and this API). */
public class ManualRefundRequest extends TransactionRequest {
    public ManualRefundRequest() {
    }

    public ManualRefundRequest(long amount, String externalId) {
        super(amount, externalId);
    }
}
