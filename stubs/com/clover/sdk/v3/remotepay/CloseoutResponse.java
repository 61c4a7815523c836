package com.clover.sdk.v3.remotepay;

/** Stand-in for the Clover SDK (vendor SDK; Maven Central serves clover-android-sdk 340 only, which lacks the remote pay connector and this API): a message of the payment connector that the app does not act on. */
public class CloseoutResponse {
}
