package me.torvilix.epos.utils;

/**
 * Starts the given work on a new thread and returns the thread.
 */
public class ThreadUtils {
	public static Thread newThread(Runnable r) {
		Thread t = new Thread(r);
		t.start();
		return t;
	}
}
