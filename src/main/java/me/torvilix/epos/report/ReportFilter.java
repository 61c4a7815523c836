/*
 * Holds one filter's from and to bounds as untyped Objects.
 */
package me.torvilix.epos.report;

public class ReportFilter {
	public Object from;
	public Object to;
}
