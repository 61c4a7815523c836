/*
 * Plain holder for revenue and transaction count per media and terminal.
 */
package me.torvilix.epos.report;

public class SalesByMedia {
	public String media;
	public String terminal;
	public double rev;
	public double ntrans;
}
