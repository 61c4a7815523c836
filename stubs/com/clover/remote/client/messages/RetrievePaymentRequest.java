package com.clover.remote.client.messages;

/** Stand-in for the Clover SDK (vendor SDK; Maven Central serves clover-android-sdk 340 only, which lacks the remote pay connector and this API): asks the device for the payment of an external id. */
public class RetrievePaymentRequest {
    private final String externalPaymentId;

    public RetrievePaymentRequest(String externalPaymentId) {
        this.externalPaymentId = externalPaymentId;
    }

    public String getExternalPaymentId() {
        return externalPaymentId;
    }
}
