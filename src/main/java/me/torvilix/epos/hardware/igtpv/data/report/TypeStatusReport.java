/*
 * Status report totals: an amount string, a quantity, and a list of Type entries, each readable
 * with Type.getTD.
 */
package me.torvilix.epos.hardware.igtpv.data.report;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.ArrayList;

public class TypeStatusReport {
	@JSONField(name = "Amount")
	public String amount;
	@JSONField(name = "Types")
	public ArrayList<Type> types;
	@JSONField(name = "Quantity")
	public int quantity;

}
