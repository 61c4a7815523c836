package com.clover.remote.client;

/** Stand-in for the Clover SDK (vendor SDK; Maven Central serves clover-android-sdk 340 only, which lacks the remote pay connector and this API): how the connector reaches the device. */
public interface CloverDeviceConfiguration {
    /** host:port of the device. */
    String getDeviceAddress();

    String getRemoteApplicationID();
}
