// Stand-in for jsefa's LineFilter (not served on Maven Central): decides which lines are read.
package net.sf.jsefa.common.lowlevel.filter;

public interface LineFilter {
	FilterResult filter(String line, int lineNumber, boolean isLast, boolean parseFailed);
}
