/*
 * Text form of a name and total; the empty constructor leaves both fields null.
 */
package me.torvilix.epos.report;

public class NameTotalLabel {

	public String name;
	
	public String total;
	
	public NameTotalLabel(String name, String total) {
		this.name = name;
		this.total= total;
	}
	
	public NameTotalLabel() {
		
	}
}
