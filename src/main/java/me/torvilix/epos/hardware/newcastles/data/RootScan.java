/*
 * Scan-response wrapper that pairs message with a DataScan body under key data.
 */
package me.torvilix.epos.hardware.newcastles.data;

import com.alibaba.fastjson.annotation.JSONField;

public class RootScan {
	public String message;
	@JSONField(name = "data")
	public DataScan data;
}
