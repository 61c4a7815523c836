/*
 * Holds the service area that is selected for the whole app. getSA returns its ID as text, or "N"
 * when no area is selected, and getSAID returns -1 in that case.
 */
package me.torvilix.epos.area;

public class AreaConfig {

	public static Area currentArea;
	public int ID = 0;
	
	public static String getSA(){
		if(currentArea == null)return "N";
		return "" + currentArea.ID;
	}
	
	public static int getSAID(){
		if(currentArea == null)return -1;
		return currentArea.ID;
	}
	
}
