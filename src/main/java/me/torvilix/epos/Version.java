/*
 * Supplies the app's version label as a fixed string.
 */
package me.torvilix.epos;

public class Version {
    public static String getVersion() {
        return "V1296";
    }
}
