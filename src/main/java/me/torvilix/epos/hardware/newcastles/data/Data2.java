/*
 * Holds the inner response fields, with the nested transaction payload under data.
 */
package me.torvilix.epos.hardware.newcastles.data;

import me.torvilix.epos.hardware.newcastles.data.data.Data;

public class Data2 {
	public String EcrId;
	public CmdResult cmdResult;
	public String requestId;
	public String response;
	public Data data;
}
