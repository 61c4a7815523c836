package me.torvilix.epos.utils;

import android.util.Log;

/**
 * The app's log: every line goes to the Android log under its tag.
 */
public class LogUtils {
	public static void e(String tag, String msg) {
		// A null message is written as "null".
		Log.e(tag, msg == null ? "null" : msg);
	}

	public static void e(String tag, String msg, Throwable tr) {
		Log.e(tag, msg == null ? "null" : msg, tr);
	}

	/** The back-office (R10) download log. */
	public static void r10log(String tag, String msg) {
		// Info level, not error.
		Log.i(tag, msg == null ? "null" : msg);
	}
}
