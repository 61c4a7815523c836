package me.torvilix.epos.security;

/**
 * Called when the security check has passed.
 */
public interface SecListener {
	/**
	 * Called only after an approved code or level, never on a wrong code or a cancel.
	 */
	public void ok();
}
