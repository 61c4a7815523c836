/*
 * Same shape as Payment; Type.getTD checks this field before all others and copies its values into
 * a TypeDetail.
 */
package me.torvilix.epos.hardware.igtpv.data.report;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.ArrayList;

public class Preauthorization {
	@JSONField(name = "Amount")
	public String amount;
	@JSONField(name = "Indexes")
	public ArrayList<Integer> indexes;
	@JSONField(name = "Quantity")
	public int quantity;
}
