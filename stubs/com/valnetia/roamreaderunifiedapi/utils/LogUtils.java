package com.valnetia.roamreaderunifiedapi.utils;

import android.util.Log;

// Stand-in for the ROAM reader unified API (reader vendor SDK, not served): the SDK's log, written to android.util.Log.
public final class LogUtils {
    private LogUtils() {
    }

    public static void write(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void write(String tag, Throwable e) {
        Log.w(tag, String.valueOf(e), e);
    }

    public static void writeInfo(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }

    public static void writeError(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }
}
