/*
 * Thin static wrappers over the default SharedPreferences of ePOSApplication.context, which must
 * be set before any call.
 */
package me.torvilix.epos.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import me.torvilix.epos.ePOSApplication;

/**
 * Static access to the terminal's settings in the default SharedPreferences.
 */
public class SettingsUtils {
	private static SharedPreferences prefs() {
		// Looked up on every call rather than cached.
		return PreferenceManager.getDefaultSharedPreferences(ePOSApplication.context);
	}

	public static String getString(String key, String defaultValue) {
		return prefs().getString(key, defaultValue);
	}

	public static String getValue(String key) {
		// A missing key reads as the empty string.
		return prefs().getString(key, "");
	}

	public static boolean getValue(String key, boolean defaultValue) {
		return prefs().getBoolean(key, defaultValue);
	}

	public static void setValue(String key, String value) {
		// apply updates memory at once and writes to disk in the background, so a read right after
		// this sees the new value.
		prefs().edit().putString(key, value).apply();
	}

	public static void setValue(String key, boolean value) {
		prefs().edit().putBoolean(key, value).apply();
	}
}
