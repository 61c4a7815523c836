package me.torvilix.epos.utils;

import net.sf.jsefa.common.converter.SimpleTypeConverter;

/**
 * CSV numbers of the back-office file; an empty column is 0.
 */
public class DoubleConverter implements SimpleTypeConverter {
	public Object fromString(String value) {
		if (value == null || value.trim().length() == 0)
			return 0d;
		// Text that is not a number throws NumberFormatException.
		return Double.valueOf(value.trim());
	}

	public String toString(Object value) {
		return value == null ? "" : value.toString();
	}
}
