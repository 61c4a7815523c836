package me.torvilix.epos.launcher;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host cannot end and relaunch its process: when the app asks for a restart (Utils.restart,
 * after a menu import or by the restart function) the launcher starts the app's login screen again
 * the way a new process would.
 */
@Implements(className = "me.torvilix.epos.Utils")
public class ShadowUtils {
	/**
	 * Both restart entry points only set this flag, and nothing in this class clears it.
	 */
	static boolean restartRequested;

	@Implementation
	protected static void restart() {
		restartRequested = true;
	}

	@Implementation
	protected static void restart2() {
		restartRequested = true;
	}
}
