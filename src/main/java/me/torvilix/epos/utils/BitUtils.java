package me.torvilix.epos.utils;

/**
 * Flags kept as bits of a long: the bit argument is the flag's value (a power of two).
 */
public class BitUtils {
	public static boolean getBit(long value, long bit) {
		return (value & bit) == bit;
	}

	public static long setBit(long value, long bit) {
		return value | bit;
	}
}
