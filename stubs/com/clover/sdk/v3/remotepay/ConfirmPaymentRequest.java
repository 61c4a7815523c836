package com.clover.sdk.v3.remotepay;

import com.clover.remote.Challenge;

/** Stand-in for the Clover SDK (vendor SDK; Maven Central serves clover-android-sdk 340 only, which lacks the remote pay connector and this API): the device asks the POS to confirm a payment. */
public class ConfirmPaymentRequest {
    private final Challenge[] challenges;

    public ConfirmPaymentRequest(Challenge[] challenges) {
        this.challenges = challenges;
    }

    public Challenge[] getChallenges() {
        return challenges;
    }
}
