/*
 * Config holder whose constructor gives analcode a non-null value, while data starts as null.
 */
package me.torvilix.epos.connect.guestline;

public class GuestLineConfig {

	public String data;
	public String analcode;
	
	public GuestLineConfig() {
		analcode = "";
	}
}
