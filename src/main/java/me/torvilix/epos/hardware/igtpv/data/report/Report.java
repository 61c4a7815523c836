/*
 * Holds the operation and version info found under the "Operation" and "VersionInfo" keys.
 */
package me.torvilix.epos.hardware.igtpv.data.report;

import com.alibaba.fastjson.annotation.JSONField;

public class Report {
	@JSONField(name = "Operation")
	public Operation operation;
	@JSONField(name = "VersionInfo")
	public VersionInfo versionInfo;
	
}
