/*
 * Logs a fixed init-type message and changes no settings.
 */
package me.torvilix.epos;

import android.content.SharedPreferences;
import android.util.Log;

public class SettingInit {
	public static void init(SharedPreferences prefs){
		Log.e("FTRUST","init_type is NONE");
	}
}
