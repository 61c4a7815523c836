/*
 * Wraps a list of display rows, keeping the same list reference it was given.
 */
package me.torvilix.epos.report;

import java.util.List;

import me.torvilix.epos.ui.activity.MultipleItem;

public class ReportFlexFormat {

	public List<MultipleItem> datas;
	public ReportFlexFormat(List<MultipleItem> datas){
		this.datas =  datas;
	}
}
