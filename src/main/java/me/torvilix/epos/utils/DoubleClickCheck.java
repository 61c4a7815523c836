package me.torvilix.epos.utils;

/**
 * True for a click that follows the previous one within 500 ms.
 */
public class DoubleClickCheck {
	private static final long MIN_DELAY = 500;
	private static long lastClick = 0;

	public static synchronized boolean isFastClick() {
		long now = System.currentTimeMillis();
		boolean fast = now - lastClick < MIN_DELAY;
		// Every call moves the mark, so a run of fast clicks keeps counting as fast; the first
		// call is never fast.
		lastClick = now;
		return fast;
	}
}
