/*
 * Writes a fixed set of preference values for a deployment into SharedPreferences, overwriting any
 * existing values under the same keys. The name "t2.apk", compared case-insensitively, turns
 * SKIPUPLOADWBO and QUICKPRICECHANGE on. Any other name turns them off. Every value comes from its
 * own edit() and apply(), so the writes are saved asynchronously.
 */
package me.torvilix.epos;

import android.content.SharedPreferences;

public class WWLTokenInit {

    public static void init(SharedPreferences p){
        // The one-argument form uses "token.apk", which takes the non-"t2.apk" branches.
        init(p, "token.apk");
    }
    public static void init(SharedPreferences p, String APKNAME){
        p.edit().putString("WBOSITENAME","wwl").apply();

         if(APKNAME.equalsIgnoreCase("t2.apk")) {
            p.edit().putBoolean("SKIPUPLOADWBO",true).apply();
        } else {
            p.edit().putBoolean("SKIPUPLOADWBO",false).apply();
        }


        p.edit().putBoolean("UPWBOZIP",true).apply();
        p.edit().putString("ZIPMINS","5").apply();
        p.edit().putBoolean("DEBUGMODE",false).apply();

        if(APKNAME.equalsIgnoreCase("t2.apk")) {
            p.edit().putBoolean("QUICKPRICECHANGE",true).apply();
        } else {
            p.edit().putBoolean("QUICKPRICECHANGE",false).apply();
        }

        p.edit().putBoolean("EODZSKIPOPEN",true).apply();
        p.edit().putString("CURRENCYCODE","GBP").apply();
        p.edit().putString("POLEDISPLAYTYPE","POSMEDIA").apply();
        p.edit().putString("CREDITCARDVENDOR","Global").apply();
        // Stores the APK name exactly as given, keeping its original case.
        p.edit().putString("UPDATEAPKNAME",APKNAME).apply();
        p.edit().putBoolean("WWLMODE",true).apply();
        p.edit().putString("LP1","com1").apply();
        p.edit().putString("LP2","com2").apply();
        p.edit().putString("LP3","N").apply();
        p.edit().putString("LP4","N").apply();
        p.edit().putString("LP5","N").apply();
        p.edit().putString("LP6","N").apply();
        p.edit().putString("LP7","N").apply();
        p.edit().putString("LP8","N").apply();
        p.edit().putBoolean("HAVECLOCKIO",false).apply();
        p.edit().putBoolean("HASDALLASKEY",false).apply();
        p.edit().putBoolean("DKAUTOHOLD",false).apply();

    }
}
