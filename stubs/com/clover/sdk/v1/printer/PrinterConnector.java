package com.clover.sdk.v1.printer;

/** Stand-in for the Clover SDK (vendor SDK; Maven Central serves clover-android-sdk 340 only, which lacks the remote pay connector and this API): the device's printer service (declared by the app, not called). */
public class PrinterConnector {
}
