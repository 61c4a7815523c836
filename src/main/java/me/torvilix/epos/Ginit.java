/*
 * Rewrites a stored WBOSTORENO of "1" to "001", the same value used as the default when it is
 * unset.
 */
package me.torvilix.epos;

import android.content.SharedPreferences;

public class Ginit {
    public static void init(SharedPreferences pref){

        if(pref.getString("WBOSTORENO","001").equalsIgnoreCase("1")){
            pref.edit().putString("WBOSTORENO","001").apply();
        }


    }
}
