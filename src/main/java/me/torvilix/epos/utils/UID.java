/*
 * Classifies the device by screen size.
 */
package me.torvilix.epos.utils;

import android.content.res.Configuration;

import me.torvilix.epos.ePOSApplication;

/**
 * Device kind.
 */
public class UID {
	public static boolean isTablet() {
		// The mask keeps only the size bits, so large and xlarge screens count as tablets and
		// small or normal ones do not.
		return (ePOSApplication.context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
}
