/*
 * Holds a named quantity and amount, with an optional net value, and gives the amount as a
 * percentage of the shared static ttlAmt.
 */
package me.torvilix.epos.report;

public class NameQtyTotal {

	public String name;

	public double qty;
	
	public double total;
	
	public Double net;
	
	/**
	 * One value for all instances; getPercent returns 0 while it is zero, else e.g. total 25 of
	 * 200 gives 12.5.
	 */
	public static double ttlAmt;
	
	public NameQtyTotal(String name, double qty, double total) {
		this.name = name;
		this.qty = qty;
		this.total= total;
	}

	public NameQtyTotal(String name, double qty, double total, double net) {
		this.name = name;
		this.qty = qty;
		this.total= total;
		this.net =net;
	}
	
	public double getPercent() {
		if(ttlAmt ==0) return 0;
		return total/ttlAmt*100;
	}
}
