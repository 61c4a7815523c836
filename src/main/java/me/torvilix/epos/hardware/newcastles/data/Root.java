/*
 * Top-level response wrapper: a message plus the Data2 body under key data.
 */
package me.torvilix.epos.hardware.newcastles.data;

import com.alibaba.fastjson.annotation.JSONField;

public class Root {
	public String message;
	@JSONField(name = "data")
	public Data2 data;
}
