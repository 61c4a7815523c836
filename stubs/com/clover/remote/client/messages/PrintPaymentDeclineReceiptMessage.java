package com.clover.remote.client.messages;

/** Stand-in for the Clover SDK (vendor SDK; Maven Central serves clover-android-sdk 340 only, which lacks the remote pay connector and this API): a message from the device that the app only logs. */
public class PrintPaymentDeclineReceiptMessage {
}
