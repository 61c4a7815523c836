/*
 * Holds one report line's type, name, quantity, total and percent in package-private fields.
 */
package me.torvilix.epos.report;

public class ReportLine {

	int type;
	String name;
	double qty;
	double total;
	double percent;
}
