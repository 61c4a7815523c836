package me.torvilix.epos.utils;

/**
 * Flags kept as the bits of a long; bit is the bit number (0 is the lowest bit).
 */
public class BitUtils {
	public static boolean getBit(long value, int bit) {
		return ((value >> bit) & 1L) == 1L;
	}

	public static long setBit(long value, int bit) {
		return setBit(value, bit, true);
	}

	public static long setBit(long value, int bit, boolean on) {
		// setBit(5, 1) gives 7; setBit(5, 0, false) gives 4.
		return on ? value | (1L << bit) : value & ~(1L << bit);
	}
}
