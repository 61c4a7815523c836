// Stand-in for jsefa's SimpleTypeConverter (not served on Maven Central): turns a column's text
// into a field value.
package net.sf.jsefa.common.converter;

public interface SimpleTypeConverter {
	Object fromString(String value);

	String toString(Object value);
}
