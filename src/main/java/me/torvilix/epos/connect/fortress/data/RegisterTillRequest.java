/*
 * Till-registration request whose capitalised field names are used directly as keys.
 */
package me.torvilix.epos.connect.fortress.data;

public class RegisterTillRequest {
	public String TillCategory;
	public String TillDescription;
	public String TillIdentifier;
	public String TillSubCategory;
	public String UniqID;

}
