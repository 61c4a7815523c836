package com.clover.remote;

/** Stand-in for the Clover SDK (vendor SDK; Maven Central serves clover-android-sdk 340 only, which lacks the remote pay connector and this API): a payment confirmation the device asks for (duplicate, offline...). */
public class Challenge {
    public String message;

    public Challenge(String message) {
        this.message = message;
    }
}
