/*
 * Has the same fields as Data2, except that data binds the JSON key data to ScanData.
 */
package me.torvilix.epos.hardware.newcastles.data;

import com.alibaba.fastjson.annotation.JSONField;

public class DataScan {
	public String EcrId;
	public CmdResult cmdResult;
	public String requestId;
	public String response;
	@JSONField(name = "data")
	public ScanData data;
}
