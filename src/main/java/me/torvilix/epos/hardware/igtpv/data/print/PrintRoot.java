/*
 * Describes a print job as an ordered list of rows plus job-level print settings.
 */
package me.torvilix.epos.hardware.igtpv.data.print;

import java.util.ArrayList;

public class PrintRoot {
	public ArrayList<Row> rows;
	public boolean advancePaper;
	public String typeFace;
	public int grayLevel;
	public int letterSpacing;
}
