/*
 * Applies system UI visibility flags to whichever activity ePOSApplication currently tracks; with
 * none tracked, the call does nothing.
 */
package me.torvilix.epos.utils;

import android.view.View;

import me.torvilix.epos.ePOSApplication;

/**
 * Hides or shows the system bars of the current screen.
 */
public class StatusBarUtil {
	public static void setHideStatusBar(boolean hide) {
		if (ePOSApplication.currentActivity == null)
			return;
		View decor = ePOSApplication.currentActivity.getWindow().getDecorView();
		// Sticky immersive mode lets a swipe show the bars briefly before they hide again; VISIBLE
		// clears all three flags.
		decor.setSystemUiVisibility(hide ? View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY : View.SYSTEM_UI_FLAG_VISIBLE);
	}
}
