package me.torvilix.epos.connect.fiskaltrust.it;

/**
 * The cash box in use and where its signing service and receipt pages are.
 */
public class SignConfig {
    public static boolean IS_SANDBOX = false;
    public static String FT_END_POINTS = "";
    public static String FT_CASHBOX_ID = "";
    public static String FT_ACCESS_TOKEN = "";
    public static String FT_POS_SYSTEM_ID = "";
    public static String sandbox_url = "https://receipts-sandbox.fiskaltrust.cloud";
    public static String production_url = "https://receipts.fiskaltrust.cloud";
    /**
     * Receipt pages use the production address unless show_url is set to sandbox_url.
     */
    public static String show_url = production_url;
}
