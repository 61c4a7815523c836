// Stand-in for jsefa's FilterResult (not served on Maven Central): whether a line is read.
package net.sf.jsefa.common.lowlevel.filter;

public enum FilterResult {
	PASSED, FAILED
}
