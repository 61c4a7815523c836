/*
 * Static checks of which printer and card vendor are configured, read from the LP1 setting and
 * ePOSApplication.CARD_VENDOR, plus a short request-ID generator.
 */
package me.torvilix.epos.hardware.newcastles;

import me.torvilix.epos.SettingUtils;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.service.db.IDType;
import me.torvilix.epos.service.db.SPIDUtils;

public class NCSUtils {

    public static boolean isNCSPrinter() {
        return SettingUtils.getInstance().getSetting("LP1").equalsIgnoreCase("NCS");
    }

    public static boolean isTPVPrinter() {
        return SettingUtils.getInstance().getSetting("LP1").equalsIgnoreCase("TPV");
    }

    public static String getReqID() {
        // Keeps the last 8 characters of the next REQID sequence value, e.g. 1234567890 gives
        // "34567890". Fewer than 8 digits makes substring throw.
        String id = "" + SPIDUtils.getInstance().nextIDForTag(IDType.REQID) ;
        return id.substring(id.length() - 8, id.length());
    }

    public static boolean isNCS() {
        return "NCS".equalsIgnoreCase(ePOSApplication.CARD_VENDOR);
    }

    public static boolean isVerifone() {
        return true;
    }

}
