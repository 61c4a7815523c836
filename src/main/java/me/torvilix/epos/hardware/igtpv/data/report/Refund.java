/*
 * Same shape as Payment; Type.getTD uses it only when neither preauthorization nor payment is set.
 */
package me.torvilix.epos.hardware.igtpv.data.report;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.ArrayList;

public class Refund {
	@JSONField(name = "Amount")
	public String amount;
	@JSONField(name = "Indexes")
	public ArrayList<Integer> indexes;
	@JSONField(name = "Quantity")
	public int quantity;
}
