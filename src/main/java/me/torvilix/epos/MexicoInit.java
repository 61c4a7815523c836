/*
 * Writes a fixed set of store, upload, currency, display and card preference values, plus the LP1
 * to LP8 keys, into the given SharedPreferences, overwriting whatever those keys held.
 */
package me.torvilix.epos;

import android.content.SharedPreferences;

public class MexicoInit {
    /**
     * Each value uses its own editor and apply call, so the writes are queued one by one and saved
     * asynchronously; CARDPARK is written twice with the same false value.
     */
    public static void init(SharedPreferences prefs) {
        prefs.edit().putString("WBOSITENAME", "f1mexico").apply();
        prefs.edit().putString("WBOSTORENO", "001").apply();
        prefs.edit().putBoolean("SKIPUPLOADWBO", false).apply();
        prefs.edit().putBoolean("UPWBOZIP", true).apply();
        // ZIPMINS is stored as the string 5 rather than a number, so readers must use getString
        // for it.
        prefs.edit().putString("ZIPMINS", "5").apply();
        prefs.edit().putBoolean("DEBUGMODE", false).apply();
        prefs.edit().putBoolean("QUICKPRICECHANGE", false).apply();
        prefs.edit().putBoolean("EODZSKIPOPEN", true).apply();
        prefs.edit().putString("CURRENCYCODE", "MXN").apply();
        prefs.edit().putBoolean("CARDPARK", false).apply();
        prefs.edit().putString("POLEDISPLAYTYPE", "POSMEDIA").apply();
        prefs.edit().putString("CREDITCARDVENDOR", "Other").apply();
        prefs.edit().putString("UPDATEAPKNAME", "wpleo.apk").apply();
        prefs.edit().putBoolean("CARDPARK", false).apply();
        prefs.edit().putBoolean("CARDVERIFY", false).apply();

        // The LP1 to LP8 keys form one numbered series; only the first gets a value other than N.
        prefs.edit().putString("LP1", "bt").apply();
        prefs.edit().putString("LP2", "N").apply();
        prefs.edit().putString("LP3", "N").apply();
        prefs.edit().putString("LP4", "N").apply();
        prefs.edit().putString("LP5", "N").apply();
        prefs.edit().putString("LP6", "N").apply();
        prefs.edit().putString("LP7", "N").apply();
        prefs.edit().putString("LP8", "N").apply();
        prefs.edit().putBoolean("HAVECLOCKIO", false).apply();
        prefs.edit().putBoolean("HASDALLASKEY", false).apply();
        prefs.edit().putBoolean("DKAUTOHOLD", false).apply();

    }
}
