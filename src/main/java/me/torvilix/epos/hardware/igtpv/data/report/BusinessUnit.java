/*
 * Wraps the business unit number, read from the JSON key "Num".
 */
package me.torvilix.epos.hardware.igtpv.data.report;

import com.alibaba.fastjson.annotation.JSONField;

public class BusinessUnit {
	@JSONField(name = "Num")
	public int num;
}
