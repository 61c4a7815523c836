// Stand-in for jsefa's CsvConfiguration (not served on Maven Central): delimiter, line break,
// line filter and converters of a CSV reader.
package net.sf.jsefa.csv.config;

import net.sf.jsefa.common.converter.SimpleTypeConverterProvider;
import net.sf.jsefa.common.lowlevel.filter.LineFilter;

public class CsvConfiguration {
	private char fieldDelimiter = ';';
	private String lineBreak = "\n";
	private LineFilter lineFilter;
	private final SimpleTypeConverterProvider provider = new SimpleTypeConverterProvider();

	public void setFieldDelimiter(char fieldDelimiter) {
		this.fieldDelimiter = fieldDelimiter;
	}

	public char getFieldDelimiter() {
		return fieldDelimiter;
	}

	public void setLineBreak(String lineBreak) {
		this.lineBreak = lineBreak;
	}

	public String getLineBreak() {
		return lineBreak;
	}

	public void setLineFilter(LineFilter lineFilter) {
		this.lineFilter = lineFilter;
	}

	public LineFilter getLineFilter() {
		return lineFilter;
	}

	public SimpleTypeConverterProvider getSimpleTypeConverterProvider() {
		return provider;
	}
}
