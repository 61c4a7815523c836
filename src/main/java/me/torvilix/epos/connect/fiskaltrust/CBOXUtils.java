package me.torvilix.epos.connect.fiskaltrust;

import me.torvilix.epos.SettingUtils;

/**
 * Finds the cash box of a terminal in the setting FTCBOX9: "termID,cashboxID,accessToken" entries
 * separated by ';'.
 */
public class CBOXUtils {
    public static String CBOX_KEY = "FTCBOX9";

    public static CBT getCBT(int termID) {
        String all = SettingUtils.getInstance().getSetting(CBOX_KEY, "");
        // Entries are trimmed and anything without exactly three parts is skipped. The first
        // matching entry wins, and no match gives null. For example, "3,a,t;4,b,u" with terminal 4
        // gives cash box "b".
        for (String entry : all.split(";")) {
            String[] parts = entry.trim().split(",");
            if (parts.length == 3 && parts[0].trim().equals(String.valueOf(termID))) {
                return new CBT(parts[0].trim(), parts[1].trim(), parts[2].trim());
            }
        }
        return null;
    }
}
