/*
 * Builds JSON print jobs for a receipt printer: every entry point makes a PrintRoot with the same
 * monospace, spacing and gray settings, fills its rows list, and serializes it with fastjson. Text
 * rows are either one aligned string or a left/right pair, and image rows carry a Base64-encoded
 * PNG. getPrintData lays out an order receipt, framed by header and footer messages from a
 * SystemPrinter record that is loaded once and cached in a static field. getPrintXData turns
 * report list items into rows, and getPrintReport wraps a single bitmap.
 */
package me.torvilix.epos.hardware.igtpv;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;

import com.alibaba.fastjson.JSON;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import me.torvilix.epos.StringUtil;
import me.torvilix.epos.data.DataSource;
import me.torvilix.epos.data.Order;
import me.torvilix.epos.data.OrderFinancial;
import me.torvilix.epos.data.OrderTender;
import me.torvilix.epos.data.Orderitem;
import me.torvilix.epos.data.SystemPrinter;
import me.torvilix.epos.db.DAO;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.hardware.igtpv.data.print.PrintRoot;
import me.torvilix.epos.hardware.igtpv.data.print.Row;
import me.torvilix.epos.report.NameQtyTotalLabel;
import me.torvilix.epos.report.NameTotalLabel;
import me.torvilix.epos.report.TitleLabel;
import me.torvilix.epos.ui.activity.MultipleItem;

public class OrderPrinter {
	/**
	 * Shared receipt date pattern: day/month/year, then 24-hour time without seconds.
	 */
	public static DateFormat DF = new SimpleDateFormat("dd/MM/yyyy HH:mm");

	/**
	 * Appends one TEXT row; despite the name, placement comes from align, so item lines pass
	 * "LEFT". Underline is always off.
	 */
	private static void addCenter(String str, PrintRoot root, int fontSize, boolean isBold, String align) {
		Row row = new Row();
		row.type = "TEXT";
		row.text = str;
		row.align = align;
		row.fontSize = fontSize;
		row.isBold = isBold;
		row.isUnderline = false;
		root.rows.add(row);
	}

	/**
	 * Appends one TEXT row with text on the left and rightText on the right; no align is set, so
	 * the two-column layout is left to the row consumer.
	 */
	private static void addLeftRight(String left, String right, PrintRoot root, int fontSize, boolean isBold) {
		Row row = new Row();
		row.type = "TEXT";
		row.text = left;
		row.rightText = right;
		row.fontSize = fontSize;
		row.isBold = isBold;
		row.isUnderline = false;
		root.rows.add(row);
	}
	/**
	 * Rows go in a fixed order: logo, refund banner, spacer, header messages, order details,
	 * items, subtotal and financials, tenders, footer messages. If an exception occurs inside the
	 * try, it only stops further rows; whatever was already added is still serialized and
	 * returned.
	 */
	public static String getPrintData(Order order) {
		PrintRoot root = new PrintRoot();
		root.advancePaper = true;
		root.typeFace = "Monospace";
		root.letterSpacing = 4;
		root.grayLevel = 2;
		root.rows = new ArrayList<Row>();
		// The record with id 1 is cached for later calls; if the lookup throws or finds nothing,
		// it stays null, the load is retried next time, and header and footer messages are
		// skipped.
		if (sysPrinter==null) {
			try {
				sysPrinter= (SystemPrinter) DAO.getInstance().getDao(SystemPrinter.class).queryForId(1);
			}catch (Exception e){
			}
		}
		try{
			// receiptlogo.jpg is preferred, and f1receiptlogo.jpg is the fallback; if neither
			// exists, no image row is added.
			File file = new File("/sdcard/wbo/out/receiptlogo.jpg");
			File f1File = new File("/sdcard/wbo/out/f1receiptlogo.jpg");
			if(!file.exists()){
				if(f1File.exists()) file = f1File;
				else file=null;
			}
			if(file!=null && file.exists()) {
				Bitmap bitmap  = BitmapFactory.decodeFile(file.getAbsolutePath());
				Row row = new Row();
				row.type = "IMAGE";
				ByteArrayOutputStream byteArrayBitmapStream = new ByteArrayOutputStream();
				// PNG is lossless, so the quality argument has no effect. Base64.DEFAULT output
				// includes line breaks, which the JSON string carries as they are.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayBitmapStream);
				byte[] b = byteArrayBitmapStream.toByteArray();
				row.image = Base64.encodeToString(b, Base64.DEFAULT);
				row.align = "CENTER";
				root.rows.add(row);
			}
			if(order.is_refund){
				addCenter("reembolso", root, 32, true, "CENTER");
			}
			// An empty row acts as vertical spacing before the header messages.
			addCenter("", root, 22, true, "CENTER");
			if(sysPrinter!=null){
				// Each of the nine header lines is printed only when it is non-null and non-empty,
				// so blank slots leave no gap.
				if((sysPrinter.topMess1Text!=null)&&(sysPrinter.topMess1Text.length()>0))
				addCenter(sysPrinter.topMess1Text, root, 22, false, "CENTER");
			}
			if(sysPrinter!=null){
				if((sysPrinter.topMess2Text!=null)&&(sysPrinter.topMess2Text.length()>0))
				addCenter(sysPrinter.topMess2Text, root, 22, false, "CENTER");
			}
			if(sysPrinter!=null){
				if((sysPrinter.topMess3Text!=null)&&(sysPrinter.topMess3Text.length()>0))
				addCenter(sysPrinter.topMess3Text, root, 22, false, "CENTER");
			}
			if(sysPrinter!=null){
				if((sysPrinter.topMess4Text!=null)&&(sysPrinter.topMess4Text.length()>0))
				addCenter(sysPrinter.topMess4Text, root, 22, false, "CENTER");
			}
			if(sysPrinter!=null){
				if((sysPrinter.topMess5Text!=null)&&(sysPrinter.topMess5Text.length()>0))
				addCenter(sysPrinter.topMess5Text, root, 22, false, "CENTER");
			}
			if(sysPrinter!=null){
				if((sysPrinter.topMess6Text!=null)&&(sysPrinter.topMess6Text.length()>0))
				addCenter(sysPrinter.topMess6Text, root, 22, false, "CENTER");
			}
			if(sysPrinter!=null){
				if((sysPrinter.topMess7Text!=null)&&(sysPrinter.topMess7Text.length()>0))
				addCenter(sysPrinter.topMess7Text, root, 22, false, "CENTER");
			}
			if(sysPrinter!=null){
				if((sysPrinter.topMess8Text!=null)&&(sysPrinter.topMess8Text.length()>0))
				addCenter(sysPrinter.topMess8Text, root, 22, false, "CENTER");
			}
			if(sysPrinter!=null){
				if((sysPrinter.topMess9Text!=null)&&(sysPrinter.topMess9Text.length()>0))
				addCenter(sysPrinter.topMess9Text, root, 22, false, "CENTER");
			}
			// Tab and table rows appear only when the order has those names.
			if(order.tabName!=null && order.tabName.length()>0)
			addLeftRight("pestaña:",order.tabName, root, 22, false);
			if(order.tableName!=null && order.tableName.length()>0)
			addLeftRight("mesa:",order.tableName, root,22, false);
			addLeftRight("almacenar:", ePOSApplication.WBO_SITE_NAME + " " + ePOSApplication.WBO_STORE_NUMBER, root, 22, false);
			addLeftRight("estación:", ePOSApplication.termID +"", root, 22, false);
			// A failure formatting startTime drops only the date row instead of ending the receipt
			// early.
			try{
				addLeftRight("fecha:", DF.format(order.startTime), root, 22, false);
			}catch (Exception e){
			}
			addLeftRight("orden:", order.id+"", root, 22, false);
			// A null LastName prints as the first name followed by a trailing space.
			addLeftRight("mesero:", ePOSApplication.employee.FirstName+" "+(ePOSApplication.employee.LastName==null?"":ePOSApplication.employee.LastName), root, 22, false);
			addCenter("", root, 22, true, "CENTER");
			// Separator row of dashes, 30 characters wide, produced by StringUtil.leftAdjust.
			addCenter(StringUtil.leftAdjust("-", 30, "-"), root, 20, true, "LEFT");

			List<Orderitem> items = order.orderitems;
			// order type 11: voided order
			if(order.orderType.longValue()==11L && items.size()==0){
				addCenter("Item(s) Voided!", root, 20, true, "CENTER");
			}
			for(int i =0;i<items.size();i++){
				Orderitem oi = items.get(i);
				// Skips catalog items with a zero line total and no subitems, and skips
				// zero-priced modifiers on the next line.
				if(DataSource.getItem(oi.itemID)!=null && oi.linetotal==0 && oi.getSubitem().size()==0) continue;	//ignore $0 basic item
				if(oi.modifierLevel>0 && oi.price==0) continue;
				// Fixed-width columns: quantity (3), name (15), amount (12), separated by spaces.
				// The quantity is cast to int, but the amount uses the full value, so qty 2.5 at
				// price 3.50 prints "2" beside 8.75 in the currency format.
				String str = StringUtil.leftAdjust(""+(int)oi.qty,3);
				str += " ";
				str += StringUtil.leftAdjust(oi.name,15);
				str += " ";
				str += StringUtil.rightAdjust(ePOSApplication.currency.getDF().format(oi.price*oi.qty), 12);
				addCenter(str, root, 20, false, "LEFT");
				// When an item has a discount, a second line follows it with an empty quantity
				// column, the discount name and the discount amount.
				if(oi.discAmount!=0){
					str = StringUtil.leftAdjust("",3);
					str += " ";
					str += StringUtil.leftAdjust(oi.discName,15);
					str += " ";
					str += StringUtil.rightAdjust(ePOSApplication.currency.getDF().format(oi.discAmount), 12);
					addCenter(str, root, 20, false, "LEFT");
				}
			}
			addCenter(StringUtil.leftAdjust("-", 30, "-"), root, 20, true, "LEFT");
			// Subtotal first, then each financial line's own total computed against the order.
			addLeftRight("subtotal", ePOSApplication.currency.getDF().format(order.calcSubTotal()), root, 22, false);
			List<OrderFinancial> orderFinancials = order.orderFinancials;
			for(int si=0;si<orderFinancials.size();si++){
				OrderFinancial s = orderFinancials.get(si);
				addLeftRight(s.name, ePOSApplication.currency.getDF().format(s.calcTotal(order)), root, 22, false);
			}
			// The total row is printed only when at least one financial line exists.
			if(order.orderFinancials.size()!=0) {
				addLeftRight("total", ePOSApplication.currency.getDF().format(order.calcTotal()), root, 22, false);
			}
			List<OrderTender> orderTenders = order.orderTenders;
			for(int li=0;li<orderTenders.size();li++){
				OrderTender t = orderTenders.get(li);
				addLeftRight(t.name, ePOSApplication.currency.getDF().format(t.total), root, 22, false);
				// A tender with a non-empty sn adds a second row holding only the tender name.
				if(t.sn!=null && t.sn.length()>0){
					addLeftRight(t.name,"", root, 22, false);
				}
			}


			// Footer messages follow the same non-null, non-empty rule as the header.
			if(sysPrinter!=null){
				if((sysPrinter.botMess1Text!=null)&&(sysPrinter.botMess1Text.length()>0))
				addCenter(sysPrinter.botMess1Text, root, 22, false, "CENTER");
			}
			if(sysPrinter!=null){
				if((sysPrinter.botMess2Text!=null)&&(sysPrinter.botMess2Text.length()>0))
				addCenter(sysPrinter.botMess2Text, root, 22, false, "CENTER");
			}
			if(sysPrinter!=null){
				if((sysPrinter.botMess3Text!=null)&&(sysPrinter.botMess3Text.length()>0))
				addCenter(sysPrinter.botMess3Text, root, 22, false, "CENTER");
			}
			if(sysPrinter!=null){
				if((sysPrinter.botMess4Text!=null)&&(sysPrinter.botMess4Text.length()>0))
				addCenter(sysPrinter.botMess4Text, root, 22, false, "CENTER");
			}
			if(sysPrinter!=null){
				if((sysPrinter.botMess5Text!=null)&&(sysPrinter.botMess5Text.length()>0))
				addCenter(sysPrinter.botMess5Text, root, 22, false, "CENTER");
			}
			if(sysPrinter!=null){
				if((sysPrinter.botMess6Text!=null)&&(sysPrinter.botMess6Text.length()>0))
				addCenter(sysPrinter.botMess6Text, root, 22, false, "CENTER");
			}
			if(sysPrinter!=null){
				if((sysPrinter.botMess7Text!=null)&&(sysPrinter.botMess7Text.length()>0))
				addCenter(sysPrinter.botMess7Text, root, 22, false, "CENTER");
			}
			if(sysPrinter!=null){
				if((sysPrinter.botMess8Text!=null)&&(sysPrinter.botMess8Text.length()>0))
				addCenter(sysPrinter.botMess8Text, root, 22, false, "CENTER");
			}
			if(sysPrinter!=null){
				if((sysPrinter.botMess9Text!=null)&&(sysPrinter.botMess9Text.length()>0))
				addCenter(sysPrinter.botMess9Text, root, 22, false, "CENTER");
			}
		}catch (Exception e){

		}
		// Reached even after a swallowed exception, so a partial receipt is still returned.
		return JSON.toJSONString(root);
	}
	/**
	 * Converts report list items in order. Separator titles become dash rows, centered titles stay
	 * centered, and other titles go left with an empty right side. Lines with name, quantity and
	 * total pack quantity (width 4), a space and total (width 8) into the right column. Type 5 and
	 * unknown types add no row.
	 */
	public static String getPrintXData(List<MultipleItem> list) {
		PrintRoot root = new PrintRoot();
		root.advancePaper = true;
		root.typeFace = "Monospace";
		root.letterSpacing = 4;
		root.grayLevel = 2;
		root.rows = new ArrayList<Row>();
		for(int i = 0; i < list.size(); i ++){
			MultipleItem item = list.get(i);
			switch (item.getItemType()) {
				case MultipleItem.TITLE: // title
					TitleLabel lbl = (TitleLabel) item.getContent();
					if(lbl.name.startsWith("-----")) {
						addCenter(StringUtil.leftAdjust("-", 30, "-"), root, 20, true, "LEFT");
					}else {
						if(lbl.gravity == Gravity.CENTER)
						addCenter(lbl.name, root, 22, false, "CENTER");
						else
						addLeftRight(lbl.name, "",root, 22, false);
					}
					break;
				case MultipleItem.LINE: // name/qty/total or name/total line
					if(item.getContent() instanceof NameQtyTotalLabel) {
						NameQtyTotalLabel nameQtyTotalLabel = (NameQtyTotalLabel)item.getContent();
						addLeftRight(nameQtyTotalLabel.name, StringUtil.rightAdjust(nameQtyTotalLabel.qty,4) + " " + StringUtil.rightAdjust(nameQtyTotalLabel.total,8),root, 22, false);
					} else if(item.getContent() instanceof NameTotalLabel) {
						NameTotalLabel nameTotalLabel = (NameTotalLabel)item.getContent();
						addLeftRight(nameTotalLabel.name, nameTotalLabel.total, root, 22, false);
					}
					break;
				case 5: // space
					break;
				default:
					// Unknown item types only write an empty line to standard output and add no
					// row.
					System.out.println();
			}
		}
		// Logs the row count and the full JSON at error level.
		Log.e("TPV", "report size pr rows  "+ root.rows.size());
		String json = JSON.toJSONString(root);
		Log.e("TPV", "report to send "+ json);
		return json;
	}
	/**
	 * Produces a job with a single centered image row holding the whole bitmap as Base64 PNG, for
	 * reports that are already rendered to an image.
	 */
	public static String getPrintReport(Bitmap bitmap) {
		PrintRoot root = new PrintRoot();
		root.advancePaper = true;
		root.typeFace = "Monospace";
		root.letterSpacing = 4;
		root.grayLevel = 2;
		root.rows = new ArrayList<Row>();
		Row row = new Row();
		row.type = "IMAGE";
		ByteArrayOutputStream byteArrayBitmapStream = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayBitmapStream);
		byte[] b = byteArrayBitmapStream.toByteArray();
		row.image = Base64.encodeToString(b, Base64.DEFAULT);
		row.align = "CENTER";
		root.rows.add(row);
		return JSON.toJSONString(root);
	}
	/**
	 * Cached settings read by getPrintData; once set to a non-null value, it is never reloaded.
	 */
	private static SystemPrinter sysPrinter;
}
