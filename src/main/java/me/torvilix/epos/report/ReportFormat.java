/*
 * Wraps a list of display rows, keeping the reference the caller passes in.
 */
package me.torvilix.epos.report;

import java.util.List;

import me.torvilix.epos.ui.activity.MultipleItem;

public class ReportFormat {

	public List<MultipleItem> datas;
	public ReportFormat(List<MultipleItem> datas){
		this.datas =  datas;
	}
}
