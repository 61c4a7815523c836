/*
 * Holds already formatted name, quantity, total and percent text for one report row; the media
 * report puts a + or − sign in percent.
 */
package me.torvilix.epos.report;

public class NameQtyTotalLabel {

	public String name;

	public String qty;
	
	public String total;
	
	public String percent;
	
		
	public NameQtyTotalLabel() {
	}

	/**
	 * percent becomes an empty string.
	 */
	public NameQtyTotalLabel(String name, String qty, String total) {
		this.name = name;
		this.qty = qty;
		this.total= total;
		this.percent="";
	}

	public NameQtyTotalLabel(String name, String qty, String total,String percent) {
		this.name = name;
		this.qty = qty;
		this.total= total;
		this.percent= percent;
	}
	
}
