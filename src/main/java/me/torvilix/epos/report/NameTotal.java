/*
 * Pairs a name with a numeric total.
 */
package me.torvilix.epos.report;

public class NameTotal {

	public String name;
	
	public double total;
	
	public NameTotal(String name, double total) {
		this.name = name;
		this.total= total;
	}
}
