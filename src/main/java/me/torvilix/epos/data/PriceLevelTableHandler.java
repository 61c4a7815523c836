package me.torvilix.epos.data;

import me.torvilix.epos.ePOSApplication;

/**
 * The price level chosen by table, as shown on the login screen.
 */
public class PriceLevelTableHandler {
	public static String getPLInfo() {
		// For example, PRICE_LEVEL 2 gives "Price Level: 2".
		return "Price Level: " + ePOSApplication.PRICE_LEVEL;
	}
}
