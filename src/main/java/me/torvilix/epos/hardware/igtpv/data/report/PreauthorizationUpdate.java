/*
 * Same shape as Payment; Type.getTD checks this last, so it is used only when every other kind is
 * null.
 */
package me.torvilix.epos.hardware.igtpv.data.report;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.ArrayList;

public class PreauthorizationUpdate {
	@JSONField(name = "Amount")
	public String amount;
	@JSONField(name = "Indexes")
	public ArrayList<Integer> indexes;
	@JSONField(name = "Quantity")
	public int quantity;
}
