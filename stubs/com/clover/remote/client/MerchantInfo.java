package com.clover.remote.client;

/** Stand-in for the Clover SDK (vendor SDK; Maven Central serves clover-android-sdk 340 only, which lacks the remote pay connector and this API): the merchant the device belongs to. */
public class MerchantInfo {
    public String merchantName = "";
}
