package com.clover.remote.client;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Stand-in for the Clover SDK (vendor SDK; Maven Central serves clover-android-sdk 340 only, which lacks the remote pay connector and this API): the device on USB. In the stand-in the USB link is a TCP link to the device at the address
 * of the app's card terminal setting (CREDITCARDIP, host[:port]).
 */
public class USBCloverDeviceConfiguration implements CloverDeviceConfiguration {
    private final Context context;
    private final String appId;

    public USBCloverDeviceConfiguration(Context context, String remoteApplicationId) {
        this.context = context;
        this.appId = remoteApplicationId;
    }

    @Override
    public String getDeviceAddress() {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("CREDITCARDIP", "127.0.0.1");
    }

    @Override
    public String getRemoteApplicationID() {
        return appId;
    }
}
