package me.torvilix.epos.utils;

/**
 * Starts the given work on a new thread and returns the thread.
 */
public class ThreadUtils {
	/**
	 * Starts the thread before returning it, so the caller must not call start() again.
	 */
	public static Thread newThread(Runnable r) {
		Thread t = new Thread(r);
		t.start();
		return t;
	}

	/** A new thread of the given name for the work, not yet started. */
	public static Thread newThread(Runnable r, String name) {
		// Unlike newThread(Runnable), this one is not started; the caller must call start().
		return new Thread(r, name);
	}
}
