/*
 * ORMLite entity stored in table "orderpay", recording one payment against an Order through the
 * orderid foreign column, which fastjson does not serialize. It holds data only: amount, payment
 * id, type, taker, void details, and the response and vendor text.
 */
package me.torvilix.epos.data;

import com.alibaba.fastjson.annotation.JSONField;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;

@DatabaseTable(tableName = "orderpay")
public class OrderTender implements Serializable  {
	public static int TYPE_CHARGE = 0;
	public static int TYPE_BEFORE_SPLIT = 2;
	@JSONField(serialize=false)
	@DatabaseField(columnName = "orderid", foreign = true)
	public Order order;
	@DatabaseField(id=true)
	public Long id;
	@DatabaseField
	public String name = "";
	@DatabaseField
	public String sn = "";
	@DatabaseField
	public Double total = 0d;
	@DatabaseField
	public Boolean isPercent;
	/**
	 * Defaults to true, unlike OrderTax where isTender starts false.
	 */
	@DatabaseField
	public boolean isTender = true;
	@DatabaseField
	public Long payID = 0l;
	@DatabaseField
	public Long reportGroup = 0l;
	@DatabaseField
	public Date orderTime = new Date(System.currentTimeMillis());
	@DatabaseField
	public Double value = 0d;
	@DatabaseField
	public Long type = 0l;
	@DatabaseField
	public Long employee_id;
	@DatabaseField
	public String employee_name;
	@DatabaseField(index=true)
	public int termID ;
	@DatabaseField
	public Long void_by_id;
	@DatabaseField
	public String void_by_name;
	@DatabaseField
	public Long void_action_id;
	@DatabaseField
	public Date void_time;
	/**
	 * response and vendor start as empty strings, not null.
	 */
	@DatabaseField
	public String response = "";
	@DatabaseField
	public String vendor = "";
	
	
	/**
	 * ORMLite builds rows through this no-argument constructor.
	 */
	public OrderTender() {
	}
}
