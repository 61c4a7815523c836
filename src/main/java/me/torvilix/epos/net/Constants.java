package me.torvilix.epos.net;

/**
 * The file sync between terminals: log tag, port and the folder the files go to.
 */
public class Constants {
	public static final String TAG = "SYNC";
	/**
	 * Not final, so the port and path can be set at runtime.
	 */
	public static int PORT = 8900;
	public static String SYNC_PATH = "/sdcard/r10sync/";
}
