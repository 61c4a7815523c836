/*
 * Keeps the given list of display rows in a public field.
 */
package me.torvilix.epos.report;

import java.util.List;

import me.torvilix.epos.ui.activity.MultipleItem;

public class ReportNCSFormat {

	public List<MultipleItem> datas;
	public ReportNCSFormat(List<MultipleItem> datas){
		this.datas =  datas;
	}
}
