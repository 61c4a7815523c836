/*
 * Pairs an operation's payload with its response code, which is kept as a string.
 */
package me.torvilix.epos.hardware.igtpv.data.report;

import com.alibaba.fastjson.annotation.JSONField;

public class Operation {
	@JSONField(name = "Payload")
	public Payload payload;
	@JSONField(name = "ResponseCode")
	public String responseCode;
}
