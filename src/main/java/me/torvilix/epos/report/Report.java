/*
 * Declares what each report provides: a name, text lines, display rows, and rows rebuilt from
 * named filters.
 */
package me.torvilix.epos.report;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;

import me.torvilix.epos.ui.activity.MultipleItem;

public interface Report {

	DecimalFormat DF = new DecimalFormat("###0.00;-###0.00");

	public String getName();
	public List<String> drawReport();
	public List<MultipleItem> getReport();
	public List<MultipleItem> genReport(HashMap<String, ReportFilter> selects);
}
