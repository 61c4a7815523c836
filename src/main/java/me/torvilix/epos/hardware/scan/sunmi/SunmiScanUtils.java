package me.torvilix.epos.hardware.scan.sunmi;

import android.content.Intent;

import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.utils.LogUtils;

/**
 * Opens the camera scanner of a Sunmi device; the scanned code comes back to the current
 * activity's onActivityResult under the given request code.
 */
public class SunmiScanUtils {
	/**
	 * The action must match the scanner app's intent action exactly, spelling included.
	 */
	public static final String SCAN_ACTION = "com.summi.scan";

	public static void startScan(int requestCode) {
		try {
			Intent intent = new Intent(SCAN_ACTION);
			intent.putExtra("PLAY_SOUND", true);
			// This needs a current activity. Any failure, including no scanner app, is only
			// logged, and no result comes back.
			ePOSApplication.currentActivity.startActivityForResult(intent, requestCode);
		} catch (Exception e) {
			LogUtils.e("SCAN", "no scanner " + e.getMessage());
		}
	}
}
