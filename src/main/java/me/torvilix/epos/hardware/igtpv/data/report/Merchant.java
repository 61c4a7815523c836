/*
 * Holds merchant id, location and name, each bound by fastjson to a capitalized JSON key.
 */
package me.torvilix.epos.hardware.igtpv.data.report;

import com.alibaba.fastjson.annotation.JSONField;

public class Merchant {
	@JSONField(name = "Id")
	public String id;
	@JSONField(name = "Location")
	public String location;
	@JSONField(name = "Name")
	public String name;
}
