/*
 * Lazily created singleton wrapping the app's default SharedPreferences with typed put and get
 * helpers; writes use apply, which updates memory at once and saves to disk in the background.
 */
package me.torvilix.epos;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Map;

public class SettingUtils {
	SharedPreferences prefs = null;

	private static SettingUtils settingUtilsInstance;
	
	private SettingUtils() {
		prefs = PreferenceManager.getDefaultSharedPreferences(ePOSApplication.context);
	}
	
	public static SettingUtils getInstance(){
		if(settingUtilsInstance==null){
			settingUtilsInstance=new SettingUtils();
		}
		return settingUtilsInstance;
	}
	
	public void putSetting(String key, String value){
		prefs.edit().putString(key, value).apply();
	}
	
	public void putSetting(String key, boolean value){
		prefs.edit().putBoolean(key, value).apply();
	}

	public void putSetting(String key, Long value){
		prefs.edit().putLong(key, value).apply();
	}
	
	public String getSetting(String key){
		return prefs.getString(key, "");
	}

	/**
	 * Fetches the default preferences again, the same store that prefs holds.
	 */
	public Map<String,?> getAll(){
		return PreferenceManager.getDefaultSharedPreferences(ePOSApplication.context).getAll();
	}
	
	public String getSetting(String key, String defaultValue){
		return prefs.getString(key, defaultValue);
	}
	/**
	 * Reads the value as a string and parses it as an int, with the Long default turned into text,
	 * e.g. 15L becomes "15" and returns 15; a non-numeric or out-of-range string, or a key stored
	 * with a non-string type, returns 0 rather than the default.
	 */
	public int getSetting(String key, Long defaultValue){
		int x = 0;
		try{
			x = Integer.parseInt(prefs.getString(key, ""+defaultValue));
		}catch(Exception e){
			x = 0;
			e.printStackTrace();
		}
		return x;
	}


	public boolean getSetting(String key, boolean defaultValue){
		return prefs.getBoolean(key, defaultValue);
	}
	
}
