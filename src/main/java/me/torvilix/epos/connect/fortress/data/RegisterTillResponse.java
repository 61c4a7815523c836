/*
 * Till-registration reply in which every field, errorNumber included, is a String.
 */
package me.torvilix.epos.connect.fortress.data;

public class RegisterTillResponse {

	public String errorCode;
	public String errorDesc;
	public String errorNumber;
	public String tillIdentifier;
	public String tillPosID;
	public String uniqID;

}
