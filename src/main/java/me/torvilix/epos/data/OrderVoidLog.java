/*
 * ORMLite entity in table "ordervoidlog", also written by Jackson XML as a LINE_ITEM element,
 * recording a voided order line. It carries the same item fields as Orderitem plus who voided it,
 * who approved it, when, and the reason. Lines form a tree: a child's parent_index equals its
 * parent's itemIndex, and getSubitem gathers the direct children from the order's voids list. The
 * constructor seeds itemIndex from the clock.
 */
package me.torvilix.epos.data;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import me.torvilix.epos.ePOSApplication;

@JacksonXmlRootElement(localName = "LINE_ITEM")
@DatabaseTable(tableName = "ordervoidlog")
public class OrderVoidLog implements Serializable {
	@DatabaseField(columnName = "orderid", foreign = true, index=true  )
	public Order order;
	/**
	 * Only an ordinary column here; voidID is the primary key, so id is not kept unique by this
	 * mapping.
	 */
	@DatabaseField
	public Long id;
	@DatabaseField(id=true)
	public Long voidID;
	@DatabaseField
	@JacksonXmlProperty(localName = "ITEM_TYPE")
	public String itemType = "PLU";
	@DatabaseField
	@JacksonXmlProperty(localName = "ITEM_ID")
	public Long itemID = 0l;
	@DatabaseField
	@JacksonXmlProperty(localName = "ITEM_DESC")
	public String name = "";
	@DatabaseField
	@JacksonXmlProperty(localName = "PRICE")
	public Double price = 0d;
	@DatabaseField
	public Double linetotal = 0d;
	@DatabaseField
	@JacksonXmlProperty(localName = "QTY")
	public  double qty= 1;
	@DatabaseField
	@JacksonXmlProperty(localName = "ITEM_INDEX")
	public Long itemIndex = 0l;
	@DatabaseField
	@JacksonXmlProperty(localName = "MODIFIER_LEVEL")
	public Long modifierLevel = 0l;
	@DatabaseField
	@JacksonXmlProperty(localName = "WEIGHT")
	public double weight = 0;
	@DatabaseField
	@JacksonXmlProperty(localName = "SEAT")
	public Long seat = 1l;
	@JsonIgnore
	@DatabaseField
	public boolean isNewItem = false;
	@DatabaseField
	public boolean isPrinted = false;
	/**
	 * Default -1 marks a line with no parent; the time-based itemIndex values set by the
	 * constructor are positive, so a default line is no line's child.
	 */
	@JsonIgnore
	@DatabaseField
	public Long parent_index = -1l;
	@DatabaseField
	public Long status = 0l;
	@JsonIgnore
	@DatabaseField
	public Long department_id = 1l;
	@JsonIgnore
	@DatabaseField
	public Long majorgroup_id = -1l;
	@DatabaseField
	public Date recordTime = new Date(System.currentTimeMillis());;
	@DatabaseField
	public Boolean isVoided = false;
	@DatabaseField
	public int serviceRound = 1;
	@DatabaseField
	public Double vat = 0d;
	@DatabaseField
	public long discID = 0;
	@DatabaseField
	public Double discAmount = 0d;
	public String discName = "";
	@DatabaseField
	public Long employee_id;
	@DatabaseField
	public String employee_name;
	@DatabaseField(index=true)
	public int termID ;
	@DatabaseField
	public Date voidTime = new Date(System.currentTimeMillis());
	@DatabaseField
	public String response = "";
	@DatabaseField
	public Long approvedByID;
	@DatabaseField
	public String approvedByName;
	@DatabaseField
	public int splitinput = 0;
	@DatabaseField
	public Double splitamt = 0d;
	@DatabaseField
	public Long voidType;
	@DatabaseField
	public Long voidReasonID;
	@DatabaseField
	public Long voidByID;
	@DatabaseField
	public String voidByName;
	@DatabaseField
	public String voidReason;
	@DatabaseField
	public String callNo = "";


	@JSONField(serialize=false)
	public List<OrderVoidLog> getSubitem(){
		// Falling back to the current order also stores it in the order field, so later calls keep
		// using that order.
		if(order==null)
			order = ePOSApplication.getCurrentOrder();
		List items = new ArrayList<OrderVoidLog>();
		// Children are searched among the order's void logs only, not its live order items.
		List<OrderVoidLog> os = order.voids;
		for(int i=0; i<os.size(); i++){
			OrderVoidLog ol = os.get(i);
			// Comparing longValue() avoids Long reference equality; a null parent_index or
			// itemIndex would throw here.
			if(ol.parent_index.longValue()==itemIndex.longValue())
				items.add(ol);
		}
		return items;
	}

	public OrderVoidLog() {
		// Unlike Orderitem, the index is the current time in milliseconds, so two logs made within
		// the same millisecond share an index.
		itemIndex = System.currentTimeMillis();
	}
	
	
}
