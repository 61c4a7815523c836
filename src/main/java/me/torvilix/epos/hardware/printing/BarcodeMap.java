package me.torvilix.epos.hardware.printing;

import java.util.HashMap;

/**
 * The barcode each PLU was last scanned with, by PLU id, for the tickets to print.
 */
public class BarcodeMap {
	/**
	 * A later scan of the same PLU id replaces the earlier barcode.
	 */
	public static HashMap<Long, String> pluMap = new HashMap<Long, String>();
}
