/*
 * Builds a receipt for an order as one HTML string, laid out with the CSS classes declared at the
 * top of the page. getHtmlPrint adds fragments to a list in print order: header messages from the
 * printer settings, order and store details, item lines, totals, tenders, an optional VAT summary
 * and footer messages. It then joins them. Before the item loop, combineItem sums the quantities
 * of combinable lines per item ID into the shared combined map. The loop prints each sum once, so
 * combineItem must run first on every call. One lazily created instance is shared, and it reads
 * the printer settings only when it is constructed.
 */
package me.torvilix.epos.hardware;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import me.torvilix.epos.StringUtil;
import me.torvilix.epos.data.DataSource;
import me.torvilix.epos.data.Order;
import me.torvilix.epos.data.OrderFinancial;
import me.torvilix.epos.data.OrderTender;
import me.torvilix.epos.data.Orderitem;
import me.torvilix.epos.data.PLU;
import me.torvilix.epos.data.SystemPrinter;
import me.torvilix.epos.db.DAO;
import me.torvilix.epos.ePOSApplication;

public class CloverPrint {
	private static CloverPrint instance;
	/**
	 * Bill date format; EF prints two decimals with a leading minus for negatives, e.g. -3.5
	 * becomes "-3.50".
	 */
	public static DateFormat DF = new SimpleDateFormat("dd/MM/yyyy HH:mm");
	public static DateFormat DFW = new SimpleDateFormat("dd/MM/yy HH:mm");
	public static DecimalFormat EF = new DecimalFormat("###0.00;-###0.00");
	/**
	 * Item ID to summed quantity of combinable lines for the order being printed; an entry becomes
	 * -1 once its line has been printed.
	 */
	private HashMap<Long, Double> combined = new HashMap<Long, Double>();
	String space = "                                                ";
	private int WIDTH = 44;
	SystemPrinter sysPrinter = null;
	
	/**
	 * Reads the printer settings row with id 1; on any failure sysPrinter stays null and every
	 * header and footer message block is skipped.
	 */
	public CloverPrint() {
		try{
		  sysPrinter = (SystemPrinter) DAO.getInstance().getDao(SystemPrinter.class).queryForId(1);
		}catch(Exception e) {}
	}
	
	
	
	/**
	 * Created on first use, so the settings row is read only once for the life of the instance.
	 */
	public static CloverPrint getInstance() {
		if(instance == null) {
			instance = new CloverPrint();
		}
		return instance;
	}
	
	public String centerString(String string){
		return centerString("h2",string);
	}
	
	/**
	 * Wraps text in the given tag with class center, e.g. ("h1","REFUND") gives "<h1
	 * class='center'>REFUND</h1>".
	 */
	public String centerString(String object,String string){
		return "<"+object+" class='center'>" + string + "</"+object+">";
	}
	
	public String normalString(String string){
		return normalString("p",string);
	}

	public String normalString(String object,String string){
		return "<"+object+" class='left'>" + string + "</"+object+">";
	}
	
	/**
	 * Returns the first len characters of the 48-space field; len above 48 throws
	 * StringIndexOutOfBoundsException.
	 */
	public String getSpace(int len){
		return space.substring(0,len);
	}
	
	/**
	 * Three columns: s1 right-aligned, s2 at the t1 offset and s3 right-aligned at t2, using the
	 * classes in getHtmlPrint's style block.
	 */
	public String getLine(String s1, String s2, String s3){
		return "<p><span class='f1 right'>"+s1+"</span><span class='f1 t1'>"+s2+"</span><span class='f1 t2 right'>"+s3+"</span></p>";
	}
	public String getLine(String s1, String s2){
		return "<p><span class='f1'>"+s1+"</span><span class='f1 t2 right'>"+s2+"</span></p>";
	}
	
	/**
	 * The check value is printed as given after "Check:"; returns null if building any part
	 * throws.
	 */
	public String getHtmlPrint(Order oo, String check){
		String string = "";
		Order order = oo;
		// Rebuilds the combined sums for this order; the item loop below depends on them.
		combineItem(order);
		List list = new ArrayList();
		try{
		list.add("<html><head><style>h1 {color:black;}h2 {color:black;line-height:60%;}p {color:black;line-height:60%;font-size:26px}.f1 {font-size:26px}.t1 {position:absolute;left:50px;}.t2 {position:absolute;left:380px;}.center {text-align:center;}.right {text-align:right;}</style><body>");
		if(order.is_refund){
			list.add(getEmptyLine());
			list.add(getEmptyLine());
			list.add(centerString("h1","REFUND"));
		}
		list.add(getEmptyLine());
		
		if(sysPrinter != null){
			if (sysPrinter.topMess1Text != null && sysPrinter.topMess1Text.length() > 0)
				list.add(centerString("h1",sysPrinter.topMess1Text));
		}
		if(sysPrinter != null){
			if (sysPrinter.topMess2Text != null && sysPrinter.topMess2Text.length() > 0)
				list.add(centerString(sysPrinter.topMess2Text));
		}
		if(sysPrinter != null){	
		if (sysPrinter.topMess3Text != null && sysPrinter.topMess3Text.length() > 0)
			list.add(centerString(sysPrinter.topMess3Text));
		}
		if(sysPrinter != null){	
		if (sysPrinter.topMess4Text != null && sysPrinter.topMess4Text.length() > 0)
			list.add(centerString(sysPrinter.topMess4Text));
		}
		if(sysPrinter != null){	
		if (sysPrinter.topMess5Text != null && sysPrinter.topMess5Text.length() > 0)
			list.add(centerString(sysPrinter.topMess5Text));
		}
		if(sysPrinter != null){	
		if (sysPrinter.topMess6Text != null && sysPrinter.topMess6Text.length() > 0)
			list.add(centerString(sysPrinter.topMess6Text));
		}
		if(sysPrinter != null){	
		if (sysPrinter.topMess7Text != null && sysPrinter.topMess7Text.length() > 0)
			list.add(centerString(sysPrinter.topMess7Text));
		}
		if(sysPrinter != null){	
		if (sysPrinter.topMess8Text != null && sysPrinter.topMess8Text.length() > 0)
			list.add(centerString(sysPrinter.topMess8Text));
		}
		if(sysPrinter != null){	
		if (sysPrinter.topMess9Text != null && sysPrinter.topMess9Text.length() > 0)
			list.add(centerString(sysPrinter.topMess9Text));
		}
		
		

		if (order.tabName != null && order.tabName.length()>0)
			list.add(normalString("Tab: "+order.tabName));

		if (order.tableName != null && order.tableName.length()>0)
			list.add(normalString("Table: "+order.tableName));
		
		list.add(normalString("Store:"+ePOSApplication.WBO_SITE_NAME+" "+ePOSApplication.WBO_STORE_NUMBER+" Station:"+ePOSApplication.termID));
		
		// Open orders have no close time, so the current time is printed instead.
		if(order.closeTime != null)
			list.add(normalString(" Date:"+DF.format(order.closeTime)));
		else
			list.add(normalString(" Date:"+DF.format(new Date())));

		// Guests appear whenever a table or tab name is non-null, even an empty one.
		if (order.tableName != null || order.tabName != null) {
			list.add(normalString(" Guests: " + order.guests));
		}

		list.add(normalString(" Check:"+check));
		list.add(normalString(" Server:"+ePOSApplication.employee.FirstName+" "+(ePOSApplication.employee.LastName==null?"":ePOSApplication.employee.LastName)));

		list.add(getLine());
		
		
		//print items
		list.add(getEmptyLine());

		List<Orderitem>  orderitems = order.orderitems;
		// A bar tab with no lines left prints a voided notice in place of items.
		if(order.orderType == Order.BAR_TAB_TYPE && orderitems.size() == 0) {
			list.add(normalString("Item(s) Voided!"));
		}
		
		for(int i=0;i<orderitems.size();i++){
			Orderitem orderitem = orderitems.get(i);
			double qty = orderitem.qty;
			// Example: combinable lines A×2, B×1, A×3 give combined A=5. The first A line prints
			// qty 5 at 5×price and marks A as -1, and the third line is skipped.
			if(this.isCombinable(orderitem)) {
				// combined lines are printed once, then marked with -1
				Double restQty = combined.get(orderitem.itemID);
				if(restQty>0) {
					qty = restQty;
					combined.put(orderitem.itemID, -1.0d);
				} else continue;
			}

			// Quantity is right-adjusted to 3 characters; the amount is qty times unit price in
			// the currency format.
			list.add(getLine(StringUtil.rightAdjust(getQty(qty), 3) + " ",
					orderitem.name,
					ePOSApplication.currency.getDF().format(qty * orderitem.price)));

			PLU plu = DataSource.getItem(orderitem.itemID);
			if(plu != null && plu.barCode != null)
				list.add(normalString("  "+plu.barCode));

			// The discount line directly follows its item; discounted lines are never combined, so
			// each keeps its own discount.
			if(orderitem.discAmount != 0) {
				list.add("");
				list.add(getLine(orderitem.discName, ePOSApplication.currency.getDF().format(orderitem.discAmount)));
			}
			
		}

		//print out info line
		list.add(getLine());
		list.add(getLine("Sub Total: ", ePOSApplication.currency.getDF().format(order.getSubTotal())));

		List<OrderFinancial> orderfins = order.orderFinancials;
		for(int i=0;i<orderfins.size();i++){
			OrderFinancial orderfin = orderfins.get(i);
			list.add(getLine(orderfin.name, ePOSApplication.currency.getDF().format(orderfin.calcTotal(order))));
		}

		// Total is printed only when financial lines exist; otherwise Sub Total is the last amount
		// shown.
		if(order.orderFinancials.size()!=0){
			list.add(getLine("Total: ", ePOSApplication.currency.getDF().format(order.getTotal(false))));
			list.add(getEmptyLine());
		}
		
		List<OrderTender> tenders = order.orderTenders;
		for(int i=0;i<tenders.size();i++){
			OrderTender tender = tenders.get(i);
			// Tenders with a zero total are left off the bill.
			if(tender.total == 0) continue;
			byte[] bt = tender.name.getBytes();
			byte b = bt.length > 0 ? bt[0] : 0;
			list.add(getLine(tender.name, ePOSApplication.currency.getDF().format(tender.total)));
			if(tender.sn != null && tender.sn.length()>0)
				list.add(normalString(tender.sn));
		}
		list.add(getEmptyLine());

		// Vatable, net and VAT amounts are right-adjusted to 7 characters with EF, so negatives
		// keep their minus sign.
		if(ePOSApplication.PRINT_VAT_ON_BILL){	
			list.add(normalString("Vatable Amt :" + StringUtil.rightAdjust(EF.format(order.getVatable()), 7)));
			list.add(normalString("Net Total   :" + StringUtil.rightAdjust(EF.format(order.getNetTotal()), 7)));
			list.add(normalString("Vat/Tax     :" + StringUtil.rightAdjust(EF.format(order.getVATTotal()), 7)));

			list.add(getEmptyLine());
		}
		
		

		list.add(getEmptyLine());
		list.add(getEmptyLine());
		list.add(getEmptyLine());
		
		//print out bottom message
		if(sysPrinter != null){
		if (sysPrinter.botMess1Text != null && sysPrinter.botMess1Text.length() > 0)
			list.add(centerString(sysPrinter.botMess1Text));
		}
		if(sysPrinter != null){	
		if (sysPrinter.botMess2Text != null && sysPrinter.botMess2Text.length() > 0)
			list.add(centerString(sysPrinter.botMess2Text));
		}
		if(sysPrinter != null){	
		if (sysPrinter.botMess3Text != null && sysPrinter.botMess3Text.length() > 0)
			list.add(centerString(sysPrinter.botMess3Text));
		}
		if(sysPrinter != null){	
		if (sysPrinter.botMess4Text != null && sysPrinter.botMess4Text.length() > 0)
			list.add(centerString(sysPrinter.botMess4Text));
		}
		if(sysPrinter != null){	
		if (sysPrinter.botMess5Text != null && sysPrinter.botMess5Text.length() > 0)
			list.add(centerString(sysPrinter.botMess5Text));
		}
		if(sysPrinter != null){
		if (sysPrinter.botMess6Text != null && sysPrinter.botMess6Text.length() > 0)
			list.add(centerString(sysPrinter.botMess6Text));
		}
		if(sysPrinter != null){
		if (sysPrinter.botMess7Text != null && sysPrinter.botMess7Text.length() > 0)
			list.add(centerString(sysPrinter.botMess7Text));
		}
		if(sysPrinter != null){	
		if (sysPrinter.botMess8Text != null && sysPrinter.botMess8Text.length() > 0)
			list.add(centerString(sysPrinter.botMess8Text));
		}
		if(sysPrinter != null){	
		if (sysPrinter.botMess9Text != null && sysPrinter.botMess9Text.length() > 0)
			list.add(centerString(sysPrinter.botMess9Text));
		}

		
		
		list.add("</body></html>");
		}catch(Exception e) {
			// an incomplete bill is not printed
			return null;
		}
		// Joins the fragments in the order they were added.
		for(int i=0;i<list.size();i++) {
			string+=(String) list.get(i);
		}
		return string;
	}
	
	/**
	 * Whole quantities print without decimals: 2.0 gives "2" and 1.5 gives "1.5".
	 */
	private String getQty(double qty) {
		int iQty = (int)qty;
		if(qty==iQty)
			return iQty+"";
		else return qty+"";
	}
	/**
	 * Clears the previous order's sums, then adds each combinable line's qty under its item ID.
	 */
	private void combineItem(Order order) {
		combined.clear();
		List<Orderitem>  orderitems = order.orderitems;
		for(int i=0;i<orderitems.size();i++){
			Orderitem oi1 = orderitems.get(i);
			if (isCombinable(oi1)) {
				Double qty = combined.get(oi1.itemID);
				if(qty == null) {
					combined.put(oi1.itemID, oi1.qty);
				}else
					combined.put(oi1.itemID, qty+oi1.qty);
			}
		}
	}
	
	/**
	 * Combining is off in kiosk mode. It is also refused for open-price items, modifier lines,
	 * discounted lines, lines with zero or negative qty and lines with subitems. combineItem and
	 * the print loop both call this check, so they pick the same lines.
	 */
	private boolean isCombinable(Orderitem oi1) {
		if(ePOSApplication.KIOSK_MODE) return false;
		PLU item = DataSource.getItem(oi1.itemID);
		if(item!=null && item.openPrice!=null && item.openPrice)
			return false;
		if(oi1.modifierLevel != 0) return false;
		return (oi1.discAmount==0 && oi1.qty>0 &&
		  	 (oi1.modifierLevel == 0) && (oi1.getSubitem().size()==0));
	}

	public String getEmptyLine(){
		return "<br/>";
	}
	
	/**
	 * Horizontal rule used to separate the header, item and totals sections.
	 */
	public String getLine(){
		return "<hr style='border: 1px solid black;line-height:50%;'/>";
	}

}
