/*
 * Session date as text and its number, from "Date" and "Number".
 */
package me.torvilix.epos.hardware.igtpv.data.report;

import com.alibaba.fastjson.annotation.JSONField;

public class Session {
	@JSONField(name = "Date")
	public String date;
	@JSONField(name = "Number")
	public int number;
}
