/*
 * Turns an Order into printed output: customer receipts, gift receipts, call-number slips, kitchen
 * work orders and void tickets. handle() reads settings once through loadSetting and then routes
 * by the job's PrintMode. Receipts go through the card service, printOrder58, or
 * printOrderB/printGift, and the call-number, work-order and void paths run after that. Receipt
 * builders append command and text chunks to a List<byte[]> and pass it to
 * HardwareManager.writeSlowly with the id from getLPQ. Work orders and voids are grouped by PLU
 * printerDevice flags and sent to printer ids "2" to "8". Shared state is filled by one step and
 * read by a later one, so the order of calls within a receipt matters: the combined quantities,
 * PRICE_POSITION, the qrcode fields, needKickDrawer and the static logo cache.
 */
package me.torvilix.epos.hardware.printing.printjobhandler;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.izettle.html2bitmap.Html2Bitmap;
import com.izettle.html2bitmap.content.WebViewContent;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import me.torvilix.epos.ESCUtil;
import me.torvilix.epos.HardwareManager;
import me.torvilix.epos.ObjectUtils;
import me.torvilix.epos.R;
import me.torvilix.epos.StringUtil;
import me.torvilix.epos.area.Area;
import me.torvilix.epos.area.AreaConfig;
import me.torvilix.epos.area.AreaManager;
import me.torvilix.epos.connect.fiskaltrust.data.FtSaleResponse;
import me.torvilix.epos.connect.fiskaltrust.data.FtSignature;
import me.torvilix.epos.connect.fiskaly.data.tx.TxResponse;
import me.torvilix.epos.currency.SGPUtils;
import me.torvilix.epos.data.BeeScale;
import me.torvilix.epos.data.DataSource;
import me.torvilix.epos.data.Media;
import me.torvilix.epos.data.Order;
import me.torvilix.epos.data.OrderFinancial;
import me.torvilix.epos.data.OrderTax;
import me.torvilix.epos.data.OrderTender;
import me.torvilix.epos.data.OrderVoidLog;
import me.torvilix.epos.data.Orderitem;
import me.torvilix.epos.data.PLU;
import me.torvilix.epos.data.PriceLevelManager;
import me.torvilix.epos.data.SystemPrinter;
import me.torvilix.epos.db.DAO;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.esc.BytesUtil;
import me.torvilix.epos.hardware.CloverPrint;
import me.torvilix.epos.hardware.CreditcardManager;
import me.torvilix.epos.hardware.clover.CloverUtils;
import me.torvilix.epos.hardware.clover.CreditCardService4CloverNative;
import me.torvilix.epos.hardware.printing.BarcodeMap;
import me.torvilix.epos.hardware.printing.PrintConfig;
import me.torvilix.epos.hardware.printing.PrintMode;
import me.torvilix.epos.hardware.printing.ToPrint;
import me.torvilix.epos.promotion.PromotionManager;
import me.torvilix.epos.service.db.IDType;
import me.torvilix.epos.service.db.SPIDUtils;
import me.torvilix.epos.utils.LogUtils;
import me.torvilix.epos.utils.SettingsUtils;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Most layout switches are static fields, so values that loadSetting writes on one instance are
 * seen by every instance. Per-print working state is instance state: combined, PRICE_POSITION, the
 * qrcode fields and needKickDrawer. The printing methods below rebuild or overwrite it as they go.
 */
public class ToPrintFRAHandler extends AbstractPrintHandler{
	/**
	 * Static cache of the rendered receipt logo. A zero length means "not loaded", so printOrderB
	 * and printGift rebuild it from the logo file. The fiscal-response block in printFiskalTrust
	 * borrows it for its own images and then empties it again.
	 */
	public static byte logobyte[] = new byte[0];
	public static byte bottombyte[] = new byte[0];
	/**
	 * Date format for receipt headers and void entries. loadSetting replaces it with a month-first
	 * pattern for one currency.
	 */
	public static DateFormat DF = new SimpleDateFormat("dd/MM/yyyy HH:mm");
	public static DateFormat DFW = new SimpleDateFormat("");
	/**
	 * Together with PRINT_VOID, controls the void list at the bottom of printOrderB. This flag
	 * covers entries with voidType 0, and PRINT_VOID covers the others. loadSetting reloads both
	 * from settings.
	 */
	public static boolean PRINT_QUICK_VOID = false;
	public static boolean PRINT_VOID = false;
	/**
	 * Offset that isPrinterEnabled adds to a kitchen printer number to form the id it looks for in
	 * an area's printer_id values. For example, printer 3 with the default 48 is checked as 51.
	 */
	public static int FIRST_AREA_PRINTER_ID = 48;
	/**
	 * Printer kind. It is forced to 1 when HardwareManager.USB is set, and type 2 selects utf8 in
	 * loadSetting. printOrder58 also emits an extra leading chunk for types 1 and 2.
	 */
	public static int PRINTER_TYPE = 0;
	public static DecimalFormat EF = new DecimalFormat("");
	/**
	 * When true, printWO sorts each printer's consolidated lines with an OrderByCourse comparator
	 * before printing.
	 */
	public static boolean ORDER_BY_COURSE = false;
	/**
	 * When true, receipts leave out zero-total lines that have no subitems, and zero-priced
	 * subitems.
	 */
	public static boolean SKIP_ZERO_ITEM = false;
	public static boolean PRINT_GRATUITY = false;
	/**
	 * When true, a receipt whose calcSubTotal() is exactly 0 is not printed at all.
	 */
	public static boolean SKIP_ZERO_INVOICE = true;
	/**
	 * When true, open checks get a per-guest split table near the bottom of printOrderB.
	 */
	public static boolean PRINT_SPLIT_BOTTOM = false;
	/**
	 * Width that money amounts are right-adjusted to before they are placed in the price or totals
	 * column.
	 */
	final private int PRICE_DIGIT = 11;
	public DateFormat FDF = new SimpleDateFormat("");
	public boolean KVS = false;
	public static boolean SPLIT_MULTIPLE_CHECK= true;
	/**
	 * Charset name used for most text chunks. loadSetting chooses it from the platform, the
	 * currency and PRINTER_TYPE.
	 */
	private String encoding="SHIFT_JIS";
	/**
	 * X position, in the units BytesUtil.setCusorPosition takes, of the item price column. Totals
	 * are placed 140 or 180 units to its left. Printing methods overwrite it (360 on most paths,
	 * 300 in printOrder58), so its value at any moment depends on which print ran last.
	 */
	private int PRICE_POSITION = 400;
	/**
	 * Set by printTender when a tender's Media has OpenDrawer switched on. printOrderB reads it
	 * after writing, to decide whether to kick the cash drawer.
	 */
	public boolean needKickDrawer = false;
	/**
	 * Maps itemID to the summed quantity of combinable lines and is built by combineItem. A value
	 * of -1.0 marks an item whose merged line has already been printed on the current receipt.
	 */
	protected HashMap<Long, Double> combined = new HashMap<>();
	String TAG = "";
	/**
	 * loadSetting sets this to false, so handle() does not take the printOrderP bitmap branch.
	 */
	boolean PICTURE_MODE = false;
	/**
	 * Printer row that supplies the header and footer texts. loadSetting loads id 1 only while
	 * this is null. getLPQ overwrites it with the last row it queried, so later header and footer
	 * blocks use that row.
	 */
	SystemPrinter sysPrinter = null;
	private Comparator<Orderitem> cbycourse = null;
	/**
	 * Chooses whether the per-guest split divides the outstanding balance (true) or the full order
	 * total (false).
	 */
	public boolean RECALC_SPLIT = true;

	/**
	 * The body runs only while sysPrinter is null, so settings are normally read once per
	 * instance. If the id-1 query throws or yields null, sysPrinter stays null and everything is
	 * read again on the next job. The encoding is first picked from the platform and currency.
	 * Printer type 1 (or USB) and type 2 then override that choice, because they are applied
	 * afterwards.
	 */
	private void loadSetting(){
		if(sysPrinter == null){
			try {
				sysPrinter = (SystemPrinter) DAO.getInstance().getDao(SystemPrinter.class).queryForId(1);
			} catch (Exception e) {
				LogUtils.e(TAG,e.getMessage());
			}
			if(ePOSApplication.is3288()){
				encoding = "";
			}else if(ePOSApplication.currency.getCode().equalsIgnoreCase("")){
				encoding = "SHIFT_JIS";
			}else if(ePOSApplication.isHK() || 
					ePOSApplication.currency.getCode().equalsIgnoreCase("") || 
					ePOSApplication.currency.getCode().equalsIgnoreCase("")){
				encoding = "";
			}else if(ePOSApplication.currency.getCode().equalsIgnoreCase("")){
				encoding = "";
			}else if(ePOSApplication.currency.getCode().equalsIgnoreCase("")){
				encoding = "";
			}else{
				encoding = "";
			}
			// PRINTER_TYPE is static, so once USB has been seen it stays 1 for every later load.
			if(PRINTER_TYPE == 1 || HardwareManager.USB){
				PRINTER_TYPE = 1;
				encoding="";
			}
			if(PRINTER_TYPE == 2){
				encoding="utf8";
			}
			PICTURE_MODE = false;
			ORDER_BY_COURSE = SettingsUtils.getValue("WOORDERBYCOURSE",false);
			SKIP_ZERO_ITEM = SettingsUtils.getValue("SKIPZEROITEM",true);
			PRINT_SPLIT_BOTTOM = SettingsUtils.getValue("PRINTSPLIT",false);
			SKIP_ZERO_INVOICE = SettingsUtils.getValue("SKIPZEROINVOICE",true);
			PRINT_GRATUITY = SettingsUtils.getValue("PRINTGRATUITY",false);
			SPLIT_MULTIPLE_CHECK = SettingsUtils.getValue("LPMULTICHECK",true);
			RECALC_SPLIT = SettingsUtils.getValue("LPRECALCSPLIT",true);
			// A non-numeric PRINTERIDAREASTART setting falls back to 48 instead of failing the
			// whole load.
			try{
				FIRST_AREA_PRINTER_ID = Integer.parseInt(SettingsUtils.getString("PRINTERIDAREASTART" ,"48"));
			}catch(Exception ee){
				FIRST_AREA_PRINTER_ID = 48;
			}
			// The QR payload and its caption text, which printQRCode prints at the foot of
			// receipts.
			qrcode = SettingsUtils.getString("PRINTQR","");
			qrcode2 = SettingsUtils.getString("PRINTQRSHOW","");

			if(ePOSApplication.currency.getCode().equalsIgnoreCase("")){
				DF = new SimpleDateFormat("MM/dd/yyyy HH:mm");
				DFW = new SimpleDateFormat("");
			}
			// The void-list switches are read last. A failure earlier in the body throws out to
			// handle(), so these keep their previous values.
			PRINT_QUICK_VOID = SettingsUtils.getValue("PRINTQVOID", false);
			PRINT_VOID = SettingsUtils.getValue("PRINTVOID", true);
		}

	}
	/**
	 * Finds the receipt printer id. It scans ids 1 to 8, keeps those that isPrinterEnabled
	 * accepts, and returns the first whose SystemPrinter name contains RECEIPT in any letter case.
	 * For example, if 1 is a kitchen printer and 2 is named "Front Receipt", it returns "2". As a
	 * side effect sysPrinter is left holding the last row read. A query error on one id is printed
	 * and the scan moves on. With no match, the method returns its fixed fallback string.
	 */
	private String getLPQ(){
		for(int i=1;i<9;i++){
			if(isPrinterEnabled(""+i)){
				try {
					sysPrinter = (SystemPrinter) DAO.getInstance().getDao(SystemPrinter.class).queryForId(i);
					if(sysPrinter!=null && sysPrinter.Name.toUpperCase().contains("RECEIPT")){
						return ""+i;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return "";
	}
	
	/**
	 * Three-column HTML paragraph: a right-aligned quantity, the name at the t1 offset (50px) and
	 * a right-aligned amount at the t2 offset (400px). These classes match the style block written
	 * by getHtmlPrint.
	 */
	public String getLine(String i, String m, String j){
		return "<p><span class='f1 right'>"+i+"</span><span class='f1 t1'>"+m+"</span><span class='f1 t2 right'>"+j+"</span></p>";
	}

	/**
	 * Entry point for one ToPrint job; any other object type throws ClassCastException at the
	 * cast. A settings error is only logged, so printing goes on with earlier or default settings.
	 * qrcode3 is cleared for each job so that a tender QR from a previous order is not printed
	 * again. For PRINT_BOTH the receipt prints first, then work orders, then void tickets.
	 */
	@Override
	public void handle(Object o){
		try{
			loadSetting();
		}catch(Exception ee){
			Log.e(TAG,"load settinng error "+ee.getMessage());
		}
		ToPrint pj = (ToPrint)o;
		Order order = pj.order;
		Log.e(TAG,"toprintstdhandler got  "+pj.mode);
		qrcode3 = "";
		if(pj.mode == PrintMode.PRINT_BOTH || pj.mode == PrintMode.PRINT_INVOICE){
			Log.e(TAG,"is clover"+CloverUtils.isCLOVERPrinter());
			// When the card-service printer check passes, the receipt is sent as HTML through the
			// card service instead of as byte chunks. The card service is initialised first if
			// CreditcardManager has no current service.
			if(CloverUtils.isCLOVERPrinter()){
				if(CreditcardManager.getCM().currentCS == null){
					CreditCardService4CloverNative.getInstance().init(null);
				}
				String b = CloverPrint.getInstance().getHtmlPrint(order,order.id+"");
				Log.e(TAG,"html is "+b);
				CreditCardService4CloverNative.getInstance().printHtml(b);
			}else if(HardwareManager.BT){
				Log.e("","print58");
				printOrder58(order);
				if(ePOSApplication.EXTRA_COPY>0){
					for(int i=0;i<ePOSApplication.EXTRA_COPY;i++){
						printOrder58(order);
					}
				}
			}else{
				// needKickDrawer is cleared before the first print so that only this receipt's
				// tenders can set it. The extra copies pass copy=true, which stops printTender
				// from setting it, and the flag is cleared again before them.
				needKickDrawer = false;
				if(PICTURE_MODE){
					printOrderP(order);
				}else if(pj.isGiftMode){
					printGift(order);
				}else{
					printOrderB(order,false);
				}
				if(ePOSApplication.EXTRA_COPY>0){
					needKickDrawer = false;
					for(int i=0;i<ePOSApplication.EXTRA_COPY;i++){
						printOrderB(order,true);
					}
				}
			}
		}

		// Without the call-ticket setting, getCallNO still runs, so the order gets a call number
		// that later work orders and receipts can show.
		if(pj.mode == PrintMode.PRINT_CALLNO){
			if(ePOSApplication.PRINT_CALL_NO_TICKET){
				printCallNO(order);
			}else{
				getCallNO(order);
			}
		}
		// Kitchen tickets go out for the job's own orderitems, then void tickets for the job's
		// void logs.
		if(pj.mode == PrintMode.PRINT_BOTH || pj.mode == PrintMode.PRINT_WORK_ORDER){
			printWO(order,pj.orderitems);
			printVoids(order,pj.orderVoids);
		}
	}
	/**
	 * Renders getHtmlPrint to a bitmap with Html2Bitmap, shrinks it with compressPic, and sends
	 * the raster bytes from draw2PxPoint to the receipt printer. Any exception, including a failed
	 * render, is caught with no output, so nothing is printed.
	 */
	private void printOrderP(Order order){
		try {
			List<byte[]> out = new ArrayList<byte[]>();
			out.add(ESCUtil.init_printer());
			out.add(ESCUtil.boldOn());
			out.add(ESCUtil.nextLine(5));
			out.add(ESCUtil.alignCenter());
			Bitmap b = compressPic(getBitmap(getHtmlPrint(order)));
			out.add(draw2PxPoint(b));
			HardwareManager.getHM(ePOSApplication.context).writeSlowly(out,getLPQ());
		}catch(Exception err){

		}
	}
	
	public String centerString(String s){
		return centerString("",s);
	}
	
	/**
	 * Wraps text in the given tag with class center. The one-argument form supplies its own tag
	 * name.
	 */
	public String centerString(String tag, String s){
		return "<"+tag+" class='center'>"+s+"</"+tag+">";
	}
	
	public String normalString(String s){
		return normalString("",s);
	}
	
	/**
	 * Same as centerString, but uses class left.
	 */
	public String normalString(String tag, String s){
		return "<"+tag+" class='left'>"+s+"</"+tag+">";
	}
	
	/**
	 * Two-column HTML paragraph with the label on the left and the amount right-aligned at the t2
	 * offset.
	 */
	public String getLine(String s, String c){
		return "<p><span class='f1'>"+s+"</span><span class='f1 t2 right'>"+c+"</span></p>";
	}
	
	/**
	 * Builds the HTML form of the receipt in the same order as printOrderB. The order is header
	 * texts, order details, item lines, subtotal, financial lines, tenders, the optional VAT block
	 * and footer texts. combineItem runs first because the item loop reads combined. If any step
	 * throws, the catch ends the document early, and the parts collected so far are still joined
	 * and returned, possibly without the closing tags.
	 */
	public String getHtmlPrint(Order order){
		String html = "";
		combineItem(order);
		List<String> out = new ArrayList<String>();
		try {
			// The inline style sets the f1 font size, the t1 and t2 absolute column offsets, and
			// center/right alignment used by the getLine helpers.
			out.add("<html><head><style>h1 {color:black;}h2 {color:black;line-height:60%;}p {color:black;line-height:60%;font-size:26px}.f1 {font-size:26px}.t1 {position:absolute;left:50px;}.t2 {position:absolute;left:400px;}.center {text-align:center;}.right {text-align:right;}</style><body>");
			if(order.is_refund){
				out.add(getEmptyLine());
				out.add(getEmptyLine());
				out.add(centerString("REFUND"));
			}

			out.add(getEmptyLine());
			// Each of the nine header texts appears only when it is non-null and non-empty.
			if(sysPrinter!= null && sysPrinter.topMess1Text!=null && sysPrinter.topMess1Text.length() >0){
				out.add(centerString(sysPrinter.topMess1Text));
			}
			if(sysPrinter!= null && sysPrinter.topMess2Text!=null && sysPrinter.topMess2Text.length() >0){
				out.add(centerString(sysPrinter.topMess2Text));
			}
			if(sysPrinter!= null && sysPrinter.topMess3Text!=null && sysPrinter.topMess3Text.length() >0){
				out.add(centerString(sysPrinter.topMess3Text));
			}
			if(sysPrinter!= null && sysPrinter.topMess4Text!=null && sysPrinter.topMess4Text.length() >0){
				out.add(centerString(sysPrinter.topMess4Text));
			}
			if(sysPrinter!= null && sysPrinter.topMess5Text!=null && sysPrinter.topMess5Text.length() >0){
				out.add(centerString(sysPrinter.topMess5Text));
			}
			if(sysPrinter!= null && sysPrinter.topMess6Text!=null && sysPrinter.topMess6Text.length() >0){
				out.add(centerString(sysPrinter.topMess6Text));
			}
			if(sysPrinter!= null && sysPrinter.topMess7Text!=null && sysPrinter.topMess7Text.length() >0){
				out.add(centerString(sysPrinter.topMess7Text));
			}
			if(sysPrinter!= null && sysPrinter.topMess8Text!=null && sysPrinter.topMess8Text.length() >0){
				out.add(centerString(sysPrinter.topMess8Text));
			}
			if(sysPrinter!= null && sysPrinter.topMess9Text!=null && sysPrinter.topMess9Text.length() >0){
				out.add(centerString(sysPrinter.topMess9Text));
			}
			if(order.tabName!=null && order.tabName.length() >0){
				out.add(normalString("Tab: "+order.tabName));
			}

			if(order.tableName!=null && order.tableName.length() >0){
				out.add(normalString("Table: "+order.tableName));
			}

			out.add(normalString("Store:" + ePOSApplication.WBO_SITE_NAME+" "+ePOSApplication.WBO_STORE_NUMBER+ " Station:" + ePOSApplication.termID));
			if(order.closeTime!=null)
				out.add(normalString(" Date:" + DF.format(order.closeTime)));
			else
				out.add(normalString(" Date:" + DF.format(new Date())));

			// Guests are shown when either name field is non-null, even if that field holds an
			// empty string.
			if(order.tableName!=null || order.tabName!=null){
				out.add(normalString(" Guests: "+order.guests+""));
			}
			out.add(normalString(" Check:"+ order.id));
			out.add(normalString(" Server:"+ePOSApplication.employee.FirstName+" "+(ePOSApplication.employee.LastName!=null?ePOSApplication.employee.LastName:"")));
			out.add(getLine());
			out.add(getEmptyLine());
			List<Orderitem> items = order.orderitems;
			// An order of type 11 with no items prints a voided notice in place of an item list.
			if (order.orderType.longValue()==11L && items.size()==0){
				out.add(normalString("Item(s) Voided!"));
			}
			for (int i = 0; i < items.size(); i++) {
				Orderitem oi = items.get(i);
				double qty = oi.qty;
				// Combinable items print once with their summed quantity. With two rows of one
				// item, qty 2 and qty 3, combined holds 5. The first row prints 5 and stores -1.0,
				// and the second row then sees -1.0 and is skipped.
				if(isCombinable(oi)){
					Double d = combined.get(oi.itemID);
					if(d > 0){
						qty = d;
						combined.put(oi.itemID, -1.0);
					}else{
						continue;
					}
				}
				PLU item = DataSource.getItem(oi.itemID);
				String itemCode = oi.name;
				// A non-zero order language swaps the printed name for the PLU's barCode, but only
				// when the PLU is found.
				if(order.language!=0){
					if(item!=null)
						itemCode = item.barCode;
				}
				
				out.add(getLine(StringUtil.rightAdjust(getQty(qty), 3)+" ", itemCode, ePOSApplication.currency.getDF().format(qty*oi.price)));
				// The code line prefers the BarcodeMap entry for the PLU id. Otherwise it prints
				// the barCode text before the first colon; if that throws, the map entry is
				// printed anyway.
				if(item!=null && item.barCode!=null){
					if(!ePOSApplication.currency.getCode().equalsIgnoreCase("")){
						try {
							if(BarcodeMap.pluMap.containsKey(item.id)){
								out.add(normalString("  "+BarcodeMap.pluMap.get(item.id)));
							}else{
								out.add(normalString("  "+item.barCode.split(":")[0]));
							}
						}catch(Exception ee){
							out.add(normalString("  "+BarcodeMap.pluMap.get(item.id)));
						}
					}

				}

				//discAmount
				if(oi.discAmount!=0){
					out.add("");
					out.add(getLine(oi.discName, ePOSApplication.currency.getDF().format(oi.discAmount)));
				}
			}
			out.add(getLine());

			out.add(getLine("Sub Total: " , ePOSApplication.currency.getDF().format(order.calcSubTotal())));

			// Each financial line shows its own calcTotal(order). The grand Total line is added
			// only when at least one financial line exists.
			List<OrderFinancial> oss = order.orderFinancials;
			for(int i=0;i<oss.size();i++){
				OrderFinancial os = oss.get(i);
				out.add(getLine(os.name,ePOSApplication.currency.getDF().format(os.calcTotal(order))));
			}
			if(order.orderFinancials.size()!=0){
				out.add(getLine("Total: " , ePOSApplication.currency.getDF().format(order.calcTotal())));
				out.add(getEmptyLine());
			}

			List<OrderTender> otl = order.orderTenders;
			for (int i = 0; i < otl.size(); i++) {
				OrderTender ot = otl.get(i);
				// Zero tenders are skipped. A tender's sn text is split on commas, and each part
				// is appended as its own raw fragment.
				if(ot.total == 0){
					continue;
				}
				// an empty tender name has no first byte
				byte firstByte = ot.name.length() > 0 ? ot.name.getBytes(encoding)[0] : 0;
				out.add(getLine(ot.name, ePOSApplication.currency.getDF().format(ot.total)));
				if(ot.sn!=null && ot.sn.length()>0){
					String snaddr[] = ot.sn.split(",");
					for(int x=0;x<snaddr.length;x++)
						out.add(snaddr[x]);
				}
			}
			out.add(getEmptyLine());


			// With PRINT_VAT_ON_BILL on, the vatable, net and VAT figures come from the order's
			// own getters and are formatted with EF. The label of the first line depends on the
			// currency code.
			if(ePOSApplication.PRINT_VAT_ON_BILL) {
				if (ePOSApplication.currency.getCode().equalsIgnoreCase("")) {
					out.add(normalString("Total   :" + StringUtil.rightAdjust(EF.format(order.getVatable()), 7)));
				} else {
					out.add(normalString("Vatable Amt :" + StringUtil.rightAdjust(EF.format(order.getVatable()), 7)));
				}
				out.add(normalString("Net Total   :" + StringUtil.rightAdjust(EF.format(order.getNetTotal()), 7)));
				out.add(normalString("" + StringUtil.rightAdjust(EF.format(order.getVATTotal()), 7)));
				out.add(getEmptyLine());
			}

			out.add(getEmptyLine());
			out.add(getEmptyLine());
			out.add(getEmptyLine());
			
			if(sysPrinter!= null && sysPrinter.botMess1Text!=null && sysPrinter.botMess1Text.length() >0){
				out.add(centerString(sysPrinter.botMess1Text));
			}

			if(sysPrinter!= null && sysPrinter.botMess2Text!=null && sysPrinter.botMess2Text.length() >0){
				out.add(centerString(sysPrinter.botMess2Text));
			}

			if(sysPrinter!= null && sysPrinter.botMess3Text!=null && sysPrinter.botMess3Text.length() >0){
				out.add(centerString(sysPrinter.botMess3Text));
			}

			if(sysPrinter!= null && sysPrinter.botMess4Text!=null && sysPrinter.botMess4Text.length() >0){
				out.add(centerString(sysPrinter.botMess4Text));
			}
			if(sysPrinter!= null && sysPrinter.botMess5Text!=null && sysPrinter.botMess5Text.length() >0){
				out.add(centerString(sysPrinter.botMess5Text));
			}
			if(sysPrinter!= null && sysPrinter.botMess6Text!=null && sysPrinter.botMess6Text.length() >0){
				out.add(centerString(sysPrinter.botMess6Text));
			}
			if(sysPrinter!= null && sysPrinter.botMess7Text!=null && sysPrinter.botMess7Text.length() >0){
				out.add(centerString(sysPrinter.botMess7Text));
			}
			if(sysPrinter!= null && sysPrinter.botMess8Text!=null && sysPrinter.botMess8Text.length() >0){
				out.add(centerString(sysPrinter.botMess8Text));
			}
			if(sysPrinter!= null && sysPrinter.botMess9Text!=null && sysPrinter.botMess9Text.length() >0){
				out.add(centerString(sysPrinter.botMess9Text));
			}
			out.add("</body></html>");
		}catch(Exception ex){

		}
		for(int i=0;i<out.size();i++){
			html+=out.get(i);
		}
		return html;
	}
	
	/**
	 * Builds an Html2Bitmap renderer over the application context with the HTML as WebView
	 * content, and returns the Bitmap it produces.
	 */
	public Bitmap getBitmap(String html){
		return new Html2Bitmap.Builder()
				.setContext(ePOSApplication.context)
				.setContent(WebViewContent.html(html))
				.build()
				.getBitmap();
	}
	
	/**
	 * Rebuilds combined from scratch for this order. Each combinable line adds its qty to the
	 * running total for its itemID, so rows A×2, B×1, A×3 give {A:5, B:1}. It must run before any
	 * item loop that reads combined, because those loops look up entries by itemID and overwrite
	 * them with -1.0.
	 */
	protected void combineItem(Order order){
		combined.clear();
		List<Orderitem> items = order.orderitems;
		for(int i=0;i<items.size();i++){
			Orderitem oi = items.get(i);
			if(isCombinable(oi)){
				Double d = combined.get(oi.itemID);
				if(d == null){
					combined.put(oi.itemID, oi.qty);
				}else{
					combined.put(oi.itemID, oi.qty + d);
				}
			}
		}
	}
	
	/**
	 * Decides whether a line may be merged with other lines of the same itemID. Kiosk mode,
	 * open-price PLUs, modifier rows, discounted lines, non-positive quantities, negative totals,
	 * weighed lines, promotion main or set lines, and lines with subitems all return false. Only a
	 * plain line with positive quantity reaches true. The PLU lookup can return null, in which
	 * case only the open-price test is skipped.
	 */
	protected boolean isCombinable(Orderitem oi){
		if(ePOSApplication.KIOSK_MODE)
			return false;
		PLU item = DataSource.getItem(oi.itemID);
		if(item!=null && item.openPrice!=null && item.openPrice)
			return false;
		if(oi.modifierLevel != 0){
			return false;
		}

		//discAmount
		if(oi.discAmount!=0){
			return false;
		}
		if(oi.qty <= 0){
			return false;
		}
		if(oi.linetotal<0){
			return false;
		}
		if(oi.weight != 0){
			return false;
		}
		if(oi.modifierLevel > 0){
			return false;
		}
		if (oi.checkStatus(Orderitem.PROMOTION_MAIN)
				|| oi.checkStatus(Orderitem.PROMOTION_SET)) {
			return false;
		}
		if (oi.getSubitem().size() > 0)
			return false;
		return true;
	}
	
	/**
	 * With split pay and SPLIT_MULTIPLE_CHECK on, one receipt prints per tender whose total is
	 * zero or more. For tenders [30, 20, -5], split 0 and split 1 print. Split 1 also lists the -5
	 * tender, because the per-split print includes a following tender of zero or less. A single
	 * tender, or an order without split pay, prints one full receipt with split -1.
	 */
	protected void printOrderB(Order order, boolean copy){
		if(order.getStatusBit(Order.STATUS_SPLIT_PAY) && SPLIT_MULTIPLE_CHECK){
			int splitTicket = order.orderTenders.size();
			if(splitTicket<=1){
				printOrderB(order, copy , null , -1);
			}else{
				int i = 0;
				for(i=0;i<splitTicket;i++){
					if(order.orderTenders.get(i).total>=0){
						printOrderB(order, copy , null , i);
					}
				}
			}
		}else{
			printOrderB(order, copy , null , -1);
		}
	}
	
	/**
	 * Builds and sends one full receipt. With split -1 every tender is listed. With split ≥0, one
	 * tender (plus the next one if it is zero or negative) is printed and the VAT figures are
	 * scaled to it. Remark lines, if given, print above the footer. order.serviceRound goes up by
	 * one on every call, copies included. One try surrounds all building, so an exception stops
	 * adding content, but the chunks collected so far are still written and the drawer check still
	 * runs.
	 */
	protected void printOrderB(Order order, boolean copy , List<String> remark, int split){
		Log.e("FTTRUST","print order b");
		// The zero test is exact, so a subtotal of 0.0001 still prints.
		if(SKIP_ZERO_INVOICE && order.calcSubTotal() == 0){
			return;
		}
		order.serviceRound +=1;
		List<byte[]> out = new ArrayList<byte[]>();
		try {
			setPrintStatus(order);
			// combineItem must run before the item loop reads combined, and it resets any -1.0
			// markers left by an earlier receipt.
			combineItem(order);
			out.add(ESCUtil.init_printer());// 复位打印机
			// For two currency codes, a character-table selection chunk (euro or pound) follows
			// the printer reset.
			if(ePOSApplication.currency.getCode().equalsIgnoreCase("")){
				out.add(ESCUtil.SELECT_EURO_CODE);
			}else if(ePOSApplication.currency.getCode().equalsIgnoreCase("")){
				out.add(ESCUtil.SELECT_POUND_CODE);
			}

			out.add(ESCUtil.boldOff());
			out.add(ESCUtil.nextLine(5));
			out.add("".getBytes());
			out.add(ESCUtil.alignCenter());
			
			// When call numbers are on, getCallNO assigns one if the order has none. The receipt
			// and later work orders then show the same number.
			if(ePOSApplication.PRINT_CALL_NO){
				try {
					out.add("".getBytes());
					out.add((getCallNO(order)+"\n").getBytes(encoding));
					out.add("".getBytes());
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			// The logo file is decoded only while the static cache is empty, and a fallback path
			// is tried when the first file is missing. An image wider than 500 pixels is replaced
			// by a text warning, and that warning is cached too. A smaller replacement file is
			// therefore not picked up until logobyte is emptied again, which printFiskalTrust
			// does.
			if (logobyte.length == 0) {
				File logof = new File("/sdcard/wbo/out/receiptlogo.jpg");
				if (!logof.exists()) {
					File logoGif = new File("");
					if (logoGif.exists()) {
						logof = logoGif;
					} else {
						logof = null;
					}
				}
				if (logof != null && logof.exists()) {
					Bitmap bit = BitmapFactory.decodeFile(logof.getAbsolutePath());
					if (bit != null && bit.getWidth() > 500) {
						logobyte = "Logo Too BIG\n".getBytes();
					} else if (bit != null) {
						Bitmap logo = compressPic(bit);
						logobyte = draw2PxPoint(logo);
						logo.recycle();
					}

				}
			}
			out.add(logobyte);
			if (order.is_refund) {
				// Refund receipts get a French refund heading, encoded with the chosen encoding.
				out.add("\n\nremboursement\n".getBytes(encoding));
			}
			out.add(ESCUtil.fontSizeSetBig(1));
			out.add("\n".getBytes(encoding));
			out.add(ESCUtil.alignCenter());
			// The nine optional header texts print centred, each only when set. The row they come
			// from may be the receipt printer's row if getLPQ ran before this print.
			if(sysPrinter!= null && sysPrinter.topMess1Text!=null && sysPrinter.topMess1Text.length() >0){
				out.add((sysPrinter.topMess1Text+"\n").getBytes(encoding));
			}

			if(sysPrinter!= null && sysPrinter.topMess2Text!=null && sysPrinter.topMess2Text.length() >0){
				out.add((sysPrinter.topMess2Text+"\n").getBytes(encoding));
			}

			if(sysPrinter!= null && sysPrinter.topMess3Text!=null && sysPrinter.topMess3Text.length() >0){
				out.add((sysPrinter.topMess3Text+"\n").getBytes(encoding));
			}

			if(sysPrinter!= null && sysPrinter.topMess4Text!=null && sysPrinter.topMess4Text.length() >0){
				out.add((sysPrinter.topMess4Text+"\n").getBytes(encoding));
			}
			if(sysPrinter!= null && sysPrinter.topMess5Text!=null && sysPrinter.topMess5Text.length() >0){
				out.add((sysPrinter.topMess5Text+"\n").getBytes(encoding));
			}
			if(sysPrinter!= null && sysPrinter.topMess6Text!=null && sysPrinter.topMess6Text.length() >0){
				out.add((sysPrinter.topMess6Text+"\n").getBytes(encoding));
			}
			if(sysPrinter!= null && sysPrinter.topMess7Text!=null && sysPrinter.topMess7Text.length() >0){
				out.add((sysPrinter.topMess7Text+"\n").getBytes(encoding));
			}
			if(sysPrinter!= null && sysPrinter.topMess8Text!=null && sysPrinter.topMess8Text.length() >0){
				out.add((sysPrinter.topMess8Text+"\n").getBytes(encoding));
			}
			if(sysPrinter!= null && sysPrinter.topMess9Text!=null && sysPrinter.topMess9Text.length() >0){
				out.add((sysPrinter.topMess9Text+"\n").getBytes(encoding));
			}
			out.add(ESCUtil.alignCenter());
			// Tab and table names print at size 4 and then go back to size 1. The table line also
			// needs PrintConfig.PRINT_TABLE_NUMBER.
			if(order.tabName!=null && order.tabName.length() >0){
				out.add(ESCUtil.fontSizeSetBig(4));
				out.add(("Tab: "+order.tabName+"\n").getBytes(encoding));
				out.add(ESCUtil.fontSizeSetBig(1));
			}
			if(order.tableName!=null && order.tableName.length() >0 && PrintConfig.PRINT_TABLE_NUMBER){
				out.add(ESCUtil.fontSizeSetBig(4));
				out.add(("Table: "+order.tableName+"\n").getBytes(encoding));
				out.add(ESCUtil.fontSizeSetBig(1));
			}

			// This header line uses the platform default charset, whereas the lines around it use
			// encoding.
			out.add(("Boutique:" + ePOSApplication.WBO_SITE_NAME+" "+ePOSApplication.WBO_STORE_NUMBER+ " Gare:" + ePOSApplication.termID + "\n").getBytes());
			
			if(order.closeTime!=null)
				out.add((" Date:" + DF.format(order.closeTime) + "\n").getBytes(encoding));
			else
				out.add((" Date:" + DF.format(new Date()) + "\n").getBytes(encoding));

			if(((order.tableName!=null) || (order.tabName!=null)) && PrintConfig.PRINT_GUEST_NUMBER){
				out.add((" Guests: "+order.guests+"\n").getBytes(encoding));
			}
			if(PrintConfig.PRINT_CHECK_NUMBER)
				out.add((" Check:"+ order.getID()).getBytes());

			if(PrintConfig.PRINT_USER_NAME)
				out.add((" Vendeur:"+ePOSApplication.employee.FirstName+" "+"\n").getBytes(encoding));

			out.add(ESCUtil.alignLeft());
			out.add(ESCUtil.underlineWithTwoDotWidthOn());
			out.add(ESCUtil.underlineOff());
			out.add(ESCUtil.boldOn());
			out.add(ESCUtil.fontSizeSetBig(3));
			out.add(ESCUtil.boldOff());
			// A 21-character dashed rule at size 3 separates the header from the items.
			out.add(StringUtil.leftAdjust("-", 21, "-").getBytes()); 
			out.add(ESCUtil.nextLine(1));
			out.add(ESCUtil.fontSizeSetBig(1));
			List<Orderitem> items = order.orderitems;
			if (order.orderType.longValue()==11L && items.size()==0){
				out.add(ESCUtil.fontSizeSetBig(1));
				out.add(ESCUtil.alignCenter());
				out.add("Item(s) Voided!\n".getBytes(encoding));
				out.add(ESCUtil.alignLeft());
			}
			for (int i = 0; i < items.size(); i++) {
				Orderitem oi = items.get(i);
				double qty = oi.qty;
				PLU item = DataSource.getItem(oi.itemID);
				// A zero-total line with no subitems is skipped when SKIP_ZERO_ITEM is on, but
				// only when its PLU is found.
				if(item!=null && SKIP_ZERO_ITEM && (oi.linetotal == 0) && (oi.getSubitem().size() == 0)){
					continue;
				}
				// Rows with a modifierLevel above 0 are skipped here. Subitems print under their
				// parent line further down.
				if(oi.modifierLevel>0){
					continue;
				}
				if(ePOSApplication.currency.getCode().equalsIgnoreCase("") && oi.price==0){
					continue;
				}
				
				if(isCombinable(oi)){
					Double d = combined.get(oi.itemID);
					if(d > 0){
						qty = d;
						combined.put(oi.itemID, -1.0);
					}else{
						continue;
					}
				}

				out.add(ESCUtil.fontSizeSetBig(1));
				out.add(ESCUtil.alignLeft());

				if (oi.modifierLevel==0){
					out.add(getQty(qty).getBytes());
				}

				out.add(BytesUtil.setCusorPosition(56));
				String itemCode = oi.name;
				if(order.language!=0){
					if(item!=null){
						itemCode = item.barCode;
					}
				}
				// The name is padded to 28 characters, and the price is then placed at
				// PRICE_POSITION.
				out.add(StringUtil.leftAdjust(itemCode, 28).getBytes(Charset.forName(encoding)));
				// PRICE_POSITION is set to 360 for each item, and the totals section below reuses
				// it. A receipt with no printed items therefore keeps whatever value an earlier
				// print left.
				PRICE_POSITION = 360;
				// With promotions active and retail prices hidden, a promotion main line shows
				// getItemTotal(). Every other case shows qty × price, for example 3 × 2.50 = 7.50,
				// using the merged quantity for combined lines.
				if (PromotionManager.getInstance().HAVE_PROMOTION&&!PromotionManager.getInstance().PRINT_PROMOTION_RETAIL){
					if(oi.checkStatus(Orderitem.PROMOTION_MAIN)){
						out.add(BytesUtil.setCusorPosition(PRICE_POSITION));
						out.add((StringUtil.rightAdjust(ePOSApplication.currency.getDF().format(oi.getItemTotal()), PRICE_DIGIT)+"\n").getBytes(encoding));
					}else{
						out.add(BytesUtil.setCusorPosition(PRICE_POSITION));
						out.add((StringUtil.rightAdjust(ePOSApplication.currency.getDF().format(qty*oi.price), PRICE_DIGIT)+"\n").getBytes(encoding));
					}
				}else{
					out.add(BytesUtil.setCusorPosition(PRICE_POSITION));
					out.add((StringUtil.rightAdjust(ePOSApplication.currency.getDF().format(qty*oi.price), PRICE_DIGIT)+"\n").getBytes(encoding));
				}

				// Each subitem prints indented with its quantity and name. Its amount is qty ×
				// price, set to zero for promotion set parts when retail prices are hidden. A zero
				// amount ends the line without a figure. With SKIP_ZERO_ITEM on, zero-priced
				// subitems are not printed, though a code or discount line may still follow for
				// them.
				List<Orderitem> subitems = oi.getSubitem();
				for(int x=0;x<subitems.size();x++){
					Orderitem soi = subitems.get(x);
					item = DataSource.getItem(soi.itemID);
					double sprice = soi.price * soi.qty;
					if(sprice!=0 || SKIP_ZERO_ITEM == false){
						String sitemCode = soi.name;
						if(order.language!=0){
							if(item!=null){
								sitemCode = item.barCode;
							}
						}
						// The (int) cast truncates the subitem quantity, so 1.5 prints as 1.
						out.add(("    "+StringUtil.rightAdjust(((int)soi.qty)+"",3)+" "+StringUtil.leftAdjust(sitemCode, 28)).getBytes(Charset.forName(encoding)));
						if (PromotionManager.getInstance().HAVE_PROMOTION&&!PromotionManager.getInstance().PRINT_PROMOTION_RETAIL){
							if(soi.checkStatus(Orderitem.PROMOTION_SET)){
								sprice = 0;
							}
						}
						if(sprice!=0){
							PRICE_POSITION = 360;
							out.add(BytesUtil.setCusorPosition(PRICE_POSITION));
							out.add((StringUtil.rightAdjust(ePOSApplication.currency.getDF().format(sprice), PRICE_DIGIT)+"\n").getBytes(encoding));
						}else{
							out.add("\n".getBytes(encoding));
						}
					}
					// item was just reassigned to the subitem's PLU, so this code line belongs to
					// the subitem.
					if(item!=null && item.barCode!=null){
						if(!ePOSApplication.currency.getCode().equalsIgnoreCase("")){
							out.add((BytesUtil.setCusorPosition(92)));
							try {
								if(BarcodeMap.pluMap.containsKey(item.id)){
									out.add((BarcodeMap.pluMap.get(item.id)+"\n").getBytes(encoding));
								}else{
									out.add((item.barCode.split(":")[0]+"\n").getBytes(encoding));
								}
							}catch(Exception eee){
								out.add((item.barCode+"\n").getBytes(encoding));
							}
						}
					}
					Log.e("","discamt > "+oi.name+" "+oi.discAmount);
					//discAmount
					if(soi.discAmount!=0){
						out.add(BytesUtil.setCusorPosition(90));
						out.add(soi.discName.getBytes(encoding));
						out.add(BytesUtil.setCusorPosition(PRICE_POSITION));
						out.add((StringUtil.rightAdjust(""+ePOSApplication.currency.getDF().format(soi.discAmount), PRICE_DIGIT)+"\n").getBytes(encoding));
					}
					//remark
					String oiRemark = oi.remark;
					if(oiRemark!=null && oiRemark.length()>0){
						out.add(BytesUtil.setCusorPosition(92));
						out.add((oi.remark+"\n").getBytes(encoding));
					}

				}
				// item is looked up again because the subitem loop reused the variable for subitem
				// PLUs.
				item = DataSource.getItem(oi.itemID);
				
				// A weighed line adds a line with the weight and the PLU's current price-level
				// price.
				if(oi.weight>0){
					out.add(BytesUtil.setCusorPosition(56));
					String weight = "( "+oi.weight+""+ePOSApplication.currency.getDF().format(PriceLevelManager.getInstance().getPrice(item))+")";
					out.add((weight+"\n").getBytes(encoding));
				}

				// With promotions active, a promotion main line gets no code line.
				if(PromotionManager.getInstance().HAVE_PROMOTION && oi.checkStatus(Orderitem.PROMOTION_MAIN)){
					System.out.println("skip bar code");
				}else if(item!=null && item.barCode!=null){
					if(!ePOSApplication.currency.getCode().equalsIgnoreCase("")){
						out.add(BytesUtil.setCusorPosition(56));
						try {
							if(BarcodeMap.pluMap.containsKey(item.id)){
								out.add((BarcodeMap.pluMap.get(item.id)+"\n").getBytes(encoding));
							}else{
								out.add((item.barCode.split(":")[0]+"\n").getBytes(encoding));
							}
						}catch(Exception eee){
							out.add((item.barCode+"\n").getBytes(encoding));
						}
					}
				}

				//discAmount
				if(oi.discAmount!=0){
					out.add(ESCUtil.fontSizeSetBig(1));
					out.add(ESCUtil.alignLeft());
					out.add(BytesUtil.setCusorPosition(56));
					out.add(oi.discName.getBytes(encoding));
					out.add(BytesUtil.setCusorPosition(PRICE_POSITION));
					out.add((StringUtil.rightAdjust(""+ePOSApplication.currency.getDF().format(oi.discAmount), PRICE_DIGIT)+"\n").getBytes(encoding));
				}
				//remark
				String oiRemark = oi.remark;
				if(oiRemark!=null && oiRemark.length()>0){
					out.add(ESCUtil.fontSizeSetBig(1));
					out.add(ESCUtil.alignLeft());
					out.add(BytesUtil.setCusorPosition(56));
					out.add((oi.remark+"\n").getBytes(encoding));
				}

				// Adds refund or exchange reason lines according to the item's own serviceRound
				// value.
				handleExchangeAndRefund(oi, out, false);
			}

			// The totals block starts with a centred dashed rule. Labels are left-padded to 12,
			// and amounts sit at PRICE_POSITION − 140, which is 220 when PRICE_POSITION is 360.
			out.add(ESCUtil.fontSizeSetBig(3));
			out.add(StringUtil.centerAdjust("-", 21, "-").getBytes());
			out.add(ESCUtil.boldOn());
			out.add(ESCUtil.nextLine(1));
			out.add(ESCUtil.fontSizeSetBig(3));
			if(ePOSApplication.currency.getCode().equalsIgnoreCase("")){
				out.add(StringUtil.leftAdjust("Montant TTC: ", 12).getBytes());
			}else{
				out.add(StringUtil.leftAdjust("Sous total: ", 12).getBytes());	
			}

			out.add(BytesUtil.setCusorPosition(PRICE_POSITION - 140));
			out.add((StringUtil.rightAdjust(""+ePOSApplication.currency.getDF().format(order.calcSubTotal()), PRICE_DIGIT)+"\n").getBytes());

			// Names of up to 10 characters get ": " and longer names get " : ". The amount prints
			// at size 3 in the totals column, and any sn text follows on its own line.
			List<OrderFinancial> oss = order.orderFinancials;
			for(int i=0;i<oss.size();i++){
				OrderFinancial os = oss.get(i);
				out.add("".getBytes());
				if(os.name.length() <= 10){
					out.add(ESCUtil.fontSizeSetBig(1));
					out.add((os.name+": ").getBytes(encoding));
				}else{
					out.add(ESCUtil.fontSizeSetBig(1));
					out.add((os.name+" : ").getBytes(encoding));
				}
				out.add(ESCUtil.fontSizeSetBig(3));
				out.add(BytesUtil.setCusorPosition(PRICE_POSITION - 140));
				out.add((StringUtil.rightAdjust(""+ePOSApplication.currency.getDF().format(os.calcTotal(order)), PRICE_DIGIT)+"\n").getBytes());

				String snaddr = os.sn;
				if(snaddr!=null && snaddr.length()>0){
					out.add(ESCUtil.fontSizeSetBig(1));
					out.add((snaddr+"\n").getBytes());
				}
			}
			
			// The tax line sums getCalcTotal() over all OrderTax entries and prints only when that
			// sum is positive.
			List<OrderTax> ordertaxs = order.ordertaxs;
			double totaltax = 0;
			for(int i=0;i<ordertaxs.size();i++){
				totaltax += ordertaxs.get(i).getCalcTotal();
			}
			Log.e("USTAX","totaltax "+totaltax);
			if(totaltax>0){
			out.add(ESCUtil.fontSizeSetBig(2));
			out.add("".getBytes());
			out.add(StringUtil.leftAdjust("Taxe Total: ", 30).getBytes(encoding));
			out.add(ESCUtil.fontSizeSetBig(3));
			out.add(BytesUtil.setCusorPosition(PRICE_POSITION - 140));
			out.add((StringUtil.rightAdjust(""+ePOSApplication.currency.getDF().format(totaltax), PRICE_DIGIT)+"\n").getBytes());
			}

			// The "Montant TTC" grand total (calcTotal) prints only when at least one financial
			// line exists.
			if(order.orderFinancials.size()!=0){
				out.add("".getBytes());

				out.add(StringUtil.leftAdjust("Montant TTC: ", 12).getBytes(encoding));

				out.add(BytesUtil.setCusorPosition(PRICE_POSITION - 140));
				out.add((StringUtil.rightAdjust(""+ePOSApplication.currency.getDF().format(order.calcTotal()), PRICE_DIGIT)+"\n").getBytes());
				out.add("".getBytes(encoding));
				out.add("\n".getBytes());
			}

			double orderTotal = 0;

			// orderTotal collects the tender amounts printed on this split ticket, for the VAT
			// scaling further down.
			if(split >=0){
				out.add(ESCUtil.fontSizeSetBig(3));
				out.add(ESCUtil.alignCenter());
				out.add(("*** Split "+(split+1)+" ***\n").getBytes());
				out.add(ESCUtil.alignLeft());
				OrderTender ot = order.orderTenders.get(split);
				printTender(ot, out, copy);
				orderTotal += ot.total;
				if(split+1 <= (order.orderTenders.size()-1)){
					ot = order.orderTenders.get(split+1);
					if(ot.total<=0){
						printTender(ot, out, copy);
						orderTotal += ot.total;
					}
				}
			}else{
				List<OrderTender> otl = order.orderTenders;
				for (int i = 0; i < otl.size(); i++) {
					// In the all-tenders form, a split-pay order still gets a split heading above
					// each tender.
					if(order.getStatusBit(Order.STATUS_SPLIT_PAY)){
						out.add(ESCUtil.alignCenter());
						out.add("".getBytes());
						out.add("\n".getBytes());
						out.add(("*** Split "+(i+1)+" ***\n").getBytes());
						out.add(ESCUtil.alignLeft());
					}
					OrderTender ot = otl.get(i);
					// A CRYPTO tender's response becomes qrcode3, which printSNQR prints as a QR
					// code and as text at the foot.
					if(ot.vendor.equalsIgnoreCase("CRYPTO")){
						qrcode3 = ot.response;
					}
					printTender(ot, out, copy);
				}
			}
			
			// The balance shows only above 0.00001, so floating-point leftovers do not print as a
			// zero balance.
			if(order.calcBalance()>0.00001){
				out.add("\n".getBytes());
				out.add("".getBytes());

				out.add(StringUtil.leftAdjust("Equilibre: ", 12).getBytes(encoding));

				out.add(BytesUtil.setCusorPosition(PRICE_POSITION - 140));
				out.add((StringUtil.rightAdjust(""+ePOSApplication.currency.getDF().format(order.calcBalance()), PRICE_DIGIT)+"\n").getBytes());
				out.add("".getBytes(encoding));
				out.add("\n".getBytes());
			}
			
			
			out.add("\n".getBytes());

			// Tip suggestions appear only on open orders and are computed from the remaining
			// balance.
			if(!order.isClosed && PRINT_GRATUITY){
				printGratuity(out, order.calcBalance());
			}
			//GST &QST
			if(ePOSApplication.currency.getCode().equalsIgnoreCase("")){
				// For one currency code, the GST-included amount from SGPUtils.getTaxString is
				// printed when a positive GST rate exists.
				if(DataSource.GST!=null && DataSource.GST.Rate != null && DataSource.GST.Rate.doubleValue()>0){
					out.add("\n".getBytes());
					out.add(ESCUtil.fontSizeSetBig(1));
					out.add((DataSource.GST.Name+"("+DataSource.GST.Rate.intValue()+"%) Included").getBytes());
					out.add(ESCUtil.fontSizeSetBig(3));
					out.add(BytesUtil.setCusorPosition(PRICE_POSITION - 140));
					out.add((StringUtil.rightAdjust(""+SGPUtils.getTaxString(order, DataSource.GST), PRICE_DIGIT)+"\n").getBytes());
					out.add("\n".getBytes());
				}	
			}

			if(ePOSApplication.currency.getCode().equalsIgnoreCase("")){
				out.add("".getBytes());
				out.add(ESCUtil.alignLeft());
				out.add(ESCUtil.boldOn());
				// Splits the order's VAT total between GST and QST in proportion to their rates,
				// counting a missing rate as 0. For a VAT total of 15 with GST 5 and QST 10, tgst
				// is 15 × 5 / 15 = 5 and tpst is 10, before BeeScale rounding.
				double tgst = 0;
				double tpst = 0;
				if(DataSource.GST != null){
					tgst = BeeScale.getValue(order.getVATTotal() * DataSource.GST.Rate.doubleValue()/((DataSource.QST != null ? DataSource.QST.Rate.doubleValue() : 0)+DataSource.GST.Rate.doubleValue()));
				}
				if(DataSource.QST != null){
					tpst = BeeScale.getValue(order.getVATTotal() * DataSource.QST.Rate.doubleValue()/(DataSource.QST.Rate.doubleValue()+(DataSource.GST != null ? DataSource.GST.Rate.doubleValue() : 0)));
				}
				out.add((""+StringUtil.rightAdjust(EF.format(tgst), 9)+"\n").getBytes());
				out.add((""+StringUtil.rightAdjust(EF.format(tpst), 9)+"\n").getBytes());
				out.add("\n".getBytes());
				out.add(ESCUtil.boldOff());
			}
			
			try {//split amt
				// Divides getSplitAmt() over splitinput guests. Every guest but the last gets the
				// same share, and the last gets the remainder, so the parts add up to the amount.
				// For 100 over 3, if the share rounds to 33.33, guests 1 and 2 total 66.66 and
				// guest 3 gets 33.34.
				if(!order.isClosed && PRINT_SPLIT_BOTTOM && order.splitinput>0){
					int i=0;
					out.add("\n".getBytes());
					out.add("\n".getBytes());
					out.add(ESCUtil.fontSizeSetBig(1));
					out.add(ESCUtil.alignLeft());
					out.add(("Split by : "+order.splitinput+" guest(s)\n").getBytes());
					out.add("\n".getBytes());
					int toSplit = order.splitinput;
					double eachtime = order.getSplitAmt() / order.splitinput;
					eachtime = BeeScale.getValue(eachtime,2);
					double total = 0;
					for (i = 1; i <= toSplit; i++) {
						double subtotal = eachtime;
						out.add(ESCUtil.fontSizeSetBig(1));
						if (i == toSplit) {
							subtotal = BeeScale.getValue(order.getSplitAmt() - total, 2);
						} else {
							total += subtotal;
						}
						out.add(("Guest " + i + " : " + StringUtil.rightAdjust(ePOSApplication.currency.getDF().format(subtotal), 9) + "\n").getBytes());
					}
					out.add("\n".getBytes());
				}
				
				// When no split count was entered and more than one guest is recorded, a full
				// receipt divides the balance or total (chosen by RECALC_SPLIT) by the guest count
				// in the same way.
				if(!order.isClosed && PRINT_SPLIT_BOTTOM && order.guests > 1 && split<0 && order.splitinput == 0){
					int i=0;
					out.add("\n".getBytes());
					out.add("\n".getBytes());
					out.add(ESCUtil.fontSizeSetBig(1));
					out.add(ESCUtil.alignLeft());
					out.add(("Split by : "+order.guests+" guest(s)\n").getBytes());
					out.add("\n".getBytes());
					int toSplit = order.guests.intValue();
					double totalPayment;
					if(RECALC_SPLIT){
						totalPayment = order.calcBalance();
					}else{
						totalPayment = order.calcTotal();
					}
					double eachtime = totalPayment / order.guests.intValue();
					eachtime = BeeScale.getValue(eachtime,2);
					double total = 0;
					for (i = 1; i <= toSplit; i++) {
						double subtotal = eachtime;
						out.add(ESCUtil.fontSizeSetBig(1));
						if (i == toSplit) {
							subtotal = BeeScale.getValue(totalPayment- total, 2);
						} else {
							total += subtotal;
						}
						out.add(("Guest " + i + " : " + StringUtil.rightAdjust(ePOSApplication.currency.getDF().format(subtotal), 9) + "\n").getBytes());
					}
					out.add("\n".getBytes());
				}
			}catch(Exception eee){eee.printStackTrace();}
			// For one currency code, the VAT part is taken out of the inclusive total as a = v ×
			// vat / (vat + 100). With v 120 and vat 20 this gives 20.
			if(ePOSApplication.PRINT_VAT_ON_BILL) {
				if (ePOSApplication.currency.getCode().equalsIgnoreCase("")) {
					out.add("".getBytes());
					double v = order.calcTotal();
					double a = v * ePOSApplication.vat / (ePOSApplication.vat + 100);
					a = BeeScale.getValue(a);
					out.add(ESCUtil.alignLeft());
					out.add((""+(int)(ePOSApplication.vat)+"% :").getBytes());
					out.add(BytesUtil.setCusorPosition(PRICE_POSITION-140));
					out.add(("").getBytes());
					out.add((StringUtil.rightAdjust(ePOSApplication.currency.getDF().format(a), PRICE_DIGIT)+"\n").getBytes());
				} else {

					double Vatable = order.getVatable();
					double NetTotal = order.getNetTotal();
					double VATTotal = order.getVATTotal();

					out.add("".getBytes());
					out.add(ESCUtil.alignLeft());
					out.add(ESCUtil.boldOn());
					// On a split ticket, the VAT figures are scaled by this ticket's share of
					// getTotal(false). Tenders of 30 on an order of 50 give p = 0.6, so a vatable
					// amount of 40 prints as 24.
					if(split>=0){
						out.add("*** VAT By Splits ***\n".getBytes());
						double p = orderTotal /order.getTotal(false);
						Vatable = BeeScale.getValue(Vatable * p );
						NetTotal = BeeScale.getValue(NetTotal * p );
						VATTotal = BeeScale.getValue(VATTotal * p );
					}
					if(ePOSApplication.currency.getCode().equalsIgnoreCase("")){
						out.add(("Montant TTC :"+StringUtil.rightAdjust(EF.format(Vatable),7)+"\n").getBytes());
					}else{
						out.add((""+StringUtil.rightAdjust(EF.format(Vatable),7)+"\n").getBytes());
					}
					out.add(("Base HT     :"+StringUtil.rightAdjust(EF.format(NetTotal),7)+"\n").getBytes());
					out.add((""+StringUtil.rightAdjust(EF.format(VATTotal),7)+"\n").getBytes());
					out.add("\n".getBytes());
					out.add(ESCUtil.boldOff());
				}
			}
			Log.e("VOIDVOID",""+PRINT_QUICK_VOID+" "+order.voids.size());
			// The void list prints when quick voids are enabled and the order has some, or other
			// voids are enabled and the order has some. Inside the loop, voidType 0 entries are
			// dropped unless quick voids are enabled. Each entry shows the reason, who voided it
			// and when, and the item with its quantity and line total.
			if((PRINT_QUICK_VOID && order.getVoidCount(true) > 0 ) || (PRINT_VOID && order.getVoidCount(false) > 0 )){
				out.add(ESCUtil.alignCenter());
				out.add("*** VOIDS ***\n".getBytes());
				out.add(ESCUtil.fontSizeSetBig(1));
				List<OrderVoidLog> voids = order.voids;
				Log.e("VOIDVOID","total void "+order.voids.size());
				out.add(ESCUtil.alignLeft());
				for(int i=0;i<voids.size();i++){
					try{
						OrderVoidLog ovl = voids.get(i);
						Log.e("VOIDVOID", ovl.voidType+" "+ovl.name);
						if(ovl.voidType == 0){
							if(!PRINT_QUICK_VOID) continue;
						}
						// Each entry has its own try, so a bad entry loses only its own lines.
						out.add((ovl.voidReason+"\n").getBytes());
						out.add(("Void By:"+ovl.voidByName+" "+DF.format(ovl.voidTime)+"\n").getBytes());
						out.add((ovl.name+(""+(int)ovl.qty+" "+ePOSApplication.currency.getDF().format(ovl.linetotal))+"\n").getBytes());
					}catch(Exception ee){ee.printStackTrace();}
				}
			}
			out.add(ESCUtil.fontSizeSetBig(1));
			out.add("".getBytes());
			out.add(ESCUtil.alignCenter());

			// Caller-supplied remark lines print left-aligned between blank lines, above the
			// footer texts.
			if((remark!=null) && (remark.size()>0)){
				out.add(ESCUtil.fontSizeSetBig(1));
				out.add(ESCUtil.nextLine(1));
				out.add(ESCUtil.alignLeft());
				for(int i=0;i<remark.size();i++){
					out.add((remark.get(i)+"\n").getBytes());
				}
				out.add(ESCUtil.nextLine(1));
			}

			out.add(ESCUtil.fontSizeSetBig(1));
			out.add(ESCUtil.nextLine(1));
			out.add(ESCUtil.alignCenter());
			out.add(ESCUtil.fontSizeSetBig(1));
			if(sysPrinter!= null && sysPrinter.botMess1Text!=null && sysPrinter.botMess1Text.length() >0){
				out.add((sysPrinter.botMess1Text+"\n").getBytes(encoding));
			}

			if(sysPrinter!= null && sysPrinter.botMess2Text!=null && sysPrinter.botMess2Text.length() >0){
				out.add((sysPrinter.botMess2Text+"\n").getBytes(encoding));
			}
			if(sysPrinter!= null && sysPrinter.botMess3Text!=null && sysPrinter.botMess3Text.length() >0){
				out.add((sysPrinter.botMess3Text+"\n").getBytes(encoding));
			}


			if(sysPrinter!= null && sysPrinter.botMess4Text!=null && sysPrinter.botMess4Text.length() >0){
				out.add((sysPrinter.botMess4Text+"\n").getBytes(encoding));
			}
			if(sysPrinter!= null && sysPrinter.botMess5Text!=null && sysPrinter.botMess5Text.length() >0){
				out.add((sysPrinter.botMess5Text+"\n").getBytes(encoding));
			}
			if(sysPrinter!= null && sysPrinter.botMess6Text!=null && sysPrinter.botMess6Text.length() >0){
				out.add((sysPrinter.botMess6Text+"\n").getBytes(encoding));
			}
			if(sysPrinter!= null && sysPrinter.botMess7Text!=null && sysPrinter.botMess7Text.length() >0){
				out.add((sysPrinter.botMess7Text+"\n").getBytes(encoding));
			}
			if(sysPrinter!= null && sysPrinter.botMess8Text!=null && sysPrinter.botMess8Text.length() >0){
				out.add((sysPrinter.botMess8Text+"\n").getBytes(encoding));
			}
			if(sysPrinter!= null && sysPrinter.botMess9Text!=null && sysPrinter.botMess9Text.length() >0){
				out.add((sysPrinter.botMess9Text+"\n").getBytes(encoding));
			}

			// The fiscal-response blocks and the QR codes come after the footer texts. Each fiscal
			// block writes only when its ePOSApplication flag is set.
			printFiskaly(order,out);
			Log.e("FTRUST","print fiskaltrust "+ePOSApplication.isFiskalTrust);
			printFiskalTrust(order,out);

			printQRCode(qrcode,qrcode2,out);
		}catch(Exception e){
			Log.e("SPLIT","print order b error "+e.getMessage());
		}
		// Everything collected is written even if building stopped part way.
		HardwareManager.getHM(ePOSApplication.context).writeSlowly(out, getLPQ());
		
		// The drawer is kicked only for a first print (not a reprint, not a copy), with no fiscal
		// device, when a tender asked for it, and when the order total is non-zero.
		if((order.isReprint==false) && (ePOSApplication.hasFiscal==false) && (copy == false)  
				&& needKickDrawer && order.orderTotal!=0){
			HardwareManager.getHM(ePOSApplication.context).kickDrawer();
		}
	}
	
	
	
	/**
	 * Encodes txt as a size × size QR matrix with ZXing and paints each module black or white into
	 * an RGB_565 bitmap, one pixel at a time. A WriterException is thrown before the bitmap is
	 * created, so in that case the caller receives null.
	 */
	public Bitmap getQRCode(String txt,int size) {
        Bitmap mBitmap=null;
        QRCodeWriter qrCodeWriter = new QRCodeWriter();
        BitMatrix bitMatrix;
        try {
            bitMatrix = qrCodeWriter.encode(txt, BarcodeFormat.QR_CODE, size, size);
            mBitmap = Bitmap.createBitmap(size,size, Bitmap.Config.RGB_565);
            for (int x = 0; x < size; x++) {
                for (int y = 0; y < size; y++) {
                    mBitmap.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
        } catch (WriterException e) {
            
        } 
        return mBitmap;
    }
	
	/**
	 * Prints the label, then wraps the value into 28-character pieces. Each piece is placed at
	 * PRICE_POSITION − 120 and ends with a newline, so a 60-character signature takes three lines
	 * of 28, 28 and 4 characters. An empty value prints the label with no newline, and the next
	 * output continues that line.
	 */
	private void printLine(String line1, String line2, List<byte[]> out){
		List<String> lines = splitEqually(line2,28);
		out.add(line1.getBytes());
		for(int i=0;i<lines.size();i++){
			String s = lines.get(i);
			out.add(BytesUtil.setCusorPosition(PRICE_POSITION - 120));
			out.add((s+"\n").getBytes());
		}
	}
	
	/**
	 * Cuts text into consecutive pieces of size characters, with the last piece possibly shorter.
	 * "abcdefg" with size 3 gives "abc", "def", "g". An empty string gives an empty list, and a
	 * null text throws NullPointerException.
	 */
	public List<String> splitEqually(String text, int size) 
	{
	    // Give the list the right capacity to start with.
	    List<String> pieces = new ArrayList<String>((text.length() + size - 1) / size);

	    for (int start = 0; start < text.length(); start += size) 
	    {
	        pieces.add(text.substring(start, Math.min(text.length(), start + size)));
	    }
	    return pieces;
	}
	
	/**
	 * When the first fiscal flag is set, parses order.response as a TxResponse with fastjson and
	 * prints its signature, transaction number, start and end times, serial number, algorithm,
	 * public key and client id as wrapped label/value lines. A null parse result, or any
	 * exception, prints a failure notice with the raw response instead.
	 */
	private void printFiskaly(Order order, List<byte[]> out){
		if(ePOSApplication.isFiskaly){
			try {
				TxResponse fsresp = JSON.parseObject(order.response,TxResponse.class);
				if(fsresp!=null){
					out.add(ESCUtil.alignLeft());
					out.add("\n\n".getBytes());
					printLine("TSE-Signatur",""+fsresp.getSignature().getValue(),out);
					printLine("TSE-Transaktion",""+fsresp.getNumber(),out);
					// The time fields are seconds since the epoch, so they are multiplied by 1000L
					// before being made into Dates for FDF.
					printLine("TSE-Start", FDF.format(new Date(fsresp.getTime_start()*1000L)),out);
					printLine("", FDF.format(new Date(fsresp.getTime_end()*1000L)),out);
					printLine("TSE-Seriennummer",""+fsresp.getTss_serial_number(),out);
					printLine("TSE-Zeitformat","unixTime",out);
					printLine("TSE-Hashalgorithmus",fsresp.getSignature().getAlgorithm(),out);
					printLine("PublicKey",fsresp.getSignature().getPublic_key(),out);
					printLine("ClientID",fsresp.getClient_id(),out);
					printLine("TSE-Erstbestellung","BLEEP",out);
					out.add(ESCUtil.alignCenter());
				}else{
					out.add(ESCUtil.alignCenter());
					out.add("\n\n".getBytes());
					out.add("Fiscal upload failed!!\n\n".getBytes());
					out.add((order.response+"\n").getBytes());
					out.add("Please Contact Manager!\n\n".getBytes());
				}
			} catch (Exception e) {
				try {
					out.add(ESCUtil.alignCenter());
					out.add("\n\n".getBytes());
					out.add("Fiscal date upload failed!\n\n".getBytes());
					out.add((order.response+"\n").getBytes());
					out.add("Please contact manager!\n\n".getBytes());
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * When the second fiscal flag is set, parses order.response as an FtSaleResponse. The first
	 * signature's caption prints first, then its data as a QR image. A second signature, if
	 * present, follows as wrapped text, then the cash box id, receipt id and receipt moment.
	 * Parsing failures and a null result both print the same failure notice.
	 */
	private void printFiskalTrust(Order order, List<byte[]> out){
		if(ePOSApplication.isFiskalTrust){
			try {
				Log.e("FTRUST","before parese pjob >>> "+order.response);
				FtSaleResponse fsresp = JSON.parseObject(order.response,FtSaleResponse.class);

				if(fsresp!=null){
					// get(0) needs at least one signature; an empty list throws and ends up in the
					// failure notice.
					FtSignature sign1 = fsresp.ftSignatures.get(0);
					FtSignature sign2 = (fsresp.ftSignatures.size()>=2)?fsresp.ftSignatures.get(1):null;
					out.add(("\n\n"+sign1.caption+"\n").getBytes());
					out.add(ESCUtil.init_printer());
					Bitmap bitmap = BitmapFactory.decodeResource(ePOSApplication.context.getResources(),R.drawable.blank);
					// The static logobyte is borrowed to hold the spacer image and then the QR
					// bytes, and is emptied afterwards. The next receipt therefore reloads the
					// logo from its file.
					logobyte = draw2PxPoint(bitmap);
					bitmap.recycle();
					out.add(logobyte);
					out.add(logobyte);
					// The QR is drawn at 400 pixels and passed through compressPic before being
					// converted to bytes.
					Bitmap qrCode = (compressPic(getQRCode(sign1.data,400)));
					logobyte = draw2PxPoint(qrCode);
					qrCode.recycle();

					out.add(ESCUtil.alignCenter());
					out.add(logobyte);
					logobyte = new byte[]{};

					out.add(ESCUtil.init_printer());
					out.add(ESCUtil.alignLeft());

					out.add("\n\n".getBytes());
					if(sign2!=null)
						printLine(sign2.caption,""+sign2.data,out);

					printLine("CB Identi.",""+fsresp.ftCashBoxIdentification,out);
					printLine("Receipt Number",""+fsresp.ftReceiptIdentification,out);
					printLine("Date", ""+fsresp.ftReceiptMoment,out);
				}else{
					out.add(ESCUtil.alignCenter());
					out.add("\n\n".getBytes());
					out.add("Failed to obtain fiscal signature\n\n".getBytes());
				}
			} catch (Exception e) {
				try {
					Log.e("Ftrust","error parse "+e.getMessage());
					out.add(ESCUtil.alignCenter());
					out.add("\n\n".getBytes());
					out.add("Failed to obtain fiscal signature\n\n".getBytes());
				} catch (Exception e1) {
					Log.e("FTRUST","std error "+e1.toString());
				}
			}
		}
	}
	
	/**
	 * Prints one tender as a name padded to 12 and an amount at PRICE_POSITION − 140. Outside
	 * copies, a tender whose Media has OpenDrawer set turns needKickDrawer on; if the Media lookup
	 * throws, the flag is cleared. Only the part of sn before the first semicolon prints, and a
	 * positive value adds a EURO line formatted with EF.
	 */
	private void printTender(OrderTender ot, List<byte[]> out, boolean copy){
		try{
			Media media = DataSource.getMedia(ot.payID);
			if(!copy && media!=null && media.OpenDrawer!=null && media.OpenDrawer){
				this.needKickDrawer = true;
			}
		}catch(Exception ex){
			this.needKickDrawer = false;
		}
		try {
			out.add(ESCUtil.fontSizeSetBig(3));
			// an empty tender name has no first byte
			byte firstByte = ot.name.length() > 0 ? ot.name.getBytes()[0] : 0;
			out.add(StringUtil.leftAdjust(ot.name+": ", 12).getBytes(encoding));

			out.add(BytesUtil.setCusorPosition(PRICE_POSITION - 140));
			out.add((StringUtil.rightAdjust(""+ePOSApplication.currency.getDF().format(ot.total), PRICE_DIGIT)+"\n").getBytes());
			if(ot.sn!=null && ot.sn.length()>0){
				out.add((ot.sn.split(";")[0]+"\n").getBytes());
			}
			// The 0.0000001 threshold treats tiny positive values as absent.
			if(ot.value!=null&&ot.value>0.0000001){
				out.add((StringUtil.rightAdjust("EURO:"+EF.format(ot.value), 16)+"\n").getBytes());
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Prints a gift receipt: the same header as printOrderB plus a GIFT RECEIPT title, then item
	 * names, codes, subitems and remarks without prices, then the footer and QR codes. It keeps
	 * the zero-subtotal skip and the serviceRound increment. It has no totals, tenders, voids or
	 * drawer kick. combineItem runs first, so repeated items print once with their summed
	 * quantity.
	 */
	protected void printGift(Order order){
		if(SKIP_ZERO_INVOICE && order.calcSubTotal() == 0){
			return;
		}
		order.serviceRound +=1;
		List<byte[]> out = new ArrayList<byte[]>();
		try {
			setPrintStatus(order);
			combineItem(order);
			out.add(ESCUtil.init_printer());// 复位打印机
			if(ePOSApplication.currency.getCode().equalsIgnoreCase("")){
				out.add(ESCUtil.SELECT_EURO_CODE);
			}else if(ePOSApplication.currency.getCode().equalsIgnoreCase("")){
				out.add(ESCUtil.SELECT_POUND_CODE);
			}

			out.add(ESCUtil.boldOff());
			out.add(ESCUtil.nextLine(5));
			out.add("".getBytes());
			out.add(ESCUtil.alignCenter());


			if (logobyte.length == 0) {
				File logof = new File("/sdcard/wbo/out/receiptlogo.jpg");
				if (!logof.exists()) {
					File logoGif = new File("");
					if (logoGif.exists()) {
						logof = logoGif;
					} else {
						logof = null;
					}
				}
				if (logof != null && logof.exists()) {
					Bitmap bit = BitmapFactory.decodeFile(logof.getAbsolutePath());
					if (bit != null && bit.getWidth() > 500) {
						logobyte = "Logo Too BIG\n".getBytes();
					} else if (bit != null) {
						Bitmap logo = compressPic(bit);
						logobyte = draw2PxPoint(logo);

					}

				}
			}
			out.add(logobyte);

			out.add("\n".getBytes(encoding));
			out.add(ESCUtil.alignCenter());
			out.add("".getBytes());
			out.add("GIFT RECEIPT\n".getBytes());
			out.add(ESCUtil.fontSizeSetBig(1));
			out.add("\n".getBytes(encoding));
			out.add(ESCUtil.alignCenter());
			if(sysPrinter!= null && sysPrinter.topMess1Text!=null && sysPrinter.topMess1Text.length() >0){
				out.add((sysPrinter.topMess1Text+"\n").getBytes(encoding));
			}

			if(sysPrinter!= null && sysPrinter.topMess2Text!=null && sysPrinter.topMess2Text.length() >0){
				out.add((sysPrinter.topMess2Text+"\n").getBytes(encoding));
			}

			if(sysPrinter!= null && sysPrinter.topMess3Text!=null && sysPrinter.topMess3Text.length() >0){
				out.add((sysPrinter.topMess3Text+"\n").getBytes(encoding));
			}

			if(sysPrinter!= null && sysPrinter.topMess4Text!=null && sysPrinter.topMess4Text.length() >0){
				out.add((sysPrinter.topMess4Text+"\n").getBytes(encoding));
			}
			if(sysPrinter!= null && sysPrinter.topMess5Text!=null && sysPrinter.topMess5Text.length() >0){
				out.add((sysPrinter.topMess5Text+"\n").getBytes(encoding));
			}
			if(sysPrinter!= null && sysPrinter.topMess6Text!=null && sysPrinter.topMess6Text.length() >0){
				out.add((sysPrinter.topMess6Text+"\n").getBytes(encoding));
			}
			if(sysPrinter!= null && sysPrinter.topMess7Text!=null && sysPrinter.topMess7Text.length() >0){
				out.add((sysPrinter.topMess7Text+"\n").getBytes(encoding));
			}
			if(sysPrinter!= null && sysPrinter.topMess8Text!=null && sysPrinter.topMess8Text.length() >0){
				out.add((sysPrinter.topMess8Text+"\n").getBytes(encoding));
			}
			if(sysPrinter!= null && sysPrinter.topMess9Text!=null && sysPrinter.topMess9Text.length() >0){
				out.add((sysPrinter.topMess9Text+"\n").getBytes(encoding));
			}
			out.add(ESCUtil.alignCenter());
			if(order.tabName!=null && order.tabName.length() >0){
				out.add(ESCUtil.fontSizeSetBig(4));
				out.add(("Tab: "+order.tabName+"\n").getBytes(encoding));
				out.add(ESCUtil.fontSizeSetBig(1));
			}
			if(order.tableName!=null && order.tableName.length() >0 && PrintConfig.PRINT_TABLE_NUMBER){
				out.add(ESCUtil.fontSizeSetBig(4));
				out.add(("Table: "+order.tableName+"\n").getBytes(encoding));
				out.add(ESCUtil.fontSizeSetBig(1));
			}

			out.add(("Store:" + ePOSApplication.WBO_SITE_NAME+" "+ePOSApplication.WBO_STORE_NUMBER+ " Station:" + ePOSApplication.termID + "\n").getBytes());
			if(order.closeTime!=null)
				out.add((" Date:" + DF.format(order.closeTime) + "\n").getBytes(encoding));
			else
				out.add((" Date:" + DF.format(new Date()) + "\n").getBytes(encoding));

			if(((order.tableName!=null) || (order.tabName!=null)) && PrintConfig.PRINT_GUEST_NUMBER){
				out.add((" Guests: "+order.guests+"\n").getBytes(encoding));
			}
			if(PrintConfig.PRINT_CHECK_NUMBER)
				out.add((" Check:"+ order.getID()).getBytes());

			if(PrintConfig.PRINT_USER_NAME)
				out.add((" Server:"+ePOSApplication.employee.FirstName+" "+(ePOSApplication.employee.LastName!=null?ePOSApplication.employee.LastName:"")+"\n").getBytes(encoding));

			out.add(ESCUtil.alignLeft());
			out.add(ESCUtil.underlineWithTwoDotWidthOn());
			out.add(ESCUtil.underlineOff());
			out.add(ESCUtil.boldOn());
			out.add(ESCUtil.fontSizeSetBig(3));
			out.add(ESCUtil.boldOff());
			out.add(StringUtil.leftAdjust("-", 21, "-").getBytes()); 
			out.add(ESCUtil.nextLine(1));
			out.add(ESCUtil.fontSizeSetBig(1));
			List<Orderitem> items = order.orderitems;
			for (int i = 0; i < items.size(); i++) {
				Orderitem oi = items.get(i);
				double qty = oi.qty;
				// In kiosk mode modifier rows are kept. isCombinable returns false in kiosk mode,
				// so each of those rows prints on its own.
				if(oi.modifierLevel>0 && (ePOSApplication.KIOSK_MODE == false)) continue;
				if(ePOSApplication.currency.getCode().equalsIgnoreCase("") && oi.price==0) continue;

				if(isCombinable(oi)){
					Double d = combined.get(oi.itemID);
					if(d > 0){
						qty = d;
						combined.put(oi.itemID, -1.0);
					}else{
						continue;
					}
				}

				out.add(ESCUtil.fontSizeSetBig(1));
				out.add(ESCUtil.alignLeft());

				if (oi.modifierLevel==0){
					out.add(getQty(qty).getBytes());
				}

				out.add(BytesUtil.setCusorPosition(56));
				PLU item = DataSource.getItem(oi.itemID);
				String itemCode = oi.name;
				if(order.language!=0){
					if(item!=null)
						itemCode = item.barCode;
				}
				out.add((itemCode+"\n").getBytes(Charset.forName(encoding)));

				// PRICE_POSITION is set to 360 here as well, although no price prints; later
				// receipts and printLine read that value.
				PRICE_POSITION = 360;

				List<Orderitem> subitems = oi.getSubitem();
				for(int x=0;x<subitems.size();x++){
					Orderitem soi = subitems.get(x);
					item = DataSource.getItem(soi.itemID);
					double sprice = soi.price * soi.qty;
					if(sprice!=0 || SKIP_ZERO_ITEM == false){
						String sitemCode = soi.name;
						if(order.language!=0){
							if(item!=null){
								sitemCode = item.barCode;
							}
						}
						out.add(("    "+StringUtil.rightAdjust(((int)soi.qty)+"",3)+" "+sitemCode).getBytes(Charset.forName(encoding)));
						if (PromotionManager.getInstance().HAVE_PROMOTION&&!PromotionManager.getInstance().PRINT_PROMOTION_RETAIL){
							if(soi.checkStatus(Orderitem.PROMOTION_SET)){
								sprice = 0;
							}
						}
						out.add("\n".getBytes(encoding));
					}
					if(item!=null && item.barCode!=null){
						if(!ePOSApplication.currency.getCode().equalsIgnoreCase("")){
							out.add((BytesUtil.setCusorPosition(92)));
							try {
								if(BarcodeMap.pluMap.containsKey(item.id)){
									out.add((BarcodeMap.pluMap.get(item.id)+"\n").getBytes(encoding));
								}else{
									out.add((item.barCode.split(":")[0]+"\n").getBytes(encoding));
								}
							}catch(Exception eee){
								out.add((item.barCode+"\n").getBytes(encoding));
							}
						}
					}
					//remark
					String remark = oi.remark;
					if(remark!=null && remark.length()>0){
						out.add(BytesUtil.setCusorPosition(92));
						out.add((oi.remark+"\n").getBytes(encoding));
					}

				}
				item = DataSource.getItem(oi.itemID);

				if(PromotionManager.getInstance().HAVE_PROMOTION && oi.checkStatus(Orderitem.PROMOTION_MAIN)){
					System.out.println("skip bar code");
				}else if(item!=null && item.barCode!=null){
					if(!ePOSApplication.currency.getCode().equalsIgnoreCase("")){
						out.add(BytesUtil.setCusorPosition(56));
						try {
							if(BarcodeMap.pluMap.containsKey(item.id)){
								out.add((BarcodeMap.pluMap.get(item.id)+"\n").getBytes(encoding));
							}else{
								out.add((item.barCode.split(":")[0]+"\n").getBytes(encoding));
							}
						}catch(Exception eee){
							out.add((item.barCode+"\n").getBytes(encoding));
						}
					}
				}

				//remark
				String remark = oi.remark;
				if(remark!=null && remark.length()>0){
					out.add(ESCUtil.fontSizeSetBig(1));
					out.add(ESCUtil.alignLeft());
					out.add(BytesUtil.setCusorPosition(56));
					out.add((oi.remark+"\n").getBytes(encoding));
				}

			}

			out.add(ESCUtil.fontSizeSetBig(3));
			out.add(StringUtil.centerAdjust("-", 21, "-").getBytes());

			out.add(ESCUtil.boldOn());

			out.add(ESCUtil.nextLine(1));
			out.add(ESCUtil.fontSizeSetBig(1));
			out.add(ESCUtil.nextLine(1));

			out.add(ESCUtil.alignCenter());
			out.add(ESCUtil.fontSizeSetBig(1));
			if(sysPrinter!= null && sysPrinter.botMess1Text!=null && sysPrinter.botMess1Text.length() >0){
				out.add((sysPrinter.botMess1Text+"\n").getBytes(encoding));
			}

			if(sysPrinter!= null && sysPrinter.botMess2Text!=null && sysPrinter.botMess2Text.length() >0){
				out.add((sysPrinter.botMess2Text+"\n").getBytes(encoding));
			}
			if(sysPrinter!= null && sysPrinter.botMess3Text!=null && sysPrinter.botMess3Text.length() >0){
				out.add((sysPrinter.botMess3Text+"\n").getBytes(encoding));
			}



			if(sysPrinter!= null && sysPrinter.botMess4Text!=null && sysPrinter.botMess4Text.length() >0){
				out.add((sysPrinter.botMess4Text+"\n").getBytes(encoding));
			}
			if(sysPrinter!= null && sysPrinter.botMess5Text!=null && sysPrinter.botMess5Text.length() >0){
				out.add((sysPrinter.botMess5Text+"\n").getBytes(encoding));
			}
			if(sysPrinter!= null && sysPrinter.botMess6Text!=null && sysPrinter.botMess6Text.length() >0){
				out.add((sysPrinter.botMess6Text+"\n").getBytes(encoding));
			}
			if(sysPrinter!= null && sysPrinter.botMess7Text!=null && sysPrinter.botMess7Text.length() >0){
				out.add((sysPrinter.botMess7Text+"\n").getBytes(encoding));
			}
			if(sysPrinter!= null && sysPrinter.botMess8Text!=null && sysPrinter.botMess8Text.length() >0){
				out.add((sysPrinter.botMess8Text+"\n").getBytes(encoding));
			}
			if(sysPrinter!= null && sysPrinter.botMess9Text!=null && sysPrinter.botMess9Text.length() >0){
				out.add((sysPrinter.botMess9Text+"\n").getBytes(encoding));
			}

			printQRCode(qrcode,qrcode2,out);
		}catch(Exception e){

		}
		HardwareManager.getHM(ePOSApplication.context).writeSlowly(out,getLPQ());
	}
	
	/**
	 * Prints tip suggestions of 20, 18 and 15 percent of the balance, then the purchase amount,
	 * then blank fields for gratuity, total and signature. With a balance of 50 the suggestions
	 * are 10, 9 and 7.5 before currency formatting.
	 */
	private void printGratuity(List<byte[]> out, double balance){
		out.add("".getBytes());
		out.add(("\nThank you for your visit. If you\n").getBytes());
		out.add(("enjoyed your service, please allow\n").getBytes());
		out.add(("us to suggest a tip for your server. \n\n").getBytes());
		printGratuityLine(out,"20% Gratuity = ", 20.0 * balance / 100.0);
		printGratuityLine(out,"18% Gratuity = ", 18.0 * balance / 100.0);
		printGratuityLine(out,"15% Gratuity = ", 15.0 * balance / 100.0);
		out.add(("\n").getBytes());
		printGratuityLine(out,"    Purchase = ", balance);
		out.add(("\n").getBytes());
		printGratuityLine(out,"Gratuity :  ", 0);
		out.add(("\n").getBytes());
		printGratuityLine(out,"Total    :  ", 0);
		out.add(("\n").getBytes());
		out.add(("\n").getBytes());
		printGratuityLine(out,"Signature:  ", 0);
		out.add(("\n").getBytes());
	}
	
	/**
	 * A zero amount prints an underline to write on instead of a figure, which is how the blank
	 * fields are drawn.
	 */
	private void printGratuityLine(List<byte[]> out,String lable, double paid){
		try{
			out.add((lable).getBytes());
			if(paid!=0)
				out.add((StringUtil.rightAdjust(ePOSApplication.currency.getDF().format(paid), 15)+"\n").getBytes());
			else
				out.add((StringUtil.rightAdjust("_", 20, "_")+"\n").getBytes());
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	
	
	/**
	 * An item serviceRound from 2311 to 2320 prints a refund reason number, and one from 2351 to
	 * 2360 prints an exchange reason number. Each number is serviceRound minus the base of its
	 * range, so 2313 prints 3 and 2355 prints 5. The approver's name follows when void_by_id is
	 * positive.
	 */
	private void handleExchangeAndRefund(Orderitem oi, List<byte[]> out, boolean copy){
		if(oi.serviceRound!=0){ 
			if(oi.serviceRound>=2311 && oi.serviceRound<=2320){
				out.add(BytesUtil.setCusorPosition(56));
				out.add(("Refund Reason :"+((oi.serviceRound-2310)+"")+"\n").getBytes());
				if(oi.void_by_id>0){
					out.add(BytesUtil.setCusorPosition(56));
					out.add(("Approved By :"+oi.void_by_name+"\n").getBytes());
				}
			}
			if(oi.serviceRound>=2351 && oi.serviceRound<=2360){
				out.add(BytesUtil.setCusorPosition(56));
				out.add(("Exchange Reason :"+((oi.serviceRound-2350)+"")+"\n").getBytes());
				if(oi.void_by_id>0){
					out.add(BytesUtil.setCusorPosition(56));
					out.add(("Approved By :"+oi.void_by_name+"\n").getBytes());
				}
			}
		}
	}
	
	/**
	 * The QR payload and caption loaded from settings, and a per-order payload taken from a CRYPTO
	 * tender. handle() clears qrcode3 and the tender loops set it.
	 */
	private String qrcode="";
	private String qrcode2="";
	private String qrcode3 = "";
	
	/**
	 * Adds a centred QR code built by BytesUtil.getPrintQRCode at the given size, framed by
	 * newlines, when the text is non-empty.
	 */
	private void printQRCodeFT(String qrcode,int size,List<byte[]> out){
		if(qrcode.length()>0){
			out.add(ESCUtil.alignCenter());
			out.add("\n".getBytes());
			out.add(BytesUtil.getPrintQRCode(qrcode, size, 0));
			out.add("\n".getBytes());
		}
	}
	/**
	 * Prints the settings QR code, and its caption only when the code itself exists. It then
	 * always calls printSNQR, so a tender QR prints even when no settings QR is configured.
	 */
	private void printQRCode(String qrcode,String qrcode2,List<byte[]> out){
		if(qrcode.length()>0){
			out.add(ESCUtil.alignCenter());
			out.add("\n".getBytes());
			out.add(me.torvilix.epos.BytesUtil.getQrCodeCmd(qrcode));
			out.add("\n".getBytes());
			if(qrcode2.length()>0){
				out.add("\n".getBytes());
				out.add(ESCUtil.fontSizeSetBig(1));
				out.add(ESCUtil.alignCenter());
				out.add((qrcode2+"\n").getBytes());
			}
		}
		printSNQR(out);
	}
	/**
	 * Prints qrcode3 twice: as a centred QR code, then as plain text below it.
	 */
	private void printSNQR(List<byte[]> out){
		if(qrcode3.length()>0){
			out.add(ESCUtil.alignCenter());
			out.add("\n".getBytes());
			out.add(me.torvilix.epos.BytesUtil.getQrCodeCmd(qrcode3));
			out.add("\n".getBytes());
			out.add("\n".getBytes());
			out.add(ESCUtil.fontSizeSetBig(1));
			out.add(ESCUtil.alignCenter());
			out.add((qrcode3+"\n").getBytes());
		}
	}
	/**
	 * Uses the same split rule as printOrderB, but without the SPLIT_MULTIPLE_CHECK setting. Any
	 * split-pay order with more than one tender prints one ticket per tender whose total is zero
	 * or more.
	 */
	private void printOrder58(Order order){
		if(order.getStatusBit(Order.STATUS_SPLIT_PAY)){
			int splitTicket = order.orderTenders.size();
			if(splitTicket<=1){
				printOrder58(order, -1 );
			}else{
				int i=0;
				for(i=0;i<splitTicket;i++){
					if(order.orderTenders.get(i).total>=0){
						printOrder58(order, i);
					}
				}
			}
		}else{
			printOrder58(order,-1);
		}
	}
	
	/**
	 * Narrow-layout receipt. It reloads the logo file on each print with no cache, and prints a
	 * warning for images over 450 pixels wide. It uses the start time for the date, puts each item
	 * amount on its own right-aligned line, and places totals at PRICE_POSITION − 180, which is
	 * 120 once PRICE_POSITION is 300. It has no void list, fiscal blocks, gratuity, remarks or
	 * drawer kick, and most text uses the default charset.
	 */
	private void printOrder58(Order order, int split){
		if(SKIP_ZERO_INVOICE && order.calcSubTotal() == 0){
			return;
		}
		List<byte[]> out = new ArrayList<byte[]>();
		try {
			Log.e("","58 mode "+PRINTER_TYPE+" "+encoding);
			setPrintStatus(order);
			combineItem(order);
			out.add(ESCUtil.init_printer());
			// An extra leading chunk is added for printer types 1 and 2.
			if(PRINTER_TYPE == 1){
				out.add("".getBytes());
			}else if(PRINTER_TYPE == 2){
				out.add("".getBytes());
			}
			out.add(ESCUtil.boldOn());
			out.add(ESCUtil.nextLine(5));
			out.add(ESCUtil.alignCenter());
			File logof = null;
			logof = new File("/sdcard/wbo/out/receiptlogo.jpg");
			File logoGif = new File("");
			if(!logof.exists()){
				if(logoGif.exists()){
					logof = logoGif;
				}else{
					logof = null;
				}
			}

			PLU plu = ePOSApplication.plu;
			if(logof!=null && logof.exists()){
				Bitmap bit = BitmapFactory.decodeFile(logof.getAbsolutePath());
				if(bit != null && bit.getWidth() > 450){
					out.add(("Logo Too BIG\n").getBytes());
				}else if(bit != null){
					Bitmap logo = compressPic(bit);
					out.add(draw2PxPoint(logo));
				}

			}
			out.add("\n".getBytes(encoding));
			if(order.is_refund){
				out.add(("REFUND\n").getBytes());
			}
			out.add(ESCUtil.fontSizeSetBig(1));
			out.add(ESCUtil.alignCenter());
			if(sysPrinter!= null && sysPrinter.topMess1Text!=null && sysPrinter.topMess1Text.length() >0){
				out.add((sysPrinter.topMess1Text+"\n").getBytes());
			}

			if(sysPrinter!= null && sysPrinter.topMess2Text!=null && sysPrinter.topMess2Text.length() >0){
				out.add((sysPrinter.topMess2Text+"\n").getBytes());
			}

			if(sysPrinter!= null && sysPrinter.topMess3Text!=null && sysPrinter.topMess3Text.length() >0){
				out.add((sysPrinter.topMess3Text+"\n").getBytes());
			}

			if(sysPrinter!= null && sysPrinter.topMess4Text!=null && sysPrinter.topMess4Text.length() >0){
				out.add((sysPrinter.topMess4Text+"\n").getBytes());
			}
			if(sysPrinter!= null && sysPrinter.topMess5Text!=null && sysPrinter.topMess5Text.length() >0){
				out.add((sysPrinter.topMess5Text+"\n").getBytes());
			}
			if(sysPrinter!= null && sysPrinter.topMess6Text!=null && sysPrinter.topMess6Text.length() >0){
				out.add((sysPrinter.topMess6Text+"\n").getBytes());
			}
			if(sysPrinter!= null && sysPrinter.topMess7Text!=null && sysPrinter.topMess7Text.length() >0){
				out.add((sysPrinter.topMess7Text+"\n").getBytes());
			}
			if(sysPrinter!= null && sysPrinter.topMess8Text!=null && sysPrinter.topMess8Text.length() >0){
				out.add((sysPrinter.topMess8Text+"\n").getBytes());
			}
			if(sysPrinter!= null && sysPrinter.topMess9Text!=null && sysPrinter.topMess9Text.length() >0){
				out.add((sysPrinter.topMess9Text+"\n").getBytes());
			}
			out.add(ESCUtil.alignCenter());
			if(order.tabName!=null && order.tabName.length() >0){
				out.add(ESCUtil.fontSizeSetBig(4));
				out.add(("Tab: "+order.tabName+"\n").getBytes());
				out.add(ESCUtil.fontSizeSetBig(1));
			}
			if(order.tableName!=null && order.tableName.length() >0){
				out.add(ESCUtil.fontSizeSetBig(4));
				out.add(("Table: "+order.tableName+"\n").getBytes());
				out.add(ESCUtil.fontSizeSetBig(1));
			}

			out.add(("Store:" + ePOSApplication.WBO_SITE_NAME+" "+ePOSApplication.WBO_STORE_NUMBER+ " Station:" + ePOSApplication.termID + "\n").getBytes());
			try {
				// The start time is used here, not the close time. If formatting throws, the date
				// line is left out.
				out.add((" Date:" + DF.format(order.startTime) + "\n").getBytes());
			}catch(Exception ee){

			}
			out.add((" Check:"+ order.getID()+"\n").getBytes());
			out.add((" Server:"+ePOSApplication.employee.FirstName+" "+(ePOSApplication.employee.LastName!=null?ePOSApplication.employee.LastName:"")+"\n").getBytes());

			out.add(ESCUtil.alignLeft());
			out.add(ESCUtil.boldOn());
			out.add(ESCUtil.fontSizeSetBig(3));
			out.add(ESCUtil.boldOn());
			out.add("\n".getBytes());
			out.add(StringUtil.leftAdjust("-", 16, "-").getBytes());
			out.add(ESCUtil.nextLine(1));
			out.add(ESCUtil.fontSizeSetBig(1));
			List<Orderitem> items = order.orderitems;

			if (order.orderType.longValue()==11L && items.size()==0){
				out.add(ESCUtil.fontSizeSetBig(1));
				out.add(ESCUtil.alignCenter());
				out.add("Item(s) Voided!\n".getBytes());
				out.add(ESCUtil.alignLeft());
			}

			for (int i = 0; i < items.size(); i++) {
				Orderitem oi = items.get(i);
				double qty = oi.qty;
				
				PLU item = DataSource.getItem(oi.itemID);
				if(item!=null && SKIP_ZERO_ITEM && (oi.linetotal == 0) && (oi.getSubitem().size() == 0)){
					continue;
				}
				
				// Zero-priced modifier rows are dropped when SKIP_ZERO_ITEM is on. Unlike
				// printOrderB, other modifier rows print as lines of their own without a quantity.
				if((oi.modifierLevel>0) && (oi.price==0) && SKIP_ZERO_ITEM){
					continue;
				}				
				
				if(isCombinable(oi)){
					Double d = combined.get(oi.itemID);
					if(d > 0){
						qty = d;
						combined.put(oi.itemID, -1.0);
					}else{
						continue;
					}
				}

				out.add(ESCUtil.fontSizeSetBig(1));
				out.add(ESCUtil.alignLeft());
				if (oi.modifierLevel==0){
					out.add(getQty(qty).getBytes());
				}
				out.add(BytesUtil.setCusorPosition(56));

				out.add(((oi.name)+"\n").getBytes(encoding));
				item = DataSource.getItem(oi.itemID);

				if(oi.weight>0){
					out.add(BytesUtil.setCusorPosition(56));
					String weight = "( "+oi.weight+""+ePOSApplication.currency.getDF().format(PriceLevelManager.getInstance().getPrice(item))+")";
					out.add((weight+"\n").getBytes(encoding));
				}
				PRICE_POSITION = 300;
				if(item!=null && item.barCode!=null){
					out.add(BytesUtil.setCusorPosition(56));
					try {
						if(BarcodeMap.pluMap.containsKey(item.id)){
							out.add((BarcodeMap.pluMap.get(item.id)+"\n").getBytes(encoding));
						}else{
							out.add((item.barCode.split(":")[0]+"\n").getBytes(encoding));
						}
					}catch(Exception eee){
						out.add((item.barCode+"\n").getBytes(encoding));
					}

				}
				// The line amount goes on its own right-aligned line below the name and code; for
				// example, 2 × 1.25 prints 2.50.
				out.add(ESCUtil.alignRight());
				out.add((StringUtil.rightAdjust(ePOSApplication.currency.getDF().format(oi.price*qty), 12)+"\n").getBytes());

				//discAmount
				if(oi.discAmount!=0){
					out.add(ESCUtil.fontSizeSetBig(1));
					out.add(ESCUtil.alignLeft());
					out.add(BytesUtil.setCusorPosition(56));
					out.add(oi.discName.getBytes(encoding));
					// The discount amount sits at a fixed 280, right-adjusted to three characters
					// fewer than PRICE_DIGIT.
					out.add(BytesUtil.setCusorPosition(280));
					out.add((StringUtil.rightAdjust(""+ePOSApplication.currency.getDF().format(oi.discAmount), PRICE_DIGIT-3)+"\n").getBytes());
				}
			}

			out.add(ESCUtil.alignLeft());
			out.add(ESCUtil.fontSizeSetBig(3));
			out.add(StringUtil.centerAdjust("-", 16, "-").getBytes());
			out.add(ESCUtil.boldOn());
			out.add(ESCUtil.nextLine(1));
			out.add(ESCUtil.fontSizeSetBig(1));
			PRICE_POSITION = 300;
			if(ePOSApplication.currency.getCode().equalsIgnoreCase("")){
				out.add(StringUtil.leftAdjust("Total: ", 12).getBytes());
			}else{
				out.add(StringUtil.leftAdjust("Sub Total: ", 12).getBytes());
			}

			out.add(BytesUtil.setCusorPosition(PRICE_POSITION - 180));
			out.add(ESCUtil.fontSizeSetBig(3));
			out.add((StringUtil.rightAdjust(""+ePOSApplication.currency.getDF().format(order.calcSubTotal()), 11)+"\n").getBytes());


			List<OrderFinancial> oss = order.orderFinancials;
			for(int i=0;i<oss.size();i++){
				OrderFinancial os = oss.get(i);
				out.add("".getBytes());
				if(os.name.length()<=10){
					out.add((StringUtil.leftAdjust(os.name+": ", 30)).getBytes());
				}else{
					out.add((StringUtil.leftAdjust(os.name+" : ", 30)).getBytes());
				}

				out.add(ESCUtil.fontSizeSetBig(3));

				out.add(BytesUtil.setCusorPosition(PRICE_POSITION - 180));
				out.add((StringUtil.rightAdjust(""+ePOSApplication.currency.getDF().format(os.calcTotal(order)), 11)+"\n").getBytes());
			}

			if(order.orderFinancials.size()!=0){
				out.add("".getBytes());

				out.add(StringUtil.leftAdjust("Total: ", 12).getBytes());

				out.add(BytesUtil.setCusorPosition(PRICE_POSITION - 180));
				out.add((StringUtil.rightAdjust(""+ePOSApplication.currency.getDF().format(order.calcTotal()), 11)+"\n").getBytes());
				out.add("".getBytes());
				out.add("\n".getBytes());
			}

			double orderTotal = 0;

			// Same split handling as printOrderB: this split's tender, plus the next tender if it
			// is zero or negative, with orderTotal kept for VAT scaling.
			if(split >=0){
				out.add(ESCUtil.fontSizeSetBig(3));
				out.add(ESCUtil.alignCenter());
				out.add(("* Split "+(split+1)+" *\n").getBytes());
				out.add(ESCUtil.alignLeft());
				OrderTender ot = order.orderTenders.get(split);
				printTender58(ot, out);
				orderTotal += ot.total;
				if(split+1 <= (order.orderTenders.size()-1)){
					ot = order.orderTenders.get(split+1);
					if(ot.total<=0){
						printTender58(ot, out);
						orderTotal += ot.total;
					}
				}
			}else{
				List<OrderTender> otl = order.orderTenders;
				for (int i = 0; i < otl.size(); i++) {
					OrderTender ot = otl.get(i);
					if(ot.vendor.equalsIgnoreCase("CRYPTO")){
						qrcode3 = ot.response;
					}
					printTender58(ot, out);
				}
			}

			out.add("\n".getBytes());
			
			if(ePOSApplication.currency.getCode().equalsIgnoreCase("")){
				if(DataSource.GST!=null && DataSource.GST.Rate != null && DataSource.GST.Rate.doubleValue()>0){
					out.add("\n".getBytes());
					out.add(ESCUtil.fontSizeSetBig(1));
					out.add((DataSource.GST.Name+"("+DataSource.GST.Rate.intValue()+"%) Included").getBytes());
					out.add(ESCUtil.fontSizeSetBig(3));
					out.add(BytesUtil.setCusorPosition(PRICE_POSITION - 140));
					out.add((StringUtil.rightAdjust(""+SGPUtils.getTaxString(order, DataSource.GST), 11)+"\n").getBytes());
					out.add("\n".getBytes());
				}	
			}
			
			if(ePOSApplication.currency.getCode().equalsIgnoreCase("")){
				out.add("".getBytes());
				out.add(ESCUtil.alignLeft());
				out.add(ESCUtil.boldOn());
				double tgst = 0;
				double tpst = 0;
				if(DataSource.GST != null){
					tgst = BeeScale.getValue(order.getVATTotal() * DataSource.GST.Rate.doubleValue()/((DataSource.QST != null ? DataSource.QST.Rate.doubleValue() : 0)+DataSource.GST.Rate.doubleValue()));
				}
				
				if(DataSource.QST != null){
					tpst = BeeScale.getValue(order.getVATTotal() * DataSource.QST.Rate.doubleValue()/(DataSource.QST.Rate.doubleValue()+(DataSource.GST != null ? DataSource.GST.Rate.doubleValue() : 0)));
				}
				out.add((""+StringUtil.rightAdjust(EF.format(tgst), 9)+"\n").getBytes());
				out.add((""+StringUtil.rightAdjust(EF.format(tpst), 9)+"\n").getBytes());
				out.add("\n".getBytes());
				out.add(ESCUtil.boldOff());
			}

			if(ePOSApplication.PRINT_VAT_ON_BILL) {
				if (ePOSApplication.currency.getCode().equalsIgnoreCase("")) {
					out.add("".getBytes());
					out.add(ESCUtil.alignLeft());
					double v = order.calcTotal();
					// Same inclusive VAT sum as on the wide receipt: with a total of 120 and vat
					// 20 the figure is 20. Here it prints inline after the rate label.
					double a = v * ePOSApplication.vat / (ePOSApplication.vat + 100);
					a = BeeScale.getValue(a);
					out.add(("" + (int) (ePOSApplication.vat) + "% :" + ePOSApplication.currency.getDF().format(a) + "\n").getBytes());
				} else {
					double Vatable = order.getVatable();
					double NetTotal = order.getNetTotal();
					double VATTotal = order.getVATTotal();

					out.add("".getBytes());
					out.add(ESCUtil.alignLeft());
					out.add(ESCUtil.boldOn());
					if(split>=0){
						out.add("*** VAT By Splits ***\n".getBytes());
						// A split ticket scales the VAT figures by its tender share, as in
						// printOrderB: 30 of 50 gives 0.6.
						double p = orderTotal /order.getTotal(false);
						Vatable = BeeScale.getValue(Vatable * p );
						NetTotal = BeeScale.getValue(NetTotal * p );
						VATTotal = BeeScale.getValue(VATTotal * p );
					}
					
					out.add("".getBytes());
					out.add(ESCUtil.alignLeft());
					out.add(ESCUtil.boldOn());
					if(ePOSApplication.currency.getCode().equalsIgnoreCase("")){
						out.add(("Total       :" + StringUtil.rightAdjust(EF.format(Vatable), 7) + "\n").getBytes());
					}else{
						out.add(("Vatable Amt :" + StringUtil.rightAdjust(EF.format(Vatable), 7) + "\n").getBytes());
					}
					out.add(("Net Total   :" + StringUtil.rightAdjust(EF.format(NetTotal), 7) + "\n").getBytes());
					out.add((StringUtil.rightAdjust(EF.format(VATTotal), 7) + "\n").getBytes());
					out.add("\n".getBytes());
					out.add(ESCUtil.boldOff());
				}
			}

			out.add(ESCUtil.fontSizeSetBig(1));
			out.add(("").getBytes());
			out.add(ESCUtil.alignCenter());

			out.add(ESCUtil.fontSizeSetBig(1));
			out.add(ESCUtil.nextLine(1));
			out.add(ESCUtil.alignCenter());
			out.add(ESCUtil.fontSizeSetBig(1));
			if(sysPrinter!= null && sysPrinter.botMess1Text!=null && sysPrinter.botMess1Text.length() >0){
				out.add((sysPrinter.botMess1Text+"\n").getBytes());
			}

			if(sysPrinter!= null && sysPrinter.botMess2Text!=null && sysPrinter.botMess2Text.length() >0){
				out.add((sysPrinter.botMess2Text+"\n").getBytes());
			}
			if(sysPrinter!= null && sysPrinter.botMess3Text!=null && sysPrinter.botMess3Text.length() >0){
				out.add((sysPrinter.botMess3Text+"\n").getBytes());
			}



			if(sysPrinter!= null && sysPrinter.botMess4Text!=null && sysPrinter.botMess4Text.length() >0){
				out.add((sysPrinter.botMess4Text+"\n").getBytes());
			}
			if(sysPrinter!= null && sysPrinter.botMess5Text!=null && sysPrinter.botMess5Text.length() >0){
				out.add((sysPrinter.botMess5Text+"\n").getBytes());
			}
			if(sysPrinter!= null && sysPrinter.botMess6Text!=null && sysPrinter.botMess6Text.length() >0){
				out.add((sysPrinter.botMess6Text+"\n").getBytes());
			}
			if(sysPrinter!= null && sysPrinter.botMess7Text!=null && sysPrinter.botMess7Text.length() >0){
				out.add((sysPrinter.botMess7Text+"\n").getBytes());
			}
			if(sysPrinter!= null && sysPrinter.botMess8Text!=null && sysPrinter.botMess8Text.length() >0){
				out.add((sysPrinter.botMess8Text+"\n").getBytes());
			}
			if(sysPrinter!= null && sysPrinter.botMess9Text!=null && sysPrinter.botMess9Text.length() >0){
				out.add((sysPrinter.botMess9Text+"\n").getBytes());
			}

			out.add("\n".getBytes());

			printQRCode(qrcode,qrcode2,out);

		}catch(Exception e){

		}

		HardwareManager.getHM(ePOSApplication.context).writeSlowly(out,getLPQ());
	}
	
	private void printTender58(OrderTender ot, List<byte[]> out){
		out.add(ESCUtil.fontSizeSetBig(1));
		// an empty tender name has no first byte
		byte firstByte = ot.name.length() > 0 ? ot.name.getBytes()[0] : 0;
		out.add(StringUtil.leftAdjust(ot.name+": ", 12).getBytes()); 
		out.add(ESCUtil.fontSizeSetBig(3));
		out.add(BytesUtil.setCusorPosition(PRICE_POSITION - 180));
		out.add((StringUtil.rightAdjust(""+ePOSApplication.currency.getDF().format(ot.total), 11)+"\n").getBytes());
		if(ot.sn!=null && ot.sn.length()>0){
			out.add(ESCUtil.fontSizeSetBig(1));
			out.add((ot.sn+"\n").getBytes());
		}
		if(ot.value!=null&&ot.value>0.0000001)
			out.add((StringUtil.rightAdjust("EURO:"+EF.format(ot.value),16)+"\n").getBytes());
	}
	
	/**
	 * Routes void logs to kitchen printers. Quick voids (voidType 0) and logs whose PLU is missing
	 * are dropped. Each remaining log is queued under every printer number 2 to 8 whose
	 * printerDevice flag is 1, so one void can print in several places. Each printer then gets one
	 * ticket, in the layout chosen by HardwareManager.IS_EPSON_MODE.
	 */
	public void printVoids(Order order, List<OrderVoidLog> voids){
		HashMap<String, List<OrderVoidLog>> container = new HashMap<String, List<OrderVoidLog>>();
		for(int i=0;i<voids.size();i++){
			OrderVoidLog ovl = voids.get(i);
			Log.e("", "voidtype is "+ovl.voidType);
			if(ovl.voidType == 0) continue;
			PLU item = DataSource.getItem(ovl.itemID);
			if(item == null) continue;
			String voidReason = ovl.voidReasonID+"";
			if(item.printerDevice2==1)
				handleQueue(container,ovl,"2",voidReason);
			if(item.printerDevice3==1)
				handleQueue(container,ovl,"3",voidReason);
			if(item.printerDevice4==1)
				handleQueue(container,ovl,"4",voidReason);
			if(item.printerDevice5==1)
				handleQueue(container,ovl,"5",voidReason);
			if(item.printerDevice6==1)
				handleQueue(container,ovl,"6",voidReason);
			if(item.printerDevice7==1)
				handleQueue(container,ovl,"7",voidReason);
			if(item.printerDevice8==1)
				handleQueue(container,ovl,"8",voidReason);
		}
		// HashMap key order is not fixed, so the printers receive their tickets in no set order.
		Set<String> it = container.keySet();
		for(String pid:it){
			List<OrderVoidLog> lll = container.get(pid);
			if(lll!=null){
				lll = container.get(pid);
				if(lll!=null){
					if(!HardwareManager.IS_EPSON_MODE){
						this.printVoidsNonEPSON(order, lll, ""+pid);
					}else{
						printVoids(order, lll, ""+pid);
					}
				}
			}
		}
	}
	
	/**
	 * Returns the order's existing call number if it has one. Otherwise it takes the next CALLNO
	 * id from SPIDUtils and stores termID followed by the id right-adjusted to width 3 with '0'
	 * fill. For example, id 7 at terminal T1 gives T1007 if rightAdjust pads on the left. Because
	 * the result is stored on the order, repeated calls return the same number.
	 */
	private String getCallNO(Order order){
		if(order.callNo.length()>0){
			return order.callNo;
		}
		long n = SPIDUtils.getInstance().nextIDForTag(IDType.CALLNO);
		order.callNo = ePOSApplication.termID+StringUtil.rightAdjust(""+n, 3,"0");
		return order.callNo;
	}
	
	/**
	 * Prints a call slip: the call number between dashed rules, every item with quantity, name
	 * padded to 20, amount, code and discount, then a footer with the order id, time, terminal and
	 * closing staff name. Items are not combined here. When SKIP_ZERO_ITEM is on, zero-priced
	 * modifiers of non-open-price PLUs are skipped. A build error stops adding content, and what
	 * was collected is still sent.
	 */
	public void printCallNO(Order order){
		List<byte[]> out = new ArrayList<byte[]>();
		try{
			out.add(ESCUtil.boldOff());
			out.add(ESCUtil.alignCenter());
			out.add("".getBytes());
			out.add("".getBytes());
			out.add(((StringUtil.leftAdjust("-", 21, "-")+"\n").getBytes()));
			out.add(("").getBytes());
			out.add(ESCUtil.boldOn());
			out.add((getCallNO(order)+"\n").getBytes());
			out.add("".getBytes());
			out.add(ESCUtil.boldOff());
			out.add((StringUtil.leftAdjust("-", 21, "-")+"\n").getBytes());
			List<Orderitem> items = order.orderitems;
			if (order.orderType.longValue()==11L && items.size()==0){
				out.add(ESCUtil.fontSizeSetBig(1));
				out.add(ESCUtil.alignCenter());
				out.add("Item(s) Voided!\n".getBytes());
				out.add(ESCUtil.alignLeft());
			}
			for(int i=0;i<items.size();i++){
				Orderitem oi = items.get(i);
				PLU item = DataSource.getItem(oi.itemID);
				if(oi.modifierLevel>0 && oi.price==0 && item!=null && item.openPrice==false && SKIP_ZERO_ITEM){
					continue;
				}
				double qty = oi.qty;

				out.add(ESCUtil.fontSizeSetBig(1));
				out.add(ESCUtil.alignLeft());

				if (oi.modifierLevel==0){
					out.add(getQty(qty).getBytes());
				}

				out.add(BytesUtil.setCusorPosition(56));
				String itemCode = oi.name;
				out.add(StringUtil.leftAdjust(itemCode, 20).getBytes(Charset.forName(encoding)));
				PRICE_POSITION = 360;


				out.add(BytesUtil.setCusorPosition(PRICE_POSITION));
				out.add((StringUtil.rightAdjust(ePOSApplication.currency.getDF().format(qty*oi.price), PRICE_DIGIT)+"\n").getBytes());

				if(item!=null && item.barCode!=null){
					out.add((BytesUtil.setCusorPosition(56)));
					try {
						if(BarcodeMap.pluMap.containsKey(item.id)){
							out.add((BarcodeMap.pluMap.get(item.id)+"\n").getBytes(encoding));
						}else{
							out.add((item.barCode.split(":")[0]+"\n").getBytes(encoding));
						}
					}catch(Exception eee){
						out.add((item.barCode+"\n").getBytes(encoding));
					}
				}

				//discAmount
				if(oi.discAmount!=0){
					out.add(ESCUtil.fontSizeSetBig(1));
					out.add(ESCUtil.alignLeft());
					out.add(("").getBytes());
					out.add(BytesUtil.setCusorPosition(56));
					out.add(oi.discName.getBytes(encoding));
					out.add(BytesUtil.setCusorPosition(PRICE_POSITION));
					out.add((StringUtil.rightAdjust(""+ePOSApplication.currency.getDF().format(oi.discAmount), PRICE_DIGIT)+"\n").getBytes());
				}

			}

			out.add(ESCUtil.fontSizeSetBig(3));
			out.add(StringUtil.centerAdjust("-", 21, "-").getBytes());

			out.add(ESCUtil.boldOn());
			out.add((ESCUtil.nextLine(2)));
			out.add(("").getBytes());
			out.add(ESCUtil.boldOff());
			out.add((order.id+" "+DFW.format(new Date())+""+ePOSApplication.termID+" "+order.closeByStaffName+"\n").getBytes());
			out.add(("\n").getBytes());
			out.add(("\n").getBytes());
		}catch(Exception ieie){

		}

		try{
			HardwareManager.getHM(ePOSApplication.context).writeSlowly(out,getLPQ());
		}catch(Exception e){

		}
	}
	
	/**
	 * Groups new items by kitchen printer. A modifier row is routed by its parent's PLU, and a
	 * line goes to every printer number 2 to 8 whose printerDevice flag is 1. For each printer
	 * that isPrinterEnabled accepts, lines are merged by consolidate, optionally sorted by course,
	 * and printed in the layout chosen by HardwareManager.IS_EPSON_MODE.
	 */
	public void printWO(Order order, List<Orderitem> items){
		Log.e("","checking print WO");
		HashMap<String, List<Orderitem>> container = new HashMap<String, List<Orderitem>>();
		for(int i=0;i<items.size();i++){
			Orderitem oi = items.get(i);
			PLU item = DataSource.getItem(oi.itemID);
			
			// Modifier rows are routed by getParent().itemID, so such a row must have a parent
			// set.
			if (oi.modifierLevel>0){
				item = DataSource.getItem(oi.getParent().itemID);
			}
			if(item == null) continue;
			if(item.printerDevice2==1)
				this.handleQueue(container,oi,"2");
			if(item.printerDevice3==1)
				this.handleQueue(container,oi,"3");
			if(item.printerDevice4==1)
				this.handleQueue(container,oi,"4");
			if(item.printerDevice5==1)
				this.handleQueue(container,oi,"5");
			if(item.printerDevice6==1)
				this.handleQueue(container,oi,"6");
			if(item.printerDevice7==1)
				this.handleQueue(container,oi,"7");
			if(item.printerDevice8==1)
				this.handleQueue(container,oi,"8");
		}
		Set<String> it = container.keySet();
		for(String pid:it){
			if(container.get(pid)!=null){
				
				List<Orderitem> lll = container.get(pid);
				if(!isPrinterEnabled(pid)) {
					continue;
				}
				List<Orderitem> consolidate = new ArrayList<Orderitem>();
				consolidate.addAll(consolidate(lll));
				if(ORDER_BY_COURSE){
					try{
						// The comparator is created once per instance and then reused. If sorting
						// throws, the consolidated order stays as it was.
						if(cbycourse == null){
							cbycourse = new OrderByCourse();
						}
						Collections.sort(consolidate,cbycourse);
					}catch(Exception ee){
						ee.printStackTrace();
					}
				}
				// A printer gets a ticket only when it has at least one consolidated line.
				if(lll!=null && consolidate.size()>0){
					Log.e("","print EPSON "+HardwareManager.IS_EPSON_MODE);
					if(HardwareManager.IS_EPSON_MODE)
						printWO(order, consolidate , ""+pid);
					else
						printWONonEPSON(order, consolidate , ""+pid);
				}
			}
		}
	}
	
	/**
	 * With a current area, the printer number plus FIRST_AREA_PRINTER_ID must be among the area's
	 * printer_id values, unless the area has no printer_id key, in which case every printer is
	 * allowed. A non-numeric pid throws NumberFormatException on this path. Without an area, the
	 * answer depends on the setting stored under the printer number.
	 */
	private boolean isPrinterEnabled(String pid){
		if(AreaConfig.currentArea != null){
			int p = Integer.parseInt(pid);
			p += FIRST_AREA_PRINTER_ID;
			Log.e("","checking pid 4 "+AreaConfig.currentArea.ID+" "+pid+" "+p);
			if((AreaConfig.currentArea == null)||(!AreaConfig.currentArea.existsKey("printer_id"))){
				return true;
			}else if(AreaConfig.currentArea.exists("printer_id",""+p)){
				return true;
			}else{
				return false;
			}
		}else if(SettingsUtils.getString(""+pid, "").equalsIgnoreCase("")){
			return false;
		}else{
			return true;
		}
	}
	
	/**
	 * Makes a new Orderitem for each input row via ObjectUtils.fieldCopy and merges combinable
	 * rows by itemID. The first copy stays in the output, and later copies only add their qty to
	 * it. Rows A×1, B×1, A×2 give [A×3, B×1] in first-seen order. The merge changes the copies,
	 * not the input rows.
	 */
	private List<Orderitem> consolidate(List<Orderitem> onlynewone){
		List<Orderitem> consolidate = new ArrayList<Orderitem>();
		HashMap<Long, Orderitem> consolidate0 = new HashMap<Long, Orderitem>();
		for(int z=0;z<onlynewone.size();){
			Orderitem o = onlynewone.get(z);
			z++;
			Orderitem copy = new Orderitem();
			ObjectUtils.fieldCopy(o,copy);
			if(isCombinable(o)){
				if(consolidate0.containsKey(copy.itemID)){
					Orderitem oi = consolidate0.get(copy.itemID);
					oi.qty += copy.qty;
				}else{
					consolidate0.put(copy.itemID, copy);
					consolidate.add(copy);
				}
			}else{
				consolidate.add(copy);
			}
		}
		return consolidate;
	}
	
	
	/**
	 * Appends the line to the list for this printer number, creating the list the first time that
	 * number is used.
	 */
	private void handleQueue(HashMap<String, List<Orderitem>> container, Orderitem oi, String number) {
		if(container.get(number) == null){
			List<Orderitem> its = new ArrayList<Orderitem>();
			its.add(oi);
			container.put(number, its);
		} else {
			container.get(number).add(oi);
		}
	}
	
	/**
	 * Void-log version of handleQueue: appends to the printer's list, creating it on first use.
	 */
	private void handleQueue(HashMap<String, List<OrderVoidLog>> container, OrderVoidLog oi, String number, String reason) {
		if(container.get(number) == null){
			List<OrderVoidLog> its = new ArrayList<OrderVoidLog>();
			its.add(oi);
			container.put(number, its);
		} else {
			container.get(number).add(oi);
		}
	}
	
	
	
	/**
	 * Prints the order's area name and a blank line when areaID is positive and AreaManager finds
	 * the area.
	 */
	public void prrintArea(Order order, List<byte[]> out){
		if (order.areaID>0){
			Area a = AreaManager.getInstance().getArea(order.areaID);
			if(a!=null){
				out.add(a.getName().getBytes());
				out.add("\n\n".getBytes());
			}
		}
	}
	
	
	
	/**
	 * Kitchen ticket for one printer. Outside kiosk and KVS mode it starts with a reset, the area
	 * name, tab and table, the time, the call number or order id, and the guests and server. In
	 * those modes the heading is reduced to tab, table, time and order id. Only rows with
	 * modifierLevel 0 print, as an integer quantity and a name, each followed by its indented
	 * subitems.
	 */
	public void printWO(Order order, List<Orderitem> items, String printerID){
		List<byte[]> out = new ArrayList<byte[]>();
		try{
			if(!ePOSApplication.KIOSK_MODE&&!this.KVS){
				out.add(ESCUtil.init_printer());
				out.add(ESCUtil.boldOn());
				out.add(ESCUtil.alignCenter());
				out.add("".getBytes());
				out.add(ESCUtil.alignCenter());
				out.add("\n\n\n\n\n".getBytes());
				prrintArea(order,out);
			}
			if(order.tabName!=null && order.tabName.length() >0){
				out.add(("Tab: "+order.tabName+"\n").getBytes(encoding));
			}
			if(order.tableName!=null && order.tableName.length() >0){
				out.add(("Table: "+order.tableName+"\n").getBytes(encoding));
			}

			out.add((DFW.format(new Date())+"\n").getBytes(encoding));
			if(!ePOSApplication.KIOSK_MODE&&!this.KVS){
				if(ePOSApplication.PRINT_CALL_NO){
					out.add((getCallNO(order)+"\n").getBytes());
				}else{
					out.add((""+order.id+"\n").getBytes());
				}
				out.add((""+order.guests+""+ePOSApplication.employee.FirstName+" "+(ePOSApplication.employee.LastName!=null?ePOSApplication.employee.LastName:"")+"\n").getBytes(encoding));
				out.add((ESCUtil.alignLeft()));
				out.add("".getBytes());
				out.add(((StringUtil.leftAdjust("-", 20, "-")+"\n").getBytes()));
			}else{
				out.add((order.id+"\n").getBytes());
				out.add(((StringUtil.leftAdjust("-", 20, "-")+"\n").getBytes()));
			}
			for(int i=0;i<items.size();i++){
				Orderitem oi = items.get(i);
				PLU plu = DataSource.getItem(oi.itemID);
				if(!ePOSApplication.KIOSK_MODE&&!this.KVS){
					out.add((ESCUtil.alignLeft()));
				}

				if (oi.modifierLevel==0){
					// The (int) cast truncates the quantity, so 1.5 prints as 1.
					out.add(StringUtil.rightAdjust(((int)oi.qty)+" ", 4).getBytes());
					out.add((oi.name+"\n").getBytes(encoding));
					List<Orderitem> toss = oi.getSubitem();
					for(int y=0;y<toss.size();y++){
						Orderitem to = toss.get(y);
						// A subitem quantity shows only when above 1. Qty 1 leaves the 3-wide
						// column blank, and qty 2 prints 2.
						out.add((""+"  "+StringUtil.rightAdjust(to.qty>1?(((int)to.qty)+""):"", 3)+" "+to.name+"\n").getBytes(encoding));
					}
				}
			}
			out.add(((StringUtil.centerAdjust("-", 20, "-")+"\n").getBytes()));
			out.add(("\n").getBytes());
			out.add(("\n").getBytes());
			out.add(("\n").getBytes());
			out.add(("\n").getBytes());
		}catch(Exception ex){

		}

		try{
			HardwareManager.getHM(ePOSApplication.context).writeSlowly(out,printerID);
		}catch(Exception pdde){

		}
	}
	
	/**
	 * Void ticket in the EPSON layout: a heading, tab, table, time, guests and server, then each
	 * log's reason centred, followed by its quantity and name.
	 */
	public void printVoids(Order order, List<OrderVoidLog> voids, String printerID){
		List<byte[]> out = new ArrayList<byte[]>();
		try{
			out.add(("").getBytes());
			out.add(ESCUtil.boldOn());
			out.add(ESCUtil.alignCenter());
			out.add(ESCUtil.alignCenter());
			out.add("\n\n\n\n\n".getBytes());
			out.add("***VOID TICKET***\n\n".getBytes());
			if(order.tabName!=null && order.tabName.length() >0){
				out.add(("Tab: "+order.tabName+"\n").getBytes());
			}
			if(order.tableName!=null && order.tableName.length() >0){
				out.add(("Table: "+order.tableName+"\n").getBytes());
			}

			out.add((DFW.format(new Date())+"\n").getBytes());
			out.add(("Guests: "+order.guests+"\n").getBytes());
			out.add(("Server:"+ePOSApplication.employee.FirstName+" "+(ePOSApplication.employee.LastName!=null?ePOSApplication.employee.LastName:"")+"\n").getBytes());
			out.add(((StringUtil.leftAdjust("-", 20, "-")+"\n").getBytes()));
			out.add(ESCUtil.nextLine(1));
			for(int i=0;i<voids.size();i++){
				OrderVoidLog oi = voids.get(i);
				PLU plu = DataSource.getItem(oi.itemID);
				out.add((ESCUtil.alignCenter()));
				out.add((oi.voidReason+"\n").getBytes());
				out.add((ESCUtil.alignLeft()));

				if (oi.modifierLevel==0){
					out.add(StringUtil.rightAdjust(((int)oi.qty)+" ", 4).getBytes());
				}
				out.add(BytesUtil.setCusorPosition(56));
				out.add((oi.name+"\n").getBytes(encoding));
			}
			out.add(((StringUtil.centerAdjust("-", 20, "-")+"\n").getBytes()));
			out.add(ESCUtil.boldOn());
			out.add(("\n").getBytes());
			out.add(("\n").getBytes());
			out.add(("\n").getBytes());
			out.add(("\n").getBytes());
		}catch(Exception exx){}

		try{
			HardwareManager.getHM(ePOSApplication.context).writeSlowly(out,printerID);
		}catch(Exception exxe){}
	}
	
	/**
	 * Kitchen ticket in the non-EPSON layout, with tab and table at size 4. It prints the call
	 * number when enabled, otherwise the order id. The guests/server line prints only when the
	 * order has no call number, and getCallNO just above may have assigned one. Item names are
	 * HTML-unescaped with commons-lang3 first, so &amp; prints as &.
	 */
	public void printWONonEPSON(Order order, List<Orderitem> items, String printerID){
		List<byte[]> c = new ArrayList<byte[]>();
		try {
			c.add(ESCUtil.init_printer());
			c.add(ESCUtil.boldOn());
			c.add(ESCUtil.alignCenter());
			c.add("".getBytes());
			c.add("".getBytes());
			c.add("".getBytes());
			c.add(ESCUtil.alignCenter());
			prrintArea(order,c);
			c.add("\n\n\n\n\n".getBytes());
			if(order.tabName!=null && order.tabName.length() >0){
				c.add(ESCUtil.fontSizeSetBig(4));
				c.add(("Tab: "+order.tabName+"\n").getBytes());
				c.add(ESCUtil.fontSizeSetBig(1));
			}
			if(order.tableName!=null && order.tableName.length() >0){
				c.add(ESCUtil.fontSizeSetBig(4));
				c.add(("Table: "+order.tableName+"\n").getBytes());
				c.add(ESCUtil.fontSizeSetBig(1));
			}
			c.add(("".getBytes()));
			c.add((DFW.format(new Date())+"\n").getBytes());
			if(ePOSApplication.PRINT_CALL_NO){
				c.add((getCallNO(order)+"\n").getBytes());
			}else{
				c.add((""+order.id+"\n").getBytes());
			}
			if(order.callNo.length()==0){
				c.add((""+order.guests+""+ePOSApplication.employee.FirstName+" "+(ePOSApplication.employee.LastName!=null?ePOSApplication.employee.LastName:"")+"\n").getBytes(encoding));
			}
			c.add(ESCUtil.alignLeft());
			c.add(ESCUtil.underlineWithTwoDotWidthOn());
			c.add(ESCUtil.underlineOff());
			c.add(ESCUtil.boldOn());
			c.add(ESCUtil.fontSizeSetBig(3));
			c.add(StringUtil.leftAdjust("-", 21, "-").getBytes());
			c.add(ESCUtil.nextLine(1));
			c.add(("").getBytes());
			for(int i=0;i<items.size();i++){
				Orderitem oi = items.get(i);
				PLU plu = DataSource.getItem(oi.itemID);
				c.add(ESCUtil.alignLeft());
				if (oi.modifierLevel==0){
					c.add(((int)oi.qty+"").getBytes()); 
					c.add(BytesUtil.setCusorPosition(56));
					c.add((StringEscapeUtils.unescapeHtml4(oi.name)+"\n").getBytes(encoding));
					List<Orderitem> toss = oi.getSubitem();
					for(int y=0;y<toss.size();y++){
						Orderitem to = toss.get(y);
						c.add((""+"  "+StringUtil.rightAdjust(to.qty>1?(((int)to.qty)+""):"",3)+" "+to.name+"\n").getBytes(encoding));
					}
				}
			}
			c.add(ESCUtil.fontSizeSetBig(3));
			c.add(StringUtil.centerAdjust("-", 21, "-").getBytes());
			c.add(ESCUtil.boldOn());
			c.add(ESCUtil.nextLine(1));
		}catch(Exception exx){}

		try {
			HardwareManager.getHM(ePOSApplication.context).writeSlowly(c,printerID);
		} catch (Exception e) {

		}
	}
	
	/**
	 * Prints whole quantities without decimals and other quantities as Java's double text: 2.0
	 * gives "2" and 1.5 gives "1.5". Values outside int range are clamped by the cast, fail the
	 * equality test, and so take the double form.
	 */
	protected String getQty(double qty){
		int q = (int)qty;
		if(qty == q){
			return ""+q;
		}else{
			return ""+qty;
		}
	}
	/**
	 * Void ticket in the non-EPSON layout. It has the same content as the EPSON version, with tab
	 * and table at size 4 and no printer reset at the start.
	 */
	public void printVoidsNonEPSON(Order order, List<OrderVoidLog> voids, String printerID){
		List<byte[]> c = new ArrayList<byte[]>();
		try {
			c.add(ESCUtil.boldOn());
			c.add(ESCUtil.alignCenter());
			c.add("".getBytes());
			c.add("".getBytes());
			c.add("".getBytes());
			c.add(ESCUtil.alignCenter());
			c.add("\n\n\n\n\n".getBytes());
			c.add("".getBytes());
			c.add("***VOID TICKET***\n\n".getBytes());
			if(order.tabName!=null && order.tabName.length() >0){
				c.add(ESCUtil.fontSizeSetBig(4));
				c.add(("Tab: "+order.tabName+"\n").getBytes());
				c.add(ESCUtil.fontSizeSetBig(1));
			}
			if(order.tableName!=null && order.tableName.length() >0){
				c.add(ESCUtil.fontSizeSetBig(4));
				c.add(("Table: "+order.tableName+"\n").getBytes());
				c.add(ESCUtil.fontSizeSetBig(1));
			}
			c.add(("".getBytes()));
			c.add((DFW.format(new Date())+"\n").getBytes());
			c.add(("Guests: "+order.guests+"\n").getBytes());
			c.add(("Server:"+ePOSApplication.employee.FirstName+" "+(ePOSApplication.employee.LastName!=null?ePOSApplication.employee.LastName:"")+"\n").getBytes());
			c.add(ESCUtil.alignLeft());
			c.add(ESCUtil.underlineWithTwoDotWidthOn());
			c.add(ESCUtil.underlineOff());
			c.add(ESCUtil.boldOn());
			c.add(ESCUtil.fontSizeSetBig(3));
			c.add(StringUtil.leftAdjust("-", 21, "-").getBytes());
			c.add(ESCUtil.nextLine(1));
			c.add(("").getBytes());
			for(int i=0;i<voids.size();i++){
				OrderVoidLog oi = voids.get(i);
				PLU plu = DataSource.getItem(oi.itemID);
				c.add(ESCUtil.alignCenter());
				c.add((oi.voidReason+"\n").getBytes());
				c.add(ESCUtil.alignLeft());
				if (oi.modifierLevel==0){
					c.add((""+(int)oi.qty).getBytes()); 
				}
				c.add(BytesUtil.setCusorPosition(56));
				c.add((oi.name+"\n").getBytes(encoding));
			}
			c.add(ESCUtil.fontSizeSetBig(3));
			c.add(StringUtil.centerAdjust("-", 21, "-").getBytes());
			c.add(ESCUtil.boldOn());
			c.add(ESCUtil.nextLine(1));

		}catch(Exception exxx){

		}

		try {
			HardwareManager.getHM(ePOSApplication.context).writeSlowly(c,printerID);
		} catch (Exception e) {

		}
	}
	public String getEmptyLine(){
		return "";
	}
	/**
	 * HTML horizontal rule used as the separator line in getHtmlPrint.
	 */
	public String getLine(){
		return "<hr style='border: 1px solid black;line-height:50%;'/>";
	}
	
	/**
	 * Hook called before each receipt is built. It does nothing here and, being protected, a
	 * subclass can override it.
	 */
	protected void setPrintStatus(Order order){
		
	}
}
