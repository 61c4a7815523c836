/*
 * Totals for payments: the amount as a string, a count, and a list of integer indexes; Type.getTD
 * copies these into a TypeDetail.
 */
package me.torvilix.epos.hardware.igtpv.data.report;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.ArrayList;

public class Payment {
	@JSONField(name = "Amount")
	public String amount;
	@JSONField(name = "Indexes")
	public ArrayList<Integer> indexes;
	@JSONField(name = "Quantity")
	public int quantity;
}
