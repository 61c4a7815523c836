package me.torvilix.epos.hardware.clover;

import me.torvilix.epos.SettingUtils;

/**
 * Whether receipts go to the Clover device's own printer: printer slot LP1 set to "CLOVER".
 */
public class CloverUtils {

    public static boolean isCLOVERPrinter() {
        // The match ignores case, so "clover" counts too.
        return SettingUtils.getInstance().getSetting("LP1").equalsIgnoreCase("CLOVER");
    }
}
