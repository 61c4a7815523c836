package com.valrefen.poilib.storage;

/**
 * Key names shared by callers of LocalStorageHelper. Readers and writers must use the same
 * constant for a value to be found again.
 */
public class SettingKeys {

	// pnsid key
    public static final String PNSID = "pnsid";
	// rrno tied to lane
	public static final String RRNO = "rrno";
	// key index
	public static final String KEYINDEX = "keyidx";
	// The key used to retrieve session keys
	public static final String SESSION_KEYS = "sessionKeys";

	// Cannot instantiate this class
	private SettingKeys(){
	}


}
