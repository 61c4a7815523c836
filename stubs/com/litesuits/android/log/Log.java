// Stand-in for litesuits-android's com.litesuits.android.log.Log (not served on Maven Central):
// the log calls the app makes, passed on to android.util.Log.
package com.litesuits.android.log;

public class Log {
    public static int e(String tag, String msg) {
        return android.util.Log.e(tag, msg);
    }
}
