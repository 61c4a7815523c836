// Stand-in for litesuits common's VibrateUtil (not served on Maven Central): vibrates the device.
package com.litesuits.common.utils;

import android.app.ActivityThread;
import android.content.Context;
import android.os.Vibrator;

public class VibrateUtil {
	public static void vibrate(long milliseconds) {
		Context context = ActivityThread.currentApplication();
		Vibrator v = context == null ? null : (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		if (v != null)
			v.vibrate(milliseconds);
	}
}
