/*
 * Outermost object, holding an operation string and the Report beneath it.
 */
package me.torvilix.epos.hardware.igtpv.data.report;

public class ReportRoot {
	public String operation;
	public Report report;
}
