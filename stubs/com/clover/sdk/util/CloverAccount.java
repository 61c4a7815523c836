package com.clover.sdk.util;

import android.accounts.Account;
import android.content.Context;

/** Stand-in for the Clover SDK (vendor SDK; Maven Central serves clover-android-sdk 340 only, which lacks the remote pay connector and this API): the Clover account of the device (the stand-in device has one fixed account). */
public class CloverAccount {
    public static final String CLOVER_ACCOUNT_TYPE = "com.clover.account";

    public static Account getAccount(Context context) {
        return new Account("stand-in", CLOVER_ACCOUNT_TYPE);
    }
}
