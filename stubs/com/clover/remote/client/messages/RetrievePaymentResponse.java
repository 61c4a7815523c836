package com.clover.remote.client.messages;

/** Stand-in for the Clover SDK (vendor SDK; Maven Central serves clover-android-sdk 340 only, which lacks the remote pay connector and this API): the device's payment of the external id asked for, or the reason none was found. */
public class RetrievePaymentResponse extends TransactionResponse {
    public RetrievePaymentResponse(boolean success, String reason, long amount, String authCode) {
        super(success, reason, amount, authCode);
    }
}
