/*
 * Holds one point-of-sale order: a row of the ordermain table (ORMLite) that can also be written
 * as XML (Jackson) and JSON (fastjson), with child lists of items, tickets, taxes, financial
 * lines, tenders and void logs. The total methods walk those lists. getTotal(true) refreshes every
 * item line, sums items and tickets into subTotal, then recomputes and stores each tax and
 * financial total, and caches the result in orderTotal. Balance, change and split amounts compare
 * that total with the tender amounts. Service charge, GST and rounding lines are added to
 * orderFinancials from global settings in ePOSApplication, and status is a bit field read and
 * written through BitUtils.
 */
package me.torvilix.epos.data;

import android.util.Log;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import me.torvilix.epos.area.AreaConfig;
import me.torvilix.epos.area.AreaManager;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.utils.BitUtils;

/**
 * Only the fields marked with JacksonXmlProperty get explicit XML names; the root element is
 * ORDERMAIN.
 */
@JacksonXmlRootElement(localName = "ORDERMAIN")
@DatabaseTable(tableName = "ordermain")
public class Order implements Serializable{
	/**
	 * isEmpty treats a non-null id as an existing order and returns false whatever the lists hold.
	 */
	@JacksonXmlProperty(localName = "ID")
	@DatabaseField(id = true)
	public Long id;

	/**
	 * Two decimals, with a leading minus for negatives; needRounding reads the last character of
	 * this format.
	 */
	@JSONField(serialize=false)
	public static DecimalFormat DF = new DecimalFormat("###0.00;-###0.00");

	/**
	 * Values for orderType, whose default of 1 matches TABLE_TYPE.
	 */
	public static int BAR_TAB_TYPE = 11;
	public static int TABLE_TYPE = 1;

	/**
	 * Of these, only TS_IS_LOCKED is read here, and isLocked tests it as a bit of status, not of
	 * ts.
	 */
	public static int TS_IS_NORMAL = 1;
	public static int TS_IS_CLOSING = 2;
	public static int TS_IS_LOCKED = 3;

	/**
	 * Bit positions within status, used through getStatusBit and setStatusBit;
	 * STATUS_CHARGE_ACCOUNT gates getVIPAccountNumber and STATUS_DISABLE_SERVICE_CHARGE makes
	 * getSubTotal4SC return 0.
	 */
	public static int STATUS_GUESTLINE_PAID = 9;
	public static int STATUS_GUESTLINE_ZED = 8;
	public static int STATUS_VERIFY_CARD = 7;
	public static int STATUS_GUEST_COVER_SET = 10;
	public static int STATUS_DISABLE_SERVICE_CHARGE = 11;
	public static int STATUS_FCC_OFFLINE = 12; //when fcc no connection
	public static int STATUS_MASTER_CARD = 13;
	public static int STATUS_CHARGE_ACCOUNT = 5;
	public static int STATUS_SPLIT_PAY = 14;
	public static int STATUS_CARD_PROCESSED = 4;
	/**
	 * A null status is read as 0 by getStatusBit and setStatusBit, and both write that 0 back.
	 */
	@DatabaseField
	public Long status;
	@JacksonXmlProperty(localName = "TABLE_NUMBER")
	@DatabaseField
	public String tableID;
	/**
	 * isNotTableOrTab and getSubTotal4SC treat an empty string here as absent, but
	 * alreadyTableOrBarTab counts any non-null value as set.
	 */
	@JsonIgnore
	@DatabaseField
    public String tableName;
	@DatabaseField
    public String tabName;
	@DatabaseField
    public String lastByStaffName;
	@DatabaseField
    public Date lastTime;
	@DatabaseField
	public String startByStaffName;

	@DatabaseField
	public Date startTime = new Date(); //order startTime
	
	@JsonIgnore
	@DatabaseField(index = true)
	public Long orderType = 1L;

	@JsonIgnore
	@DatabaseField
	public Long serviceRound = 0L;
	
	
	/**
	 * Compared with ePOSApplication.SCGC to decide whether a service charge applies;
	 * closeZeroOrder sets it to 0.
	 */
	@JsonIgnore
	@DatabaseField
	public Long guests = 1L;
	
	//running payments
	@DatabaseField
	public Double orderTotal = 0.0d;
	
	/**
	 * Written by getTotal(true) and getSubTotal from the items and tickets only, before taxes and
	 * financial lines.
	 */
	@DatabaseField
	public Double subTotal = 0.0d;

	/**
	 * Neither stored nor serialized; the constructor resets it to null.
	 */
	@JSONField(serialize=false)
	@JsonIgnore
	public Totals total = null;
	
	@DatabaseField
	public Boolean isClosed;
	@DatabaseField
	public Date closeTime;
	
	/**
	 * Staff and terminal ids default to 1 until newOrder or closeOrder stamps the real ones.
	 */
	@DatabaseField
	public long startByStaffID = 1l;

	@DatabaseField
	public long closeByStaffID = 1l;
	@DatabaseField
	public String closeByStaffName;
	@DatabaseField
	public long startByTermID = 1l;
	@DatabaseField
	public long closeByTermID;

	@DatabaseField
	public int usingTermID;

	@DatabaseField
	public String vipID;
	
	@DatabaseField
	public String remark;
	
	@DatabaseField
	public double gratuity;
	
	/**
	 * Not a database column; the constructor sets it to null.
	 */
	public Long ts; //table status

	@DatabaseField
	public Long splitID;

	@DatabaseField
	public String callNo;

	public boolean is_refund = false;


	/**
	 * Flat list in which modifier items carry a parent_index equal to their parent's itemIndex;
	 * getParent and appendOrder rely on this link.
	 */
	@JacksonXmlElementWrapper(localName = "ITEMS")
	@JacksonXmlProperty(localName = "LINE_ITEM")
	public List<Orderitem> orderitems;
	@JsonIgnore
    public List<Orderticket> ordertickets;
	@JsonIgnore
    public List<OrderTax> ordertaxs;
	@JsonIgnore
    public List<OrderVoidLog> voids;
	@JsonIgnore
    public List<OrderPayVoidLog> payVoids;
	@JsonIgnore
    public List<OrderTender> orderTenders;

	@JsonIgnore
	public List<OrderFinancial> orderFinancials;

	@DatabaseField
	public String response;

	public String cmd;
	@DatabaseField
	public int splitinput = 0;
	@DatabaseField
	public Double splitamt = 0d;

	@DatabaseField
	public long lastByStaffID = 1l;
	@DatabaseField
	public int areaID = 0;
	@DatabaseField
	public int printCount = 0;

	public boolean isReprint = false;
	public boolean onlyReciept = false;
	public boolean onlyTicket = true;
	public boolean recieptPrinted = false;
	public int language = 0;
	public String oldTable = "";

	/**
	 * Neither list is written by fastjson; isEmpty counts only orderVoids entries that already
	 * have an id.
	 */
	@JSONField(serialize=false)
	public List<String> cnts = new ArrayList<>();
	@JSONField(serialize=false)
	public List<Orderitem> orderVoids = new ArrayList<>();
	public List<OrderTender> orderTenderVoids = new ArrayList<>();
	public List<OrderFinancial> orderFinancialVoids = new ArrayList<>();

	/**
	 * Every child list is allocated here, because most total methods loop over them without a null
	 * check; the capacities are only size hints.
	 */
	public Order() {		
		total = null;
		is_refund = false;
		ts = null;
		startTime = new Date();

		orderitems = new ArrayList<Orderitem>(200);
		ordertickets = new ArrayList<Orderticket>(200);
		ordertaxs = new ArrayList<OrderTax>(200);
		voids = new ArrayList<OrderVoidLog>(10);
		payVoids = new ArrayList<OrderPayVoidLog>(10);
		
		orderTenders = new ArrayList<OrderTender>(10);
		
		orderFinancials = new ArrayList<OrderFinancial>(10);
	}

	@JSONField(serialize=false)
	public long getLastIndex(){
		List<Orderitem> items = this.orderitems;
		
		if(items==null){
			items = new ArrayList<Orderitem>();
		}
		long idx = 1L;
		for(int i=0; i<items.size(); i++){
			Orderitem oi = items.get(i);
			if(oi.itemIndex>=idx){
				idx=(oi.itemIndex+1);
			}
		}
		return idx;
	}
	
	/**
	 * Returns true only when there are no items, tickets or taxes, no stored void log or stored
	 * voided item, and no id; tenders and financial lines are not consulted.
	 */
	@JSONField(serialize=false)
	public boolean isEmpty(){
		//precheck all no id
		
		if(this.orderitems.size()>0)return false;
		if(isVoidsNotEmpty(this.voids))return false;
		if(this.ordertickets.size()>0)return false;
		if(this.ordertaxs.size()>0)return false;
		if(isOrderVoidsNotEmpty(this.orderVoids))return false;
		if(id!=null)return false;				
		
		return true;
	}
	/**
	 * True when at least one entry has an id; entries with a null id do not make the list count as
	 * non-empty.
	 */
	private boolean isVoidsNotEmpty(List<OrderVoidLog> list){
		if(list.size()==0)return false;
		//according to logs push to server
		boolean b = false;
		for(int i=0; i<list.size(); i++){
			if(list.get(i).id!=null) b = true;
		}
		return b;
	}
	private boolean isOrderVoidsNotEmpty(List<Orderitem> list){
		if(list.size()==0)return false;
		//according to logs push to server
		boolean b = false;
		for(int i=0; i<list.size(); i++){
			if(list.get(i).id!=null) b = true;
		}
		return b;
	}	

	public Long getID(){
		return this.id;
	}
	
	//check NEW OI
	private boolean hasNewOIItem(){
		// Any item with a null id counts as new; a null item list is replaced by an empty one, and
		// an exception is printed and gives false.
		try{
			if(orderitems==null) orderitems = new ArrayList<>();
			for(int i=0; i<orderitems.size(); i++){
				Orderitem item = orderitems.get(i);
				if(item.id==null) return true;
			}
		}catch(Exception ex){ex.printStackTrace();}
		return false;
	}
		
	/**
	 * Only when the STATUS_CHARGE_ACCOUNT bit is set, returns the second comma-separated part of
	 * vipID, so "12,ACC7" gives "ACC7"; a null vipID or a missing second part is caught and gives
	 * "".
	 */
	public String getVIPAccountNumber() {
		if(this.getStatusBit(Order.STATUS_CHARGE_ACCOUNT)){
			try{
				return this.vipID.split(",")[1];
			}catch(Exception ex){return "";}
		}else{
			return "";
		}
	}

	/**
	 * e must not be null; closeByStaffName is not set here.
	 */
	public void closeOrder(Employee e){
		this.isClosed = true;
		this.closeTime = new Date();

		this.closeByStaffID = e.recordID;
		this.closeByTermID = ePOSApplication.termID;		
	}

	public double getSplitAmt(){
		// getTotal() recomputes and caches the totals first; tenders whose type has the
		// TYPE_BEFORE_SPLIT bit are then subtracted, so a 50.00 order with a 20.00 pre-split
		// tender gives 30.00.
		double total = getTotal();
		List<OrderTender> tds = this.orderTenders;
		for(int i=0; i<tds.size(); i++){
			OrderTender td = tds.get(i);
			if(BitUtils.getBit(td.type, OrderTender.TYPE_BEFORE_SPLIT)) {
				total -= td.total;
			}
		}
		return total;
	}

	public void closeZeroOrder(Employee e){		
		closeOrder(e);
		// orderTotal and subTotal are zeroed directly, so a later getTotal(true) recomputes them
		// from the lines.
		this.orderTotal = this.subTotal = 0d;		
		this.guests = 0L;
	}
	
	@JSONField(serialize=false)
	public double getBalance(){
		// Recomputed total minus every tender amount, passed through BeeScale.getValue; getTotal
		// here also rewrites orderTotal, subTotal and the tax and financial totals.
		return BeeScale.getValue(this.getTotal() - this.getTdrTotal());
	}
	
	public boolean isZeroBalance(){
		// A balance from 0 up to 0.00001 counts as zero; any negative balance, such as -0.01 after
		// overpaying, does not.
		double d = getBalance();
		if(d<=0.00001 && d>=0.000d) return true;
		return false;
	}
	
	@JSONField(serialize=false)
	public double calcBalance(){
		// Uses calcTotal, so orderTotal, subTotal and the stored tax totals are left unchanged.
		return this.calcTotal() - this.getTdrTotal();
	}
	
	@JSONField(serialize=false)
	public int getTotalItemCount(){
		int total = 0;
		for(int i=0; i<this.orderitems.size(); i++){
			Orderitem oi = this.orderitems.get(i);
			// Only top-level lines (modifierLevel 0) add their quantity, so modifiers do not
			// inflate the count.
			if(oi.modifierLevel==0) total+=oi.qty;
		}
		return total;
	}
	
	@JSONField(serialize=false)
	public boolean isLocked(){
		if(this.status!=null) return BitUtils.getBit(this.status, TS_IS_LOCKED);
		return false;
	}
	@JSONField(serialize=false)
	public OrderTender getLastTender(){
		if(orderTenders==null) return null;
		int len = orderTenders.size();
		if(len==0) return null;
		return orderTenders.get(len - 1);
	}

	@JSONField(serialize=false)
	public double getLastTenderTotal(){
		// With no tenders this falls back to the recomputed order total, which also refreshes the
		// cached totals.
		if(orderTenders==null) return getTotal();
		int len = orderTenders.size();
		if(len==0) return getTotal();
		return orderTenders.get(len - 1).total;
	}

	public void clearLastTender(){
		// Removes the most recently added tender; nothing happens on a null or empty list.
		if(orderTenders==null) return;
		int len = orderTenders.size();
		if(len<=0) return;
		orderTenders.remove(len - 1);
	}
	
	
	public int getItemCount(){
		return this.orderitems==null?0:orderitems.size();
	}	
	
	@JSONField(serialize=false)
	public boolean isSC(Long id){
		// Looks the id up through DataSource.getDiscount; an unknown id gives false.
		Discount d = DataSource.getDiscount(id);
		if(d==null) return false;
		return d.ServiceCharge;
	}

	
	@JSONField(serialize=false)
	public double getChange(){
		// The first tender whose name starts with "Change" wins; 0 when there is none.
		for(int i=0; i<orderTenders.size(); i++){
			OrderTender tdr = orderTenders.get(i);
			if(tdr.name.startsWith("Change")){
				return tdr.total;
			}
		}
		return 0;
	}
	@JSONField(serialize=false)
	public double getTdrTotal(){
		double total = 0d;
		
		// A null tender list gives 0; change tenders are included in the sum like any other
		// tender.
		if(this.orderTenders==null){
			return total;
		}
		
		for(int i=0; i<this.orderTenders.size(); i++){			
			OrderTender tdr = this.orderTenders.get(i);			
			total += tdr.total;			
		}
		
		return total;
	}

	@JSONField(serialize=false)
	public boolean alreadyTableOrBarTab(){
		// Checks for null only, so an empty tableID or tabName still counts as a table or bar tab.
		return (this.tableID!=null || this.tabName!=null);
	}

	@JSONField(serialize=false)
	public List<OrderFinancial> getOFs(){
		// Returns a new list holding the same OrderFinancial objects, so adding to or removing
		// from it leaves orderFinancials untouched.
		List<OrderFinancial> ofTotalList = new ArrayList<>();
		ofTotalList.addAll(orderFinancials);
		return ofTotalList;
	}
	@JSONField(serialize=false)
	public double getTdrTotal2(){
		double total = 0d;		
		for(int i=0; i<this.orderTenders.size(); i++){						
			total += this.orderTenders.get(i).total;			
		}
		
		return total;
	}

	@JSONField(serialize=false)
	public String getVipID() {
		return this.vipID;
	}

	public void setVipID(String vipID) {
		this.vipID = vipID;
	}

	@JSONField(serialize=false)
	public double getTotalNoRounding(){
		// Lines whose name starts with "ROUNDING" are skipped, so updateRounding can measure the
		// amount before rounding. Taxes contribute their stored total, while each other financial
		// line's total is recomputed and stored. orderTotal and subTotal are not written.
		double total = 0d;
		
		for(int i=0; i<this.orderitems.size(); i++){
			Orderitem oi = this.orderitems.get(i);
			oi.updateLineTotal();
			total += oi.price*oi.qty + oi.discAmount;			
		}

		for(int i=0; i<this.ordertickets.size(); i++){
			total += this.ordertickets.get(i).linetotal;
		}

		for(int i=0; i<this.ordertaxs.size(); i++){
			total += this.ordertaxs.get(i).total;
		}

		for(int i=0; i<this.orderFinancials.size(); i++){
			OrderFinancial of = this.orderFinancials.get(i);
			if(of.name.startsWith("ROUNDING")) continue;
			of.total = of.calcTotal(this);
			total += of.total;
		}

		return BeeScale.getValue(total);
		
	}
	@JSONField(serialize=false)
	public double getTotal(){
		return getTotal(true);

	}
	
	@JSONField(serialize=false)
	public double calcTotal(){
		double total = 0d;

		for(int i=0; i<this.orderitems.size(); i++){
			Orderitem oi = this.orderitems.get(i);
			oi.updateLineTotal();
			total += oi.price*oi.qty + oi.discAmount;
		}

		for(int i=0; i<this.ordertickets.size(); i++){
			total += this.ordertickets.get(i).linetotal;
		}
		for(int i=0; i<this.ordertaxs.size(); i++){
			OrderTax ot = this.ordertaxs.get(i);
			ot.order = this;			
			total += ot.getCalcTotal();
		}
		if(this.orderFinancials!=null){
			for(int i=0; i<this.orderFinancials.size(); i++){
				OrderFinancial ofc = this.orderFinancials.get(i);
				if(ofc.employee_id == null){
					try{
						ofc.employee_id = ePOSApplication.employee.recordID;
						ofc.employee_name = ePOSApplication.employee.FirstName+" "+ePOSApplication.employee.LastName;
					}catch (Exception ex) {
						ex.printStackTrace();
					}
				}			
				total += ofc.calcTotal(this);
			}	
		}

		return BeeScale.getValue(total);
	}
	@JSONField(serialize=false)
	public double getTotal(boolean calc){
		// Steps run in a fixed order: items and tickets first, then subTotal is stored, then each
		// tax is recomputed and stored, then each financial line. Each financial's calcTotal
		// therefore receives this order with subTotal and the tax totals already refreshed. For
		// example, items of 10.00 and a ticket of 2.00 give a subTotal of 12.00; a tax of 1.20 and
		// a service charge of 1.20 then give an orderTotal of 14.40. If no employee is logged in,
		// the exception is printed and that line keeps its null employee.
		if(!calc) return this.orderTotal;

		double total = 0d;
		
		for(int i=0; i<this.orderitems.size(); i++){
			Orderitem oi = this.orderitems.get(i);
			oi.updateLineTotal();
			total += oi.price*oi.qty + oi.discAmount;
		}

		for(int i=0; i<this.ordertickets.size(); i++){
			total += this.ordertickets.get(i).linetotal;
		}
		
		this.subTotal = BeeScale.getValue(total);

		for(int i=0; i<this.ordertaxs.size(); i++){			
			OrderTax ot = this.ordertaxs.get(i);
			ot.order = this;
			double v = ot.getCalcTotal();
			ot.total = v;
			total += v;
		}

		if(this.orderFinancials!=null){
			for(int i=0; i<this.orderFinancials.size(); i++){
				OrderFinancial ofc = this.orderFinancials.get(i);
				if(ofc.employee_id == null){
					try{
						ofc.employee_id = ePOSApplication.employee.recordID;
						ofc.employee_name = ePOSApplication.employee.FirstName+" "+ePOSApplication.employee.LastName;
					}catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				ofc.total = ofc.calcTotal(this);
				total += ofc.total;
			}	
		}
		
		this.orderTotal = BeeScale.getValue(total);		
		return this.orderTotal;
	}
	@JSONField(serialize=false)
	public double getVATTotal() {
		//VAT of each line item, scaled by the vatable ratio after financial discounts
		double totalVAT = 0d;
		double vatable = getVatable(true);

		for(int i=0; i<this.orderitems.size(); i++){
			Orderitem oi = this.orderitems.get(i);
			totalVAT += oi.linetotal*oi.vat/(oi.vat+100);
		}

		return BeeScale.getValue(totalVAT * vatable);
	}
	
	@JSONField(serialize=false)
	public double getNetTotal(){		
		return this.getVatable() - this.getVATTotal();
	}
	
	@JSONField(serialize=false)
	public boolean isNotTableOrTab(){
		if((this.tableID==null) || (this.tableID!=null && this.tableID.length()==0)){
			if((this.tableName==null) || (this.tableName!=null && this.tableName.length()==0)){
				if((this.tabName==null) || (this.tabName!=null && this.tabName.length()==0)){
					return true;
				}
			}
			
		}
		return false;
	}
	
	
	@JSONField(serialize=false)
	public double getVatable(){
		return getVatable(false);
	}
	
	//calc: return the vatable amount as a ratio of the vatable item total
	@JSONField(serialize=false)
	public double getVatable(boolean calc) {
		// allTotal sums every item, and allVatTotal only those with vat above 0. finDiscTotal
		// collects the stored financial totals whose sign is opposite to allTotal (discounts on a
		// sale, surcharges on a refund). Items of 100 with 60 vatable and a -10 discount give
		// 0.9*60 = 54, and with calc this becomes 54/60 = 0.9. The stored of.total values are
		// used, so they must be refreshed first, for example by getTotal(true).
		double vatable = 0;
		double allTotal = 0;
		double allVatTotal = 0;
		
		for(int i=0; i<this.orderitems.size(); i++){
			Orderitem oi = this.orderitems.get(i);
			double t = oi.price*oi.qty + oi.discAmount;
			if(oi.vat>0) {
				allVatTotal += t;
			}
			allTotal += t;
		}
		double finDiscTotal = 0d;
		for(int i=0; i<this.orderFinancials.size(); i++){
			
			OrderFinancial of = this.orderFinancials.get(i);
			if((allTotal>0d && of.total<0d) || (allTotal<0d && of.total>0d)){
				finDiscTotal += of.total;
			}
			
		}
		if(allTotal==0){
			vatable = 0;
		}else{
			double t = (allTotal+finDiscTotal)/allTotal *allVatTotal ;
			vatable = t;
		}

		if(calc){
			// With no vatable items the ratio is 1, which avoids dividing by zero; getVATTotal
			// then multiplies a zero VAT sum.
			if(allVatTotal==0) vatable = 1;
			else vatable = vatable/allVatTotal;
		}

		return vatable;
	}

	public void updateDiscAmt(){
		// Spreads the negative financial total over the items in proportion to linetotal; an item
		// of 30 in a subtotal of 120 with a -12 discount gets -3. getSubTotal also refreshes
		// subTotal, and tickets count in the divisor but get no share. A zero subtotal gives every
		// item 0.
		double orderDisc = getDiscTotal();
		double totalItem = getSubTotal();
		for(int i=0; i<this.orderitems.size(); i++){			
			double total = 0;
			Orderitem oi = this.orderitems.get(i);
			if(totalItem==0){
				total = 0;
			}else{
				total = BeeScale.getValue(oi.linetotal/totalItem * orderDisc);
			}
			oi.mjgDiscAmt = total;
			oi.deptDiscAmt = total;
		}
	}
	
	@JSONField(serialize=false)
	public double getDiscTotal(){
		double total = 0d;				
		
		for(int i=0; i<this.orderFinancials.size(); i++){			
			OrderFinancial of = this.orderFinancials.get(i);
			of.total = of.calcTotal(this);
			if(of.total<0d){
				total += of.total;
			}			
		}		
		return total;
	}
	
	@JSONField(serialize=false)
	public double getSubTotal4Discount(){
		double total = 0d;
		
		for(int i=0; i<this.orderitems.size(); i++){
			Orderitem oi = this.orderitems.get(i);
			if(!BitUtils.getBit(oi.status, Orderitem.PLU_NOT_DISCOUNTABLE))
			total +=  oi.price*oi.qty + oi.discAmount;
		}
		
		for(int i=0; i<this.ordertickets.size(); i++){
			total += this.ordertickets.get(i).linetotal;
		}
		
		return total;
	}

	@JSONField(serialize=false)
	public OrderFinancial getRounding(Discount d){
		for(int i=0; i<this.orderFinancials.size(); i++){
			OrderFinancial of = this.orderFinancials.get(i);
			if(of.payID == d.recordID){
				return of;
			}
		}
		return null;
	}

	@JSONField(serialize=false)
	public OrderFinancial addGST(Discount d){
		OrderFinancial of = new OrderFinancial();
		of.name = d.Name;
		of.payID = d.recordID;
		of.isPercent = d.Percent;
		of.reportGroup = d.recordID;
		of.order = this;

		this.orderFinancials.add(of);
		return of;
	}

	@JSONField(serialize=false)
	public boolean hasNewItems(){
		for(int i=0; i<orderitems.size(); i++){	
			Orderitem orderitem = orderitems.get(i);
			if(orderitem.id==null) return true;
		}
		
		for(int i=0; i<voids.size(); i++){
			OrderVoidLog orderlog = voids.get(i);
			if(orderlog.id==null) return true;
		}
		return false;
	}
	
	@JSONField(serialize=false)
	public OrderFinancial addRounding(Discount d){
		OrderFinancial of = new OrderFinancial();
		of.name = d.Name;
		of.payID = d.recordID;
		of.isPercent = false;
		of.reportGroup = d.recordID;
		of.order = this;

		this.orderFinancials.add(of);
		return of;
	}

	@JSONField(serialize=false)
	public boolean hasPromotion(){
		for(int i=0; i<orderitems.size(); i++){	
			Orderitem oir = orderitems.get(i);
			if(oir.checkStatus(Orderitem.PROMOTION_MAIN) || oir.checkStatus(Orderitem.PROMOTION_SET)) return true;
		}
		return false;
	}
	
	/**
	 * Sets the order link on items, tenders, financial lines and taxes; tickets and void logs are
	 * not touched.
	 */
	public void updateItems(){
		for(int i=0; i<orderitems.size(); i++){
			orderitems.get(i).order = this;
		}
		for(int i=0; i<orderTenders.size(); i++){
			orderTenders.get(i).order = this;
		}
		for(int i=0; i<orderFinancials.size(); i++){
			orderFinancials.get(i).order = this;
		}
		for(int i=0; i<ordertaxs.size(); i++){
			ordertaxs.get(i).order = this;
		}
	}
	
	
	
	@JSONField(serialize=false)
	private boolean hasSC(){
		try{
			for(int i=0; i<this.orderFinancials.size(); i++){
				OrderFinancial ofc = this.orderFinancials.get(i);
				if(ofc.type == OrderFinancial.FINANCIAL_SERVICE_CHARGE ) return true;
			}
		}catch(Exception ex){}
		return false;
	}

	public void removeSC(){
		// Only a service charge without an id is removed, so one already stored stays on the
		// order.
		Log.e("SSP","remove sc now");
		OrderFinancial sc = getSC();
		if(sc!=null && sc.id==null){
			orderFinancials.remove(sc);
		}
	}

	@JSONField(serialize=false)
	private OrderFinancial getSC(){
		try{
			for(int i=0; i<this.orderFinancials.size(); i++){
				OrderFinancial ofc = this.orderFinancials.get(i);
				if(ofc.type == OrderFinancial.FINANCIAL_SERVICE_CHARGE ){
					if(ofc.value!=0d) return ofc;
				}
			}
		}catch(Exception ex){}
		return null;
	}

	/**
	 * Updates an existing non-zero service charge in place, keeping its reportGroup and type, or
	 * else creates a new one; in both cases the current employee is stamped afterwards.
	 */
	public void addSC4Area(Discount sc){
		OrderFinancial ofc = getSC();
		if(ofc!=null){
			ofc.payID = sc.recordID;
			ofc.value = sc.Amount;
			ofc.name = sc.Name;
			ofc.isPercent = sc.Percent;
		}else{
			ofc = new OrderFinancial();
			ofc.name = sc.Name;
			ofc.value = sc.Amount;
			ofc.payID = sc.recordID;
			ofc.isPercent = sc.Percent;
			ofc.reportGroup = sc.recordID;
			ofc.order = this;
			ofc.type = OrderFinancial.FINANCIAL_SERVICE_CHARGE;
			if(orderFinancials==null) orderFinancials = new ArrayList<>();
			orderFinancials.add(ofc);
		}
		try{
			ofc.employee_id = ePOSApplication.employee.recordID;
			ofc.employee_name = ePOSApplication.employee.FirstName+" "+ePOSApplication.employee.LastName;
		}catch (Exception ex){
			ex.printStackTrace();
		}
		Log.e("SSP","after add sc "+orderFinancials.size());
	}

	public void addSC(){
		// When an area id is set (0 or more), the work is handed to AreaManager.setArea and
		// nothing is added here. Otherwise the global service charge is added only if AUTO_ADD_SC
		// is on, no service charge exists yet, and it is a non-zero percentage. A fixed-amount
		// charge is never added by this path.
		Log.e("SSP","current area for split "+AreaConfig.getSAID());
		if(AreaConfig.getSAID()>=0){
			AreaManager.getInstance().setArea(AreaConfig.getSAID(),false);
		}else {
			if(ePOSApplication.SERVICE_CHARGE==null || !ePOSApplication.AUTO_ADD_SC) return;
			if(hasSC()) return;
			Discount sc = ePOSApplication.SERVICE_CHARGE;
			if(sc.Percent&&sc.Amount!=0d){
				OrderFinancial ofc = new OrderFinancial();
				ofc.name = sc.Name;
				ofc.value = sc.Amount;
				ofc.payID = sc.recordID;
				ofc.isPercent = sc.Percent;
				ofc.reportGroup = sc.recordID;
				ofc.termID = ePOSApplication.termID;
				ofc.order = this;
				ofc.type = OrderFinancial.FINANCIAL_SERVICE_CHARGE;
				try{
					ofc.employee_id = ePOSApplication.employee.recordID;
					ofc.employee_name = ePOSApplication.employee.FirstName+" "+ePOSApplication.employee.LastName;
				}catch (Exception ex){
					ex.printStackTrace();
				}
				orderFinancials.add(ofc);
		}
	}

	}
    //add rounding only when needed
	@JSONField(serialize=false)
	private boolean needRounding(double total){
		// For 12.34 the last digit is '4', so rounding is needed; for 12.35 or 12.30 it is not.
		char[] nums = DF.format(total).toCharArray();
		char lastDigit = nums[nums.length-1];
		if(lastDigit=='0' || lastDigit=='5') return false;			
		
		return true;
	}

	@JSONField(serialize=false)
	public double getTaxTotal() {
		double t = 0;
		for(int j=0; j<ordertaxs.size(); j++){
			OrderTax ofc = ordertaxs.get(j);
			t += ofc.total;
		}
		return t;
	}
	
	public void clearTax(){
		// Sets every tax's isTender to false and has each one recompute its stored total.
		for(int j=0; j<ordertaxs.size(); j++){
			OrderTax ofc = ordertaxs.get(j);
			ofc.isTender = false;
			ofc.calcTotalAlsoUpdate();
		}
	}

	public void toggleTax(int taxID){
		for(int j=0; j<ordertaxs.size(); j++){
			OrderTax ofc = ordertaxs.get(j);
			if(ofc.taxID==taxID){
				ofc.isTender = !ofc.isTender;
				ofc.calcTotalAlsoUpdate();
			}
		}
	}
	
	
	public void appendOrder(Order o){
		// New indexes continue after the first existing item's getLastIndex, or start at 1 when
		// this order is empty.
		long idx = this.orderitems.size()>0?this.orderitems.get(0).getLastIndex():1l;

		List<Orderitem> its = o.orderitems;

		for(int i=0; i<its.size(); i++){
			Orderitem oi = its.get(i);
			Log.e("WEI","precheck "+oi.name+" parent "+oi.parent_index+" idx "+oi.itemIndex);
		}

		List<OrderFinancial> ofs = o.orderFinancials;
		// The order link is changed before the check, so a service-charge line that is skipped
		// still points at this order.
		for(int i=0; i<ofs.size(); i++){
			OrderFinancial ofc = ofs.get(i);
			ofc.order = this;
			if(!this.isSC(ofc.payID)) this.orderFinancials.add(ofc);
		}

		List<OrderTax> taxs = o.ordertaxs;
		for(int i=0; i<taxs.size(); i++){
			OrderTax tax = taxs.get(i);
			tax.order = this;
			// A tax row counts every item of its order, so the added order's row of a tax this
			// order already has would count the tax twice.
			boolean had = false;
			for(OrderTax own : this.ordertaxs) had |= own.taxID.equals(tax.taxID);
			if(!had) this.ordertaxs.add(tax);
		}
		

		// The loop below treats each returned item's items list as its children, and those
		// children's items lists as a second level; deeper levels are not copied.
		List<Orderitem> appends = OIUtils.INSTANCE.processAllItem(its);

		Log.e("WEI","to adds "+appends.size()+"  myself "+this.orderitems.size());
		for(int i=0; i<appends.size(); i++){
			// Indexes are assigned depth-first in consecutive order. Starting at 5, a parent gets
			// 5, its child 6 with parent 5, a grandchild 7 with parent 6, and the next parent 8.
			Orderitem oi = appends.get(i);
			oi.itemIndex=idx;
			idx++;
			Log.e("WEI","add add add " + oi.name);
			this.orderitems.add(oi);
			for(int j=0; j<oi.items.size(); j++){
				Orderitem soi = oi.items.get(j);
				soi.itemIndex=idx;
				soi.parent_index=oi.itemIndex;
				this.orderitems.add(soi);
				Log.e("WEI", "why soi " + soi.name + " " + soi.items.size());
				idx++;
				for (int k=0; k<soi.items.size(); k++){
					Orderitem soi1 = soi.items.get(k);
					soi1.itemIndex=idx;
					soi1.parent_index=soi.itemIndex;
					this.orderitems.add(soi1);
					Log.e("WEI", "add add add " + soi1.name);
					idx++;
				}	
			}
		}

		Log.e("WEI","to adds "+appends.size()+"  myself "+this.orderitems.size());

		for(int i=0; i<this.orderitems.size(); i++){
			Orderitem oi = this.orderitems.get(i);
			Log.e("WEI","checking "+i+" "+oi.name+" "+oi.itemIndex+" "+oi.parent_index);
		}

	}

		

	@JSONField(serialize=false)
	public boolean getStatusBit(int bit){
		if(status==null)status = 0L;
		return BitUtils.getBit(status, bit);
	}
	
	/**
	 * A voidType of 0 counts as a line void; every other type counts when orderLine is false.
	 */
	public int getVoidCount(boolean orderLine){
		List<OrderVoidLog> ovls = this.voids;
		int total = 0;
		for(int i=0; i<ovls.size(); i++){
			OrderVoidLog ovl = ovls.get(i);
			if(ovl.voidType==0){//line
				if(orderLine) total++;
			}else{
				if(!orderLine) total++;
			}			
		}
		return total;
	}
	
	public void setStatusBit(int bit, boolean v){
		if(status==null){
			status = 0L;
		}
		this.status = BitUtils.setBit(this.status, bit, v);
	}

	/**
	 * The GST line is ensured first, so getTotalNoRounding includes it. A rounding line is created
	 * only when the last digit needs it, but an existing one is always recalculated. The new total
	 * rounds down to 0.05: 12.37 gives floor(247.4)/20 = 12.35, so -0.02. A total of -12.37 rounds
	 * to -12.40, giving -0.03.
	 */
	public void updateRounding(Discount dense){

		if(ePOSApplication.GST!=null){
			if(this.getRounding(ePOSApplication.GST)==null){
				this.addGST(ePOSApplication.GST);
			}
		}

		OrderFinancial rounding = this.getRounding(dense);
		double afterFC = this.getTotalNoRounding();
		if(rounding==null && this.needRounding(afterFC)) rounding = this.addRounding(dense);
		if(rounding!=null) rounding.total = BeeScale.getValue(Math.floor(afterFC*20)/20 - afterFC);
	}


	@JSONField(serialize=false)
	public double getSubTotal4SC(){
		if(status!=null && getStatusBit(STATUS_DISABLE_SERVICE_CHARGE)) return 0d;

		if(ePOSApplication.SC_TABLE){
			if(this.tableID!=null&&this.tableID.length()>0){
				return _getSubTotal4SC();
			}else if(this.tableName!=null&&this.tableName.length()>0){
				return _getSubTotal4SC();
			}
		}

		if(ePOSApplication.SC_TAB){
			if(this.tabName!=null && this.tabName.length()>0){
				return _getSubTotal4SC();
			}
		}

		if(ePOSApplication.SC_FAST_TAB){
			if((this.tableID==null) || (this.tableID!=null && this.tableID.length()==0)){
				if((this.tableName==null) || (this.tableName!=null && this.tableName.length()==0)){
					if((this.tabName==null) || (this.tabName!=null && this.tabName.length()==0)){
						return _getSubTotal4SC();
					}
				}
			}
		}

		return 0d;
	}

	@JSONField(serialize=false)
	public double _getSubTotal4SC(){
		if(ePOSApplication.SCGC>0){
			if(guests<ePOSApplication.SCGC) return 0d;
		}

		double total = 0d;
		
		for(int i=0; i<this.orderitems.size(); i++){
			Orderitem oi = this.orderitems.get(i);
			if(skipSC(oi.department_id+"")) continue;
			total +=  oi.price*oi.qty + oi.discAmount;		
		}
		
		for(int i=0; i<this.ordertickets.size(); i++){
			total += this.ordertickets.get(i).linetotal;
		}

		return total;
	}

	private boolean skipSC(String dept_id){
		// department_id is compared as a string; SKIP_SC_DEPTS must not be null.
		String[] skips = ePOSApplication.SKIP_SC_DEPTS;
		for(int i=0; i<skips.length; i++){
			if(dept_id.equals(skips[i])) return true;
		}
		return false;
	}

	@JSONField(serialize=false)
	public double getSubTotal(){
		double total = 0d;
		for(int i=0; i<this.orderitems.size(); i++){
			Orderitem oi = this.orderitems.get(i);
			total +=  oi.price*oi.qty + oi.discAmount;
		}

		for(int i=0; i<this.ordertickets.size(); i++){
			total += this.ordertickets.get(i).linetotal;
		}

		this.subTotal = BeeScale.getValue(total);
		return total;
	}

	@JSONField(serialize=false)
	public double calcSubTotal(){
		double total = 0d;
		for(int i=0; i<this.orderitems.size(); i++){
			Orderitem oi = this.orderitems.get(i);
			total +=  oi.price*oi.qty + oi.discAmount;
		}

		for(int i=0; i<this.ordertickets.size(); i++){
			total += this.ordertickets.get(i).linetotal;
		}

		return BeeScale.getValue(total);
	}

	@JSONField(serialize=false)
	public Orderitem getParent(Orderitem oi){
		if(oi.modifierLevel>0){
			for(int i=0; i<orderitems.size(); i++){
				Orderitem target = orderitems.get(i);
				if(target.itemIndex==oi.parent_index) return target;
			}
		}
		return oi;
	}

	public void newOrder(){
		// If no employee is logged in, the first statement throws and nothing is reset; tickets,
		// taxes, voids, id and status are never cleared here.
		try{
			this.startByStaffID = ePOSApplication.employee.recordID;
			this.startByTermID = ePOSApplication.termID;
			this.startByStaffName = ePOSApplication.employee.FirstName+" "+(ePOSApplication.employee.LastName==null?"":ePOSApplication.employee.LastName);
			this.startTime = new Date();

			this.isClosed = false;
			this.is_refund = false;
			this.orderitems.clear();
			this.orderFinancials.clear();
			this.orderTenders.clear();
		}catch(Exception ex){}
	}
	
	public boolean is_tendering = false;

	
}
