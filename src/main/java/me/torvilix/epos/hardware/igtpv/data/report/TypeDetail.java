/*
 * Flattened amount, quantity and indexes for one kind, as built by Type.getTD.
 */
package me.torvilix.epos.hardware.igtpv.data.report;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.ArrayList;

public class TypeDetail {
	@JSONField(name = "Amount")
	public String amount;
	@JSONField(name = "Quantity")
	public int quantity;
	@JSONField(name = "Indexes")
	public ArrayList<Integer> indexes;
	/**
	 * Not JSON-annotated; holds the source class's simple name.
	 */
	public String name;
	/**
	 * Keeps the given list itself, not a copy, so changes to it also show through this object.
	 */
	public TypeDetail(ArrayList<Integer> indexes,int quantity,String amount,String name) {
		this.indexes = indexes;
		this.quantity = quantity;
		this.amount = amount;
		this.name = name;
	}
}
