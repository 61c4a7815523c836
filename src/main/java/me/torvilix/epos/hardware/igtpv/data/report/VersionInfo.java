/*
 * Version and release strings, bound to the "Version" and "Release" keys.
 */
package me.torvilix.epos.hardware.igtpv.data.report;

import com.alibaba.fastjson.annotation.JSONField;

public class VersionInfo {
	@JSONField(name = "Version")
	public String version;
	@JSONField(name = "Release")
	public String release;
}
