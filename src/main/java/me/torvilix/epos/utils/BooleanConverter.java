package me.torvilix.epos.utils;

import net.sf.jsefa.common.converter.SimpleTypeConverter;

/**
 * CSV flags of the back-office file: "1", "Y", "T" and "true" are true, anything else false.
 */
public class BooleanConverter implements SimpleTypeConverter {
	public Object fromString(String value) {
		// A missing column reads as false.
		if (value == null)
			return false;
		String v = value.trim();
		return v.equals("1") || v.equalsIgnoreCase("Y") || v.equalsIgnoreCase("T") || v.equalsIgnoreCase("true");
	}

	public String toString(Object value) {
		// Writes only "1" or "0", so a "Y" read in comes back out as "1".
		return Boolean.TRUE.equals(value) ? "1" : "0";
	}
}
