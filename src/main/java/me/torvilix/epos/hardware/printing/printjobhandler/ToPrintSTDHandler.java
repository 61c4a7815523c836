/*
 * Turns one ToPrint job into printer output: customer receipts in a standard and a narrow layout,
 * an HTML receipt rendered to a bitmap, gift receipts, call-number tickets, and kitchen work
 * orders and void tickets sent to several printers. handle loads settings into static and instance
 * fields, then branches on the job's PrintMode and hardware flags. Each print method appends
 * command bytes and encoded text to one List<byte[]> and passes the finished list to
 * HardwareManager.writeSlowly with a queue name. Fields such as combined, PRICE_POSITION,
 * logobyte, qrcode3 and needKickDrawer are set by one method and read by later ones, so call order
 * inside a job matters.
 */
package me.torvilix.epos.hardware.printing.printjobhandler;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import java.util.Iterator;
import java.util.List;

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
import me.torvilix.epos.data.Tax;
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
 * Most configuration lives in static fields, so values loaded by one instance are seen by every
 * other instance and survive between jobs.
 */
public class ToPrintSTDHandler extends AbstractPrintHandler {
	/**
	 * Cached raster bytes of the receipt logo. An empty array means the logo has not been loaded
	 * yet, and the receipt methods load it then. printFiskalTrust reuses this field for its own
	 * images and sets it back to empty, so the next receipt reads the logo file again.
	 */
	public static byte[] logobyte = new byte[0];
	public static byte[] bottombyte = new byte[0];
	/**
	 * Date pattern for receipt and void timestamps. loadSetting may replace it with a month-first
	 * pattern depending on the currency code.
	 */
	public static DateFormat DF = new SimpleDateFormat("dd/MM/yyyy HH:mm");
	public static DateFormat DFW = new SimpleDateFormat("");
	/**
	 * Both void flags feed the VOIDS section of printOrderB: entries with voidType 0 are shown
	 * only when PRINT_QUICK_VOID is set, other entries when either check passes.
	 */
	public static boolean PRINT_QUICK_VOID = false;
	public static boolean PRINT_VOID = false;
	/**
	 * Base number added to a printer key in isPrinterEnabled when an area restricts printers; with
	 * the default 48, key "3" is looked up as printer_id "51".
	 */
	public static int FIRST_AREA_PRINTER_ID = 48;
	/**
	 * 1 is forced when USB hardware is present and is then kept because the field is static; 2
	 * makes loadSetting switch encoding to utf8. printOrder58 also branches on it.
	 */
	public static int PRINTER_TYPE = 0;
	public static DecimalFormat EF = new DecimalFormat("");
	public static boolean ORDER_BY_COURSE = false;
	public static boolean SKIP_ZERO_ITEM = false;
	public static boolean PRINT_GRATUITY = false;
	public static boolean SKIP_ZERO_INVOICE = true;
	public static boolean PRINT_SPLIT_BOTTOM = false;
	public static boolean SPLIT_MULTIPLE_CHECK = true;
	/**
	 * Field width used with StringUtil.rightAdjust for every amount column in the standard layout.
	 */
	private final int PRICE_DIGIT = 11;
	public DateFormat FDF = new SimpleDateFormat("");
	public boolean KVS = false;
	/**
	 * Set by printTender when a tender's Media asks for the drawer, reset by handle before a
	 * receipt, and read at the end of printOrderB to decide whether to kick the drawer.
	 */
	public boolean needKickDrawer = false;
	/**
	 * Maps itemID to the summed quantity of all combinable rows of that item. combineItem fills
	 * it; the item loops print the sum at the first matching row and then store -1.0 so later rows
	 * of the same item are skipped.
	 */
	protected HashMap<Long, Double> combined = new HashMap<Long, Double>() ;
	String TAG = "";
	boolean PICTURE_MODE = false;
	SystemPrinter sysPrinter = null; 
	/**
	 * Charset name passed to getBytes for most receipt text; loadSetting picks it from platform,
	 * currency and PRINTER_TYPE. Lines built with getBytes() without an argument use the platform
	 * default charset instead.
	 */
	private String encoding = "SHIFT_JIS";
	/**
	 * Horizontal cursor position of the price column. Layout methods overwrite it (360 standard,
	 * 300 narrow) and totals use it minus an offset, so its value depends on which method ran
	 * last.
	 */
	private int PRICE_POSITION =400;
	/**
	 * Course comparator, created on first use in printWO.
	 */
	private Comparator<Orderitem> cbycourse = null;
	/**
	 * When true, the per-guest split at the bottom of a receipt divides the open balance; when
	 * false it divides the full order total.
	 */
	public boolean RECALC_SPLIT = true;
	/**
	 * qrcode is the content of the bottom QR code and qrcode2 an optional caption under it, both
	 * from settings; qrcode3 holds the response of a CRYPTO tender and is cleared at the start of
	 * every job.
	 */
	private String qrcode = "";
	private String qrcode2 = "";
	private String qrcode3= "";
	/**
	 * When set, isCombinable refuses every row, so neither receipts nor work orders merge rows of
	 * the same item.
	 */
	private boolean NO_CONSOLIDATION = false;
	public ToPrintSTDHandler(){
	}
	
	/**
	 * Reads printer record 1 and all print-related settings into fields. It returns at once when
	 * sysPrinter is already set, so the settings are read again only while no printer record is
	 * held.
	 */
	private void loadSetting(){
		if(sysPrinter!=null)
			return ;
		try {
			// Printer record 1 supplies the nine top and nine bottom message lines printed on
			// receipts. A failed query is only logged and leaves sysPrinter null, which makes the
			// next job retry.
			sysPrinter = (SystemPrinter) DAO.getInstance().getDao(SystemPrinter.class)
					.queryForId(1);
		} catch (Exception e) {
			LogUtils.e(TAG, e.getMessage());
			;
		}
		
		// Chooses the charset by platform first and then by currency code; the PRINTER_TYPE checks
		// below can still override the result.
		if(ePOSApplication.is3288())
			encoding = "";
		else {
			if(ePOSApplication.currency.getCode().equalsIgnoreCase(""))
				encoding = "SHIFT_JIS";
			else if (ePOSApplication.isHK()||ePOSApplication.currency.getCode().equalsIgnoreCase("")||ePOSApplication.currency.getCode().equalsIgnoreCase(""))
				encoding = "";
			else 
				if(ePOSApplication.currency.getCode().equalsIgnoreCase(""))
					encoding = "";
				else if(ePOSApplication.currency.getCode().equalsIgnoreCase(""))
					encoding = "";
				else 
					encoding = "";
		}
		
		// USB hardware turns PRINTER_TYPE into 1 permanently, because the static field then stays
		// 1 and this branch keeps matching on later loads.
		if(PRINTER_TYPE==1 || HardwareManager.USB) {
			PRINTER_TYPE = 1;
			encoding = "";
		}
		// Checked after the USB branch, so type 2 always ends with utf8.
		if(PRINTER_TYPE==2){
			encoding = "utf8";
		}
		
		
		// Reset on every load, so the bitmap receipt path in handle runs only if PICTURE_MODE is
		// set again afterwards.
		PICTURE_MODE = false;
		ORDER_BY_COURSE = SettingsUtils.getValue("WOORDERBYCOURSE", false);
		SKIP_ZERO_ITEM = SettingsUtils.getValue("SKIPZEROITEM", true);
		PRINT_SPLIT_BOTTOM = SettingsUtils.getValue("PRINTSPLIT", false);
		SKIP_ZERO_INVOICE = SettingsUtils.getValue("SKIPZEROINVOICE", true);
		PRINT_GRATUITY = SettingsUtils.getValue("PRINTGRATUITY", false);
		SPLIT_MULTIPLE_CHECK = SettingsUtils.getValue("LPMULTICHECK", true);
		RECALC_SPLIT = SettingsUtils.getValue("LPRECALCSPLIT", true);
		
		try{
			// A non-numeric setting falls into the catch; the char literal '0' widens to the int
			// 48, the same value as the default.
			FIRST_AREA_PRINTER_ID = Integer.parseInt(SettingsUtils.getString("PRINTERIDAREASTART", "48"));
		}catch (Exception e) {
			FIRST_AREA_PRINTER_ID= '0';
		}
		
		qrcode = SettingsUtils.getString("PRINTQR", "");
		qrcode2  = SettingsUtils.getString("PRINTQRSHOW", "");
		
		if(ePOSApplication.currency.getCode().equalsIgnoreCase("")){
			DF = new SimpleDateFormat("MM/dd/yyyy HH:mm");
			DFW = new SimpleDateFormat("");
		}
		
		PRINT_QUICK_VOID = SettingsUtils.getValue("PRINTQVOID", false);
		PRINT_VOID = SettingsUtils.getValue("PRINTVOID", true);
		NO_CONSOLIDATION = SettingsUtils.getValue("NOCONSOLIDATE", true);
		
	}
	
	/**
	 * Finds the receipt printer queue: checks printer ids 1 to 8 in order, and for each enabled
	 * one reads its record and returns the id as text when the upper-cased Name contains
	 * "RECEIPT". Returns the empty string when no printer matches. sysPrinter keeps the last
	 * record read here, and since loadSetting does not reload while it is non-null, later receipts
	 * take their messages from that record.
	 */
	private String getLPQ(){
		for (int i = 1 ;i<9;i++){
			if(isPrinterEnabled(""+i))
				try {
					sysPrinter = (SystemPrinter) DAO.getInstance().getDao(SystemPrinter.class)
					.queryForId(i);
					if (sysPrinter != null && sysPrinter.Name.toUpperCase().contains("RECEIPT"))
						return ""+i;
				} catch (Exception e) {
					e.printStackTrace();
				}
		}
		
		return "";
	}
	
	/**
	 * HTML line with three spans; the t1 and t2 classes defined in getHtmlPrint place the second
	 * and third span at 50px and 400px from the left.
	 */
	public  String	getLine(String text1,String text2, String text3){
		return "<p><span class='f1 right'>"+text1+"</span><span class='f1 t1'>"+text2+"</span><span class='f1 t2 right'>"+text3+"</span></p>";

	}
	
	@Override
	public void handle(Object toPrint) {
		try{
			loadSetting();
		}
		catch (Exception e){
			Log.e(TAG, "load settinng error "+e.getMessage());
		}
		ToPrint print = (ToPrint) toPrint;
		Order order = print.order;
		Log.e(TAG,"toprintstdhandler got  " + print.mode);
		// Cleared per job so a QR code from an earlier CRYPTO tender is not printed on this job's
		// receipt.
		qrcode3 = "";
		
		if (print.mode == PrintMode.PRINT_BOTH
				|| print.mode == PrintMode.PRINT_INVOICE) {
			Log.e(TAG,"is clover"+CloverUtils.isCLOVERPrinter());
			// HTML printing branch: the order is rendered to HTML and sent through the card
			// service, which is initialised first when the credit card manager has no current
			// service.
			if(CloverUtils.isCLOVERPrinter()){
				if(CreditcardManager.getCM().currentCS==null)
					CreditCardService4CloverNative.getInstance().init(null);
				String html = CloverPrint.getInstance().getHtmlPrint(order, ""
						+ order.id);
				Log.e(TAG,"html is " + html);
				CreditCardService4CloverNative.getInstance().printHtml(html);
			}
			else
				if(HardwareManager.BT){
					Log.e("","print58");
					printOrder58(order);
					if (ePOSApplication.EXTRA_COPY > 0) {
						for (int i = 0; i < ePOSApplication.EXTRA_COPY; i++)
							printOrder58(order);
					}
				}
				else{
					// Cleared before the receipt so that only tenders printed in this job can
					// request a drawer kick.
					needKickDrawer = false;
					if(PICTURE_MODE){
						printOrderP(order);
					}
					else if (print.isGiftMode){
						printGift(order);
					}
					else{
						printOrderB(order,false);
					}
					// Copies are printed with ex_copy true, which keeps printTender from setting
					// needKickDrawer and blocks the kick at the end of printOrderB, so the drawer
					// opens at most for the first print.
					if (ePOSApplication.EXTRA_COPY > 0) {
						needKickDrawer = false;
						for (int i = 0; i < ePOSApplication.EXTRA_COPY; i++)
							printOrderB(order,true);
					}
				}
		}

		// With PRINT_CALL_NO_TICKET a call-number ticket is printed; otherwise getCallNO only
		// assigns and stores the number on the order without printing.
		if (print.mode == PrintMode.PRINT_CALLNO) {
			if(ePOSApplication.PRINT_CALL_NO_TICKET)
				printCallNO(order);
			else 
				getCallNO(order);
		}

		if (print.mode == PrintMode.PRINT_BOTH
				|| print.mode == PrintMode.PRINT_WORK_ORDER) {
			// orderitems come from the job, not from the order, so only the rows the job lists are
			// routed to kitchen printers.
			printWO(order, print.orderitems);
			printVoids(order,print.orderVoids);
		}

	}
	/**
	 * Bitmap receipt: the HTML from getHtmlPrint is rendered to a Bitmap, reduced with compressPic
	 * and converted to raster bytes by draw2PxPoint before being written to the receipt queue. Any
	 * exception is swallowed, so a failed render prints nothing.
	 */
	private void printOrderP(Order order){
		try {
			List<byte[]> bs = new ArrayList<byte[]>();
			bs.add(ESCUtil.init_printer());
			bs.add(ESCUtil.boldOn());
			
			bs.add(ESCUtil.nextLine(5));
			bs.add(ESCUtil.alignCenter());
			Bitmap b = getBitmap(getHtmlPrint(order));
			bs.add(draw2PxPoint( compressPic(b)));
			HardwareManager.getHM(
					ePOSApplication.context).writeSlowly(bs,getLPQ());
		} catch (Exception e) {
		}
	}
	
	public String centerString(String text){
		return centerString("",text);
	}
	/**
	 * style is used as the element name, so centerString("h1", "Hi") produces <h1
	 * class='center'>Hi</h1>.
	 */
	public String centerString(String style,String text){
		return "<"+style+" class='center'>"+text+"</"+style+">";
	}
	public String normalString(String text){
		return normalString("",text);
	}
	public String normalString(String style,String text){
		return "<"+style+" class='left'>"+text+"</"+style+">";
	}
	/**
	 * Two-column HTML line: label on the left and amount in the t2 column at 400px.
	 */
	public String getLine(String text,String amount){
		return "<p><span class='f1'>"+text+"</span><span class='f1 t2 right'>"+amount+"</span></p>";
	}
	/**
	 * Builds the HTML receipt used by the bitmap path. combineItem must run first because the item
	 * loop reads the combined map. Lines are collected in a list and joined at the end; if
	 * building throws, the lines collected so far are still joined and returned, possibly without
	 * the closing tags.
	 */
	public String getHtmlPrint(Order order){
		combineItem(order);
		String style = "h1 {color:black;}" +
				"h2 {color:black;line-height:60%;}" +
				"p {color:black;line-height:60%;font-size:26px}" +
				".f1 {font-size:26px}" +
				".t1 {position:absolute;left:50px;}"+
				".t2 {position:absolute;left:400px;}" +
				".center {text-align:center;}" +
				".right {text-align:right;}";
		String html = "";
		List<String> texts = new ArrayList<String>();
		try{
			texts.add("<html><head><style>"+style+"</style><body>");
			if(order.is_refund){
				texts.add(getEmptyLine());
				texts.add(getEmptyLine());
				texts.add(centerString("REFUND"));
				
			}
			texts.add(getEmptyLine());
			// Each of the nine top messages is added only when sysPrinter is set and the message
			// is non-empty, so blank messages leave no empty line.
			if(sysPrinter!=null&&sysPrinter.topMess1Text!=null&&sysPrinter.topMess1Text.length()>0)
				texts.add(centerString(sysPrinter.topMess1Text));
			
			if(sysPrinter!=null&&sysPrinter.topMess2Text!=null&&sysPrinter.topMess2Text.length()>0)
				texts.add(centerString(sysPrinter.topMess2Text));
			
			if(sysPrinter!=null&&sysPrinter.topMess3Text!=null&&sysPrinter.topMess3Text.length()>0)
				texts.add(centerString(sysPrinter.topMess3Text));
			
			if(sysPrinter!=null&&sysPrinter.topMess4Text!=null&&sysPrinter.topMess4Text.length()>0)
				texts.add(centerString(sysPrinter.topMess4Text));
			
			if(sysPrinter!=null&&sysPrinter.topMess5Text!=null&&sysPrinter.topMess5Text.length()>0)
				texts.add(centerString(sysPrinter.topMess5Text));
			
			if(sysPrinter!=null&&sysPrinter.topMess6Text!=null&&sysPrinter.topMess6Text.length()>0)
				texts.add(centerString(sysPrinter.topMess6Text));
			
			if(sysPrinter!=null&&sysPrinter.topMess7Text!=null&&sysPrinter.topMess7Text.length()>0)
				texts.add(centerString(sysPrinter.topMess7Text));
			
			if(sysPrinter!=null&&sysPrinter.topMess8Text!=null&&sysPrinter.topMess8Text.length()>0)
				texts.add(centerString(sysPrinter.topMess8Text));
			
			if(sysPrinter!=null&&sysPrinter.topMess9Text!=null&&sysPrinter.topMess9Text.length()>0)
				texts.add(centerString(sysPrinter.topMess9Text));
			
			if(order.tabName!=null &&order.tabName.length()>0 )
				texts.add(normalString("Tab: "+order.tabName));
			if(order.tableName!=null &&order.tableName.length()>0 )
				texts.add(normalString("Table: "+order.tableName));

			texts.add(normalString("Store:"+ePOSApplication.WBO_SITE_NAME+" "+ePOSApplication.WBO_STORE_NUMBER+" Station:"+ePOSApplication.termID));
			
			if(order.closeTime!=null)
				texts.add(normalString(" Date:"+DF.format(order.closeTime)));
			else
				texts.add(normalString(" Date:"+DF.format(new Date())));
			
			// Guests are shown whenever either field is non-null, even when it is empty.
			if(order.tableName!=null ||order.tabName!=null )
				texts.add(normalString(" Guests: "+order.guests));
			
			texts.add(normalString(" Check:"+order.id ));
			texts.add(normalString(" Server:"+ePOSApplication.employee.FirstName+" "+(ePOSApplication.employee.LastName==null?"":ePOSApplication.employee.LastName)));
			texts.add(getLine());
			texts.add(getEmptyLine());
			List<Orderitem> orderitems = order.orderitems;
			
			// A bar tab whose items have all been removed still prints a receipt, with this notice
			// instead of item lines.
			if(order.orderType==Order.BAR_TAB_TYPE&& orderitems.size()==0){
				texts.add(normalString("Item(s) Voided!"));
			}
			
			for (int i = 0; i < orderitems.size(); i++) {
				Orderitem orderitem = orderitems.get(i);
				double qty = orderitem.qty;
				
				// For merged items the first row prints the summed quantity and stores -1.0, so
				// later rows of the same item fail the val > 0 test and are skipped. Example: rows
				// of one item with qty 1 and 2 print one line with 3.
				if (isCombinable(orderitem)) {
					Double val = combined.get(orderitem.itemID);
					if(val>0)
						qty = val;
					else
						continue;
					combined.put(orderitem.itemID, -1.0);
				}

				PLU item = DataSource.getItem(orderitem.itemID);
				
				// A non-zero order language with a known PLU prints the PLU's barCode field in
				// place of the row name.
				String itemText = order.language == 0 || item == null ? orderitem.name:item.barCode;
				
				texts.add(getLine( StringUtil.rightAdjust(getQty(qty),3)+" ",itemText,ePOSApplication.currency.getDF().format(qty*orderitem.price)));
				
				// Under the item, BarcodeMap.pluMap takes precedence; otherwise the part of
				// barCode before the first colon is shown, e.g. "123:XY" prints "123".
				if (item != null && item.barCode != null ) {
					if (!ePOSApplication.currency.getCode().equalsIgnoreCase("")) {
						try {
							if (BarcodeMap.pluMap
									.containsKey(item.id))
								texts.add(normalString("  "+BarcodeMap.pluMap
										.get(item.id)));
							else
								texts.add(normalString("  "+item.barCode.split(":")[0]));
						} catch (Exception e) {
							texts.add(normalString("  "+BarcodeMap.pluMap
									.get(item.id)));
						}
					}
				}
				// The empty string added first has no markup, so the discount line follows it
				// directly.
				if (orderitem.discAmount != 0) {
					texts.add("");
					texts.add(getLine((orderitem.discName), ePOSApplication.currency.getDF().format(orderitem.discAmount)));
				}
				
				
				
			}

			texts.add(getLine());
			texts.add(getLine("Sub Total: ",ePOSApplication.currency.getDF().format(order.calcSubTotal())));
			List<OrderFinancial> orderFinancials = order.orderFinancials;
			for (int j = 0; j < orderFinancials.size(); j++) {
				OrderFinancial orderFinancial = orderFinancials.get(j);
				texts.add(getLine(orderFinancial.name,ePOSApplication.currency.getDF().format(orderFinancial.calcTotal(order))));
			}
			// The Total line appears only when financial lines exist; otherwise Sub Total is the
			// last amount.
			if (order.orderFinancials.size() != 0) {
				texts.add(getLine("Total: ",ePOSApplication.currency.getDF().format(order.calcTotal())));
				texts.add(getEmptyLine());
			}

			List<OrderTender> orderTenders = order.orderTenders;
			for (int k = 0; k < orderTenders.size(); k++) {
				OrderTender tender = orderTenders.get(k);

				if (tender.total != 0) {
					byte[] byotes = tender.name.getBytes(encoding);
					byte b = byotes.length > 0 ? byotes[0] : 0;

					texts.add(getLine(tender.name,ePOSApplication.currency.getDF().format(tender.total)));
					// Tender serial text is split on commas and each part is added as raw text
					// without an enclosing element.
					if (tender.sn != null && tender.sn.length() > 0) {
						String[] ls = tender.sn.split(",");
						for (int m = 0; m < ls.length; m++) {
							texts.add(ls[m]);
						}

					}
				}
			}

			texts.add(getEmptyLine());
				// VAT summary from the order's vatable, net and VAT totals, right-adjusted to 7
				// characters with EF.
				if (ePOSApplication.PRINT_VAT_ON_BILL) {
					if(ePOSApplication.currency.getCode().equalsIgnoreCase("")){
						texts.add(normalString("Total   :"+StringUtil.rightAdjust(EF.format(order.getVatable()),7)) );
					}
					else{
						texts.add(normalString("Vatable Amt :"+StringUtil.rightAdjust(EF.format(order.getVatable()),7)) );
					}
					texts.add( normalString("Net Total   :"+StringUtil.rightAdjust(EF.format(order.getNetTotal()),7)) );
					texts.add( normalString(""+StringUtil.rightAdjust(EF.format(order.getVATTotal()),7)) );
					texts.add(getEmptyLine());
				}
			
			texts.add(getEmptyLine());
			texts.add(getEmptyLine());
			texts.add(getEmptyLine());
			
			if(sysPrinter!=null&&sysPrinter.botMess1Text!=null&&sysPrinter.botMess1Text.length()>0)
				texts.add(centerString(sysPrinter.botMess1Text));
			
			if(sysPrinter!=null&&sysPrinter.botMess2Text!=null&&sysPrinter.botMess2Text.length()>0)
				texts.add(centerString(sysPrinter.botMess2Text));
			
			if(sysPrinter!=null&&sysPrinter.botMess3Text!=null&&sysPrinter.botMess3Text.length()>0)
				texts.add(centerString(sysPrinter.botMess3Text));
			
			if(sysPrinter!=null&&sysPrinter.botMess4Text!=null&&sysPrinter.botMess4Text.length()>0)
				texts.add(centerString(sysPrinter.botMess4Text));
			
			if(sysPrinter!=null&&sysPrinter.botMess5Text!=null&&sysPrinter.botMess5Text.length()>0)
				texts.add(centerString(sysPrinter.botMess5Text));
			
			if(sysPrinter!=null&&sysPrinter.botMess6Text!=null&&sysPrinter.botMess6Text.length()>0)
				texts.add(centerString(sysPrinter.botMess6Text));
			
			if(sysPrinter!=null&&sysPrinter.botMess7Text!=null&&sysPrinter.botMess7Text.length()>0)
				texts.add(centerString(sysPrinter.botMess7Text));
			
			if(sysPrinter!=null&&sysPrinter.botMess8Text!=null&&sysPrinter.botMess8Text.length()>0)
				texts.add(centerString(sysPrinter.botMess8Text));
			
			if(sysPrinter!=null&&sysPrinter.botMess9Text!=null&&sysPrinter.botMess9Text.length()>0)
				texts.add(centerString(sysPrinter.botMess9Text));
			texts.add("</body></html>");

		}catch (Exception e){
		}
		
		// String concatenation in a loop; the result is the whole document for Html2Bitmap.
		for (int i=0;i<texts.size();i++){
			html+=texts.get(i);
		}
		return html;
	}
	public Bitmap getBitmap( String html){

		// Html2Bitmap renders the HTML in a WebView with the application context and returns the
		// bitmap.
		return new Html2Bitmap.Builder().setContext(ePOSApplication.context).setContent(WebViewContent.html(html)).build().getBitmap();
	}
	
	/**
	 * Prepares the combined map for one pass over order.orderitems: it is cleared, then every
	 * combinable row adds its qty under its itemID. Example: rows of item 5 with qty 2, 1 and 3
	 * leave 6.0 under 5. Every item loop that reads combined relies on this having just run for
	 * the same order.
	 */
	protected void combineItem(Order order){
		combined.clear();
		List<Orderitem> orderitems = order.orderitems;
		for (int i = 0; i < orderitems.size(); i++) {
			Orderitem orderitem = orderitems.get(i);

			if(isCombinable(orderitem)) {
				Double val = combined.get(orderitem.itemID);
				if(val==null){
					combined.put(orderitem.itemID, orderitem.qty);
				}
				else{
					combined.put(orderitem.itemID, orderitem.qty+val);
				}
			}
			
		}
	}
	
	/**
	 * A row may be merged with others of the same item only when it is a plain sale: not in kiosk
	 * mode or with consolidation disabled, not an open-price PLU, not a modifier, no discount,
	 * positive qty, non-negative line total, no weight, not a promotion main or set row, and
	 * without sub-items.
	 */
	protected boolean isCombinable(Orderitem orderitem){
		if(ePOSApplication.KIOSK_MODE)
			return false;
		if(NO_CONSOLIDATION)
			return false;

		PLU item = DataSource.getItem(orderitem.itemID);
		if(item!=null&&item.openPrice!=null&&item.openPrice)
			return false;
		if(orderitem.modifierLevel!=0)
			return false;
		
		return  		orderitem.discAmount==0 &&
				orderitem.qty>0 && 
				orderitem.linetotal>=0 && 
				orderitem.weight == 0 && 
				orderitem.modifierLevel == 0 && 
				(!orderitem.checkStatus(Orderitem.PROMOTION_MAIN))&&
				(!orderitem.checkStatus(Orderitem.PROMOTION_SET))&&
				orderitem.getSubitem().size()==0; 
	}	
	/**
	 * Chooses how many standard receipts to print. For a split-paid order with
	 * SPLIT_MULTIPLE_CHECK and several tenders, each tender with total >= 0 gets its own receipt
	 * by index; negative tenders get none of their own and are printed with the tender before
	 * them. Example: tenders 30, -5, 20 give receipt 0 with 30 and -5, and receipt 2 with 20.
	 */
	protected void printOrderB(Order order,boolean ex_copy)  {
		if(order.getStatusBit(Order.STATUS_SPLIT_PAY) && SPLIT_MULTIPLE_CHECK){
			int s = order.orderTenders.size();
			if(s<=1)
				printOrderB(order,ex_copy,null,-1);
			else
				for(int i =0 ;i<s;i++){
					if(order.orderTenders.get(i).total>=0)
						printOrderB(order,ex_copy,null,i);
				}
					
		}
		else
			printOrderB(order,ex_copy,null,-1);
		
	}
	
	/**
	 * Builds and sends one standard receipt. idx is -1 for all tenders or the tender index for one
	 * split receipt; special_text adds free lines before the footer. After the byte list is
	 * written, the drawer may be kicked.
	 */
	protected void printOrderB(Order order,boolean ex_copy,List<String> special_text,int idx)  {
		
		Log.e("FTTRUST","print order b");
		// With SKIP_ZERO_INVOICE an order whose subtotal is exactly 0 prints nothing, and
		// serviceRound is left unchanged.
		if(SKIP_ZERO_INVOICE&&order.calcSubTotal()==0)
			return;
		// Incremented for every receipt actually built, including copies and each split receipt.
		order.serviceRound++;
		List<byte[]> bs = new ArrayList<byte[]>();
		try {
			List<byte[]> texts = bs;

			// Hook for subclasses; empty in this class.
			setPrintStatus(order);
			
			// Must run before the item loop, which reads and consumes combined.
			combineItem(order);
			
			texts.add(ESCUtil.init_printer());

			// Selects a printer code page for the euro or pound sign depending on currency code.
			if(ePOSApplication.currency.getCode().equalsIgnoreCase(""))
				texts.add(ESCUtil.SELECT_EURO_CODE);
			else if(ePOSApplication.currency.getCode().equalsIgnoreCase(""))
				texts.add(ESCUtil.SELECT_POUND_CODE);
			
			texts.add(ESCUtil.boldOff());
			texts.add(ESCUtil.nextLine(5));
			texts.add("".getBytes());
			texts.add(ESCUtil.alignCenter());
			
			// Prints the call number near the top; getCallNO assigns one if the order has none
			// yet, so the number is fixed from the first print.
			if(ePOSApplication.PRINT_CALL_NO){
				try {
					texts.add("".getBytes());
					texts.add((getCallNO(order)+"\n").getBytes(encoding));
					texts.add("".getBytes());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			
			
			// The logo is loaded only while the cache is empty. The first existing candidate file
			// is decoded; widths over 500 pixels store the text "Logo Too BIG" instead, and either
			// result is cached for every later receipt.
			if(logobyte.length==0){
				File f = new File("/sdcard/wbo/out/receiptlogo.jpg");
				File f2 = new File("");
				f = f.exists()?f:(f2.exists()?f2:null);
				if(f!=null&&f.exists()){
					Bitmap bitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
					if(bitmap != null && bitmap.getWidth()>500)
						logobyte = "Logo Too BIG\n".getBytes();
					else if(bitmap != null){
						Bitmap logo = compressPic(bitmap);
						logobyte = draw2PxPoint(logo);
						logo.recycle();
					}
				}
			}
			texts.add(logobyte);
			
			// Refund orders get a banner before the header messages.
			if(order.is_refund)
				texts.add("\n\nREFUND\n".getBytes(encoding));
			
			texts.add(ESCUtil.fontSizeSetBig(1));
			texts.add("\n".getBytes(encoding));
			texts.add(ESCUtil.alignCenter());
			
			if(sysPrinter!=null&&sysPrinter.topMess1Text!=null&&sysPrinter.topMess1Text.length()>0)
				texts.add((sysPrinter.topMess1Text+"\n").getBytes(encoding));
			
			if(sysPrinter!=null&&sysPrinter.topMess2Text!=null&&sysPrinter.topMess2Text.length()>0)
				texts.add((sysPrinter.topMess2Text+"\n").getBytes(encoding));
			
			if(sysPrinter!=null&&sysPrinter.topMess3Text!=null&&sysPrinter.topMess3Text.length()>0)
				texts.add((sysPrinter.topMess3Text+"\n").getBytes(encoding));
			
			if(sysPrinter!=null&&sysPrinter.topMess4Text!=null&&sysPrinter.topMess4Text.length()>0)
				texts.add((sysPrinter.topMess4Text+"\n").getBytes(encoding));
			
			if(sysPrinter!=null&&sysPrinter.topMess5Text!=null&&sysPrinter.topMess5Text.length()>0)
				texts.add((sysPrinter.topMess5Text+"\n").getBytes(encoding));
			
			if(sysPrinter!=null&&sysPrinter.topMess6Text!=null&&sysPrinter.topMess6Text.length()>0)
				texts.add((sysPrinter.topMess6Text+"\n").getBytes(encoding));
			
			if(sysPrinter!=null&&sysPrinter.topMess7Text!=null&&sysPrinter.topMess7Text.length()>0)
				texts.add((sysPrinter.topMess7Text+"\n").getBytes(encoding));
			
			if(sysPrinter!=null&&sysPrinter.topMess8Text!=null&&sysPrinter.topMess8Text.length()>0)
				texts.add((sysPrinter.topMess8Text+"\n").getBytes(encoding));
			
			if(sysPrinter!=null&&sysPrinter.topMess9Text!=null&&sysPrinter.topMess9Text.length()>0)
				texts.add((sysPrinter.topMess9Text+"\n").getBytes(encoding));
			
			
			texts.add(ESCUtil.alignCenter());
			
			// Tab and table names are printed at fontSizeSetBig(4) and the size is reset to 1
			// afterwards; the table line also needs PrintConfig.PRINT_TABLE_NUMBER.
			if(order.tabName!=null &&order.tabName.length()>0 ){
				texts.add(ESCUtil.fontSizeSetBig(4));
				
				texts.add(("Tab: "+order.tabName+"\n").getBytes(encoding));
				texts.add(ESCUtil.fontSizeSetBig(1));
			}
			if(order.tableName!=null &&order.tableName.length()>0  &&PrintConfig.PRINT_TABLE_NUMBER){
				texts.add(ESCUtil.fontSizeSetBig(4));
				texts.add(("Table: "+order.tableName+"\n").getBytes(encoding));
				texts.add(ESCUtil.fontSizeSetBig(1));
			}
			// Encoded with the platform default charset, unlike the surrounding header lines.
			texts.add( ("Store:"+ePOSApplication.WBO_SITE_NAME+" "+ePOSApplication.WBO_STORE_NUMBER+" Station:"+ePOSApplication.termID+"\n").getBytes());
			if(order.closeTime!=null)
				texts.add((" Date:"+DF.format(order.closeTime)+"\n").getBytes(encoding));
			else
				texts.add((" Date:"+DF.format(new Date())+"\n").getBytes(encoding));
			
			if((order.tableName!=null ||order.tabName!=null )&& PrintConfig.PRINT_GUEST_NUMBER)
				texts.add((" Guests: "+order.guests+"\n").getBytes(encoding));
			
			// Written without a line feed, so the Server text, when enabled, continues on the same
			// printed line.
			if(PrintConfig.PRINT_CHECK_NUMBER)
				texts.add((" Check:"+order.getID() ).getBytes());
			if(PrintConfig.PRINT_USER_NAME)
				texts.add((" Server:"+ePOSApplication.employee.FirstName+" "+(ePOSApplication.employee.LastName==null?"":ePOSApplication.employee.LastName)+"\n").getBytes(encoding));
		
			texts.add(ESCUtil.alignLeft());
			texts.add(ESCUtil.underlineWithTwoDotWidthOn());
			texts.add(ESCUtil.underlineOff());
			texts.add(ESCUtil.boldOn());
			texts.add(ESCUtil.fontSizeSetBig(3));
			texts.add(ESCUtil.boldOff());
			// 21 dashes at fontSizeSetBig(3) form the separator above the items.
			texts.add(StringUtil.leftAdjust("-",21,"-").getBytes());
			texts.add(ESCUtil.nextLine(1));
			
			texts.add(ESCUtil.fontSizeSetBig(1));
			List<Orderitem> orderitems = order.orderitems;
			
			if(order.orderType==Order.BAR_TAB_TYPE&& orderitems.size()==0){
				texts.add(ESCUtil.fontSizeSetBig(1));
				texts.add(ESCUtil.alignCenter());
				texts.add( "Item(s) Voided!\n".getBytes(encoding));
				texts.add(ESCUtil.alignLeft());
			}
			
			for (int i = 0; i < orderitems.size(); i++) {
				Orderitem orderitem = orderitems.get(i);
				PLU item  = DataSource.getItem(orderitem.itemID);
				
				// With SKIP_ZERO_ITEM, rows of a known PLU with line total 0 and no sub-items are
				// left out.
				if (item!=null && orderitem.linetotal == 0
						&& SKIP_ZERO_ITEM&&orderitem.getSubitem().size()==0)
					continue;
				// Rows with modifierLevel > 0 never print as their own lines in this layout.
				if ( orderitem.modifierLevel > 0){

					continue;
				}
				
				// For one currency code, zero-price rows are left out regardless of
				// SKIP_ZERO_ITEM.
				if(ePOSApplication.currency.getCode().equalsIgnoreCase("")&&orderitem.price==0)
					continue;
				double qty = orderitem.qty;
				// Merged items print once with the summed quantity; see combineItem for how
				// combined is filled.
				if (isCombinable(orderitem)) {
					Double val = combined.get(orderitem.itemID);
					if(val>0)
						qty = val;
					else
						continue;
					combined.put(orderitem.itemID, -1.0);
				}
				
				texts.add(ESCUtil.fontSizeSetBig(1));
				texts.add(ESCUtil.alignLeft());
					if(orderitem.modifierLevel==0){
						texts.add((getQty(qty)).getBytes());
					}
				// Quantity at the left margin, then the name at cursor 56, padded to 28 characters
				// and encoded with Charset.forName(encoding).
				texts.add(BytesUtil.setCusorPosition(56));
				texts.add(StringUtil.leftAdjust(order.language == 0 || item==null? orderitem.name:item.barCode,28).getBytes(Charset.forName(encoding)));
				
				
				// Reset on every row because other layouts leave different values in the shared
				// field.
				PRICE_POSITION = 360;
				// When promotions are active and retail prices are not printed, a promotion main
				// row shows getItemTotal(); every other row shows price times the printed
				// quantity.
				if (!( PromotionManager.getInstance().HAVE_PROMOTION&&
						!PromotionManager.getInstance().PRINT_PROMOTION_RETAIL&&
						orderitem.checkStatus(Orderitem.PROMOTION_MAIN))){
					texts.add(BytesUtil.setCusorPosition(PRICE_POSITION));
					texts.add((StringUtil.rightAdjust(ePOSApplication.currency.getDF().format(orderitem.price*qty), PRICE_DIGIT)+"\n").getBytes(encoding));
				}
				else{
					texts.add(BytesUtil.setCusorPosition(PRICE_POSITION));
					texts.add((StringUtil.rightAdjust(ePOSApplication.currency.getDF().format(orderitem.getItemTotal()), PRICE_DIGIT)+"\n").getBytes(encoding) );
				}
				
				List<Orderitem> subitem = orderitem.getSubitem();
				for (int j = 0; j < subitem.size(); j++) {
					Orderitem suborderitem = subitem.get(j);
					item = DataSource.getItem(suborderitem.itemID);
					
					// A sub-item's amount is its qty times price; it is printed when non-zero, or
					// always when SKIP_ZERO_ITEM is off.
					double price = suborderitem.price;
					double total =  suborderitem.qty * price;
					if(total!=0||!SKIP_ZERO_ITEM){
						String itemText = StringUtil.leftAdjust(order.language == 0 || item==null? suborderitem.name:item.barCode,28);
						
						texts.add(("    "+StringUtil.rightAdjust(""+(int)suborderitem.qty,3)+" "+itemText).getBytes(Charset.forName(encoding)));
						
						// Promotion set components print without an amount under the same
						// promotion settings; total is forced to 0 so the line just ends.
						if (PromotionManager.getInstance().HAVE_PROMOTION&&
								!PromotionManager.getInstance().PRINT_PROMOTION_RETAIL&&
								suborderitem.checkStatus(Orderitem.PROMOTION_SET))
							total = 0;
						
						if(total==0)
							texts.add("\n".getBytes(encoding));
						else{
							PRICE_POSITION = 360;
							texts.add(BytesUtil.setCusorPosition(PRICE_POSITION));
							texts.add((StringUtil.rightAdjust(ePOSApplication.currency.getDF().format(total),PRICE_DIGIT)+"\n").getBytes(encoding));
						}
					}
					// Sub-item barcodes are indented further, at cursor 92, using the same
					// BarcodeMap-then-colon rule as the parent.
					if(item!=null && item.barCode !=null ){
						if (!ePOSApplication.currency.getCode().equalsIgnoreCase("")){
							texts.add(BytesUtil.setCusorPosition(92));
							try {
								if(BarcodeMap.pluMap.containsKey(item.id))
									texts.add((BarcodeMap.pluMap.get(item.id)+"\n").getBytes(encoding));
								else
									texts.add((item.barCode.split(":")[0]+"\n").getBytes(encoding));
							} catch (Exception e) {
								texts.add((item.barCode+"\n").getBytes(encoding));
							}
						}
					}
					Log.e("","discamt > "+orderitem.name+" "+orderitem.discAmount);
					if (suborderitem.discAmount != 0) {
						texts.add(BytesUtil.setCusorPosition(90));
						texts.add((suborderitem.discName).getBytes(encoding));
						texts.add(BytesUtil.setCusorPosition(PRICE_POSITION));
						texts.add((StringUtil.rightAdjust(""+ePOSApplication.currency.getDF().format(suborderitem.discAmount), PRICE_DIGIT)+"\n").getBytes(encoding));
					}
					// This check reads the parent row's remark, not the sub-item's.
					if (orderitem.remark != null&&orderitem.remark.length()>0 ) {
						texts.add(BytesUtil.setCusorPosition(92));
						texts.add((orderitem.remark+"\n").getBytes(encoding));
					}
				}
				// item was reassigned to sub-item PLUs inside the loop, so the parent's PLU is
				// looked up again before the weight and barcode lines.
				item = DataSource.getItem(orderitem.itemID);

				// Weighted rows get an extra line with the weight and the current price of the PLU
				// from PriceLevelManager.
				if ( 
					orderitem.weight>0) {
					texts.add(BytesUtil.setCusorPosition(56));
					String price = ePOSApplication.currency.getDF().format(
							PriceLevelManager.getInstance().getPrice(item));
					String itemText = "( "+ orderitem.weight +"" +price+")";
					texts.add((itemText+"\n").getBytes(encoding));
				}
				// Promotion main rows under active promotions get no barcode line.
				if(PromotionManager.getInstance().HAVE_PROMOTION&&orderitem.checkStatus(Orderitem.PROMOTION_MAIN)){
					System.out.println("skip bar code");
				}
				else if ( item != null && item.barCode !=null ) {
					if (!ePOSApplication.currency.getCode().equalsIgnoreCase("")) {
						texts.add(BytesUtil.setCusorPosition(56));
						try {
							if(BarcodeMap.pluMap.containsKey(item.id))
								texts.add((BarcodeMap.pluMap.get(item.id)+"\n").getBytes(encoding));
							else
								texts.add((item.barCode.split(":")[0]+"\n").getBytes(encoding));
						} catch (Exception e) {
							texts.add((item.barCode+"\n").getBytes(encoding));
						}
					}
				}

				if (orderitem.discAmount != 0) {
					texts.add(ESCUtil.fontSizeSetBig(1));
					texts.add(ESCUtil.alignLeft());
					texts.add(BytesUtil.setCusorPosition(56));
					texts.add((orderitem.discName).getBytes(encoding));
					texts.add(BytesUtil.setCusorPosition(PRICE_POSITION));
					texts.add((StringUtil.rightAdjust(ePOSApplication.currency.getDF().format(orderitem.discAmount), PRICE_DIGIT)+"\n").getBytes(encoding));
				}
				
				if (orderitem.remark != null&&orderitem.remark.length()>0 ) {
					texts.add(ESCUtil.fontSizeSetBig(1));
					texts.add(ESCUtil.alignLeft());
					texts.add(BytesUtil.setCusorPosition(56));
					texts.add((orderitem.remark+"\n").getBytes(encoding));
				}
				
				// Appends refund or exchange reason lines when the row's serviceRound falls in one
				// of the coded ranges.
				handleExchangeAndRefund(orderitem,texts,false);
				
			}
			

			
			texts.add(ESCUtil.fontSizeSetBig(3));
			texts.add(StringUtil.centerAdjust("-",21,"-").getBytes());
			texts.add(ESCUtil.boldOn());
			texts.add(ESCUtil.nextLine(1));
			
			texts.add(ESCUtil.fontSizeSetBig(3));
			if(ePOSApplication.currency.getCode().equalsIgnoreCase(""))
				texts.add(StringUtil.leftAdjust("Total: ", 12).getBytes());
			else
				texts.add(StringUtil.leftAdjust("Sub Total: ", 12).getBytes());
			// The totals column starts at PRICE_POSITION - 140, i.e. 220 while PRICE_POSITION is
			// 360.
			texts.add(BytesUtil.setCusorPosition(PRICE_POSITION-140));
			texts.add((StringUtil.rightAdjust(""+ePOSApplication.currency.getDF().format(order.calcSubTotal()),PRICE_DIGIT)+"\n").getBytes());

			List<OrderFinancial> orderFinancials = order.orderFinancials;
			for (int j = 0; j < orderFinancials.size(); j++) {
				OrderFinancial orderFinancial = orderFinancials.get(j);
				texts.add("".getBytes());
				// Names up to 10 characters get "name: ", longer ones "name : ".
				if(orderFinancial.name.length()<=10){
					texts.add(ESCUtil.fontSizeSetBig(1));
					texts.add((orderFinancial.name+": ").getBytes(encoding));
				}
				else{
					texts.add(ESCUtil.fontSizeSetBig(1));
					texts.add((orderFinancial.name+" : ").getBytes(encoding));
				}
				texts.add(ESCUtil.fontSizeSetBig(3));
				texts.add(BytesUtil.setCusorPosition(PRICE_POSITION-140));
				texts.add((StringUtil.rightAdjust(""+ePOSApplication.currency.getDF().format(orderFinancial.calcTotal(order)),PRICE_DIGIT)+"\n").getBytes());
				if(orderFinancial.sn!=null&&orderFinancial.sn.length()>0){
					texts.add(ESCUtil.fontSizeSetBig(1));
					texts.add((orderFinancial.sn+"\n").getBytes());
				}
			}
			
			// The tax line is printed only when the sum of getCalcTotal() over all order taxes is
			// above 0, so refunds with negative tax show none.
			double totalTax = 0;
			List<OrderTax> taxs = order.ordertaxs;
			for (int i = 0; i < taxs.size(); i++) {
				OrderTax tax = taxs.get(i);
				totalTax += tax.getCalcTotal();
			}
			Log.e("USTAX", "totaltax "+totalTax);
			if (totalTax > 0) {
				texts.add(ESCUtil.fontSizeSetBig(2));
				texts.add("".getBytes());
				texts.add(StringUtil.leftAdjust("Total Tax: ", 30).getBytes(encoding));
				texts.add(ESCUtil.fontSizeSetBig(3));
				texts.add(BytesUtil.setCusorPosition(PRICE_POSITION-140));
				texts.add((StringUtil.rightAdjust(""+ePOSApplication.currency.getDF().format(totalTax),PRICE_DIGIT)+"\n").getBytes());
			}
			
			// As in the HTML receipt, Total appears only when financial lines exist.
			if (order.orderFinancials.size() != 0) {
				texts.add("".getBytes());
				texts.add(StringUtil.leftAdjust("Total: ", 12).getBytes(encoding));
				
				texts.add(BytesUtil.setCusorPosition(PRICE_POSITION-140));
				texts.add((StringUtil.rightAdjust(""+ePOSApplication.currency.getDF().format(order.calcTotal()),PRICE_DIGIT)+"\n").getBytes());
				texts.add("".getBytes(encoding));
				texts.add(("\n").getBytes());
				
			}
			// Sum of the tenders printed on a split receipt; it becomes the share used to scale
			// VAT further down.
			double itemTotal = 0;
			// A split receipt prints its own tender, plus the next tender when that one is zero or
			// negative, matching how printOrderB(order, ex_copy) skips negative tenders. Example:
			// tenders 30, -5 at idx 0 print both and itemTotal becomes 25.
			if(idx>=0){
				texts.add(ESCUtil.fontSizeSetBig(3));
				texts.add(ESCUtil.alignCenter());
				texts.add(("*** Split "+(idx+1)+" ***\n").getBytes());		
				texts.add(ESCUtil.alignLeft());
				OrderTender tender = ((OrderTender)order.orderTenders.get(idx));

				printTender(tender, texts,ex_copy);
				itemTotal += tender.total;
				// Skips the look-ahead when idx is the last tender.
				if(idx+1>order.orderTenders.size()-1)
					;
				else{
					OrderTender t2 = order.orderTenders.get(idx+1);
					if(t2.total<=0){
						printTender(t2, texts,ex_copy);
						itemTotal += t2.total;
					}
				}
			}
			else{
				List<OrderTender> orderTenders = order.orderTenders;
				for (int k = 0; k < orderTenders.size(); k++) {
					OrderTender tender = orderTenders.get(k);
					// A CRYPTO tender's response becomes the extra QR code printed by printSNQR at
					// the end. This happens only when all tenders are printed, not on single split
					// receipts.
					if(tender.vendor.equalsIgnoreCase("CRYPTO"))
						qrcode3 = tender.response;
					// Split-paid orders printed as one receipt label each tender with its number.
					if(order.getStatusBit(Order.STATUS_SPLIT_PAY)){
						texts.add(ESCUtil.alignCenter());
						texts.add("".getBytes());
						texts.add(("\n").getBytes());
						texts.add((("*** Split "+(k+1)+" ***\n").getBytes()));		
						texts.add(ESCUtil.alignLeft());
					}
					
					printTender(tender, texts,ex_copy);
				}
			}

			// The small threshold keeps floating-point remainders from printing a Balance line on
			// a settled order.
			if(order.calcBalance()>0.00001){
				texts.add(("\n").getBytes());
				texts.add("".getBytes());
				texts.add(StringUtil.leftAdjust("Balance: ", 12).getBytes(encoding));
				
				texts.add(BytesUtil.setCusorPosition(PRICE_POSITION-140));
				texts.add((StringUtil.rightAdjust(""+ePOSApplication.currency.getDF().format(order.calcBalance()),PRICE_DIGIT)+"\n").getBytes());
				texts.add("".getBytes(encoding));
				texts.add(("\n").getBytes());
				
			}
			
			texts.add(("\n").getBytes());

			// Tip suggestions appear only on orders still open, using the remaining balance.
			if (!order.isClosed && PRINT_GRATUITY) {
				printGratuity(texts, order.calcBalance());
			}

			// GST-included line: name and whole-number rate, with the amount text from
			// SGPUtils.getTaxString.
			if(ePOSApplication.currency.getCode().equalsIgnoreCase("")){

				Tax gst = DataSource.GST;
				if(gst!=null &&gst.Rate!=null&&gst.Rate.doubleValue()>0){
					texts.add("\n".getBytes());
					texts.add(ESCUtil.fontSizeSetBig(1));
					texts.add((gst.Name+"("+gst.Rate.intValue()+"%) Included").getBytes());
				
					texts.add(ESCUtil.fontSizeSetBig(3));
					texts.add(BytesUtil.setCusorPosition(PRICE_POSITION-140));
					texts.add((StringUtil.rightAdjust(""+SGPUtils.getTaxString(order,gst),11)+"\n").getBytes());
					texts.add("\n".getBytes());
				}

			}
			
			if (ePOSApplication.currency.getCode().equalsIgnoreCase("")) {
				texts.add("".getBytes());
				texts.add(ESCUtil.alignLeft());
				texts.add(ESCUtil.boldOn());

				// The order's VAT total is shared between GST and QST in proportion to their
				// rates. Example: VAT 15 with GST 5 and QST 10 gives 5 and 10.
				double tax1 = DataSource.GST!=null?BeeScale.getValue(order.getVATTotal() * DataSource.GST.Rate.doubleValue()/ ((DataSource.QST != null ? DataSource.QST.Rate.doubleValue() : 0)+DataSource.GST.Rate.doubleValue())):0;
				double tax2 = DataSource.QST!=null?BeeScale.getValue(order.getVATTotal() * DataSource.QST.Rate.doubleValue()/ (DataSource.QST.Rate.doubleValue()+(DataSource.GST != null ? DataSource.GST.Rate.doubleValue() : 0))):0;
				texts.add((""+StringUtil.rightAdjust(EF.format(tax1), 9)+"\n").getBytes());
				texts.add((""+StringUtil.rightAdjust(EF.format(tax2), 9)+"\n").getBytes());
				
				texts.add("\n".getBytes());
				texts.add(ESCUtil.boldOff());
			}
			
			try {
				// Split by the entered count: every guest but the last gets the amount divided by
				// n, rounded to 2 places, and the last gets what remains. Example: 100 over 3
				// gives 33.33, 33.33 and 33.34.
				if (!order.isClosed && (PRINT_SPLIT_BOTTOM && order.splitinput>0 )) {
					
					texts.add(("\n").getBytes());
					texts.add(("\n").getBytes());
					texts.add(ESCUtil.fontSizeSetBig(1));
					texts.add(ESCUtil.alignLeft());
					texts.add(("Split by : "+order.splitinput+" guest(s)\n").getBytes());
					texts.add(("\n").getBytes());

					int n = order.splitinput;
					double per = BeeScale.getValue(order.getSplitAmt() / order.splitinput,2);
					double total = 0;
					for (int i = 1; i <= n; i++){

						texts.add(ESCUtil.fontSizeSetBig(1));
						if(i!=n)
							total += per;
						else
							per = BeeScale.getValue(order.getSplitAmt()-total,2);
						texts.add(("Guest "+i+" : "+ StringUtil.rightAdjust(ePOSApplication.currency.getDF().format(per),9)+"\n").getBytes());
						
					}
					texts.add(("\n").getBytes());
				}
				
				// Split by guest count applies only to open orders with more than one guest, no
				// entered split count, and a receipt covering all tenders.
				if (!order.isClosed 
						&&(PRINT_SPLIT_BOTTOM  &&  order.guests >1&&idx<0&&order.splitinput==0)) {
					
					texts.add(("\n").getBytes());
					texts.add(("\n").getBytes());
					texts.add(ESCUtil.fontSizeSetBig(1));
					texts.add(ESCUtil.alignLeft());
					texts.add(("Split by : "+order.guests+" guest(s)\n").getBytes());
					texts.add(("\n").getBytes());

					int n = order.guests.intValue();
					// The base is the open balance or the full total depending on RECALC_SPLIT;
					// the same last-guest remainder rule is used.
					double balance = (RECALC_SPLIT?order.calcBalance():order.calcTotal());
					double per = BeeScale.getValue(balance / order.guests,2);
					double total = 0;
					
					for (int i = 1; i <= n; i++){

						texts.add(ESCUtil.fontSizeSetBig(1));
						if(i!=n)
							total += per;
						else
							per = BeeScale.getValue(balance-total,2);
						texts.add(("Guest "+i+" : "+ StringUtil.rightAdjust(ePOSApplication.currency.getDF().format(per),9)+"\n").getBytes());
						
					}
					
					texts.add(("\n").getBytes());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			if(ePOSApplication.PRINT_VAT_ON_BILL){
				
				if(ePOSApplication.currency.getCode().equalsIgnoreCase("")){
				
				// Inclusive VAT at ePOSApplication.vat percent: total * vat / (vat + 100).
				// Example: total 121 at 21 gives 21.
				double dtax1 = ePOSApplication.vat;
				texts.add("".getBytes());
				texts.add(ESCUtil.alignLeft());
				texts.add((""+(int)dtax1+"% :").getBytes());
				texts.add(BytesUtil.setCusorPosition(PRICE_POSITION-140));
				double total = order.calcTotal();
				double tax = ePOSApplication.vat;
				texts.add(("").getBytes());
				texts.add((StringUtil.rightAdjust(ePOSApplication.currency.getDF().format(BeeScale.getValue(total * tax/(tax+100))),11)+"\n").getBytes());
				}
				else
				{
					double vatable = order.getVatable();
					double nettotal = order.getNetTotal();
					double vattotal = order.getVATTotal();
					texts.add("".getBytes());
					texts.add(ESCUtil.alignLeft());
					texts.add(ESCUtil.boldOn());
					
					// On a split receipt the VAT figures are scaled by this receipt's tender
					// share. Example: 40 of a 100 total gives ratio 0.4, so VAT 20 prints as 8.
					if(idx>=0){
						texts.add(("*** VAT By Splits ***\n").getBytes());
						double ratio = itemTotal/order.getTotal(false);
						vatable = BeeScale.getValue(vatable * ratio);
						nettotal = BeeScale.getValue(nettotal * ratio);
						vattotal = BeeScale.getValue(vattotal * ratio);
					}
					if(ePOSApplication.currency.getCode().equalsIgnoreCase("")){
						texts.add(("Total       :"+StringUtil.rightAdjust(EF.format(vatable),7)+"\n").getBytes()) ;
					}
					else{
						texts.add(("Vatable Amt :"+StringUtil.rightAdjust(EF.format(vatable),7)+"\n").getBytes()) ;
					}
					
					texts.add(("Net Total   :"+StringUtil.rightAdjust(EF.format(nettotal),7)+"\n").getBytes());
					texts.add(("" + StringUtil.rightAdjust(EF.format(vattotal), 7) + "\n").getBytes());
	
					texts.add(("\n").getBytes());

					texts.add(ESCUtil.boldOff());
					
				}
			}
			Log.e("VOIDVOID",""+PRINT_QUICK_VOID + " "+order.voids.size());
			// The section appears when quick voids are enabled and exist, or normal voids are
			// enabled and exist.
			if( (PRINT_QUICK_VOID&&order.getVoidCount(true)>0) || (PRINT_VOID&&order.getVoidCount(false)>0) ){
				texts.add(ESCUtil.alignCenter());
				texts.add(("*** VOIDS ***\n").getBytes());
				texts.add(ESCUtil.fontSizeSetBig(1));
				List<OrderVoidLog> voids = order.voids;
				Log.e("VOIDVOID","total void "+order.voids.size());
				 
					texts.add(ESCUtil.alignLeft());
					 
					for (int i = 0 ;i<voids.size();i++){
						try{
						OrderVoidLog v = voids.get(i);
							Log.e("VOIDVOID",""+v.voidType +" "+v.name);
						 
						// Entries with voidType 0 are printed only when PRINT_QUICK_VOID is set;
						// each entry is wrapped in its own try, so one bad entry does not drop the
						// rest.
						if(v.voidType==0 && (!PRINT_QUICK_VOID)){
							continue;
						}
						texts.add((v.voidReason+"\n").getBytes());
						texts.add(("Void By:"+v.voidByName+" "+DF.format(v.voidTime)+"\n").getBytes());
						texts.add(( v.name+""+(int)v.qty+" "+ePOSApplication.currency.getDF().format(v.linetotal)+"\n").getBytes());
						 
						
						}
						catch (Exception e){
							e.printStackTrace();
						}
					}
			}
			texts.add(ESCUtil.fontSizeSetBig(1));
			texts.add("".getBytes());
			texts.add(ESCUtil.alignCenter());
			// Free text lines, one per list entry; the callers in printOrderB(order, ex_copy) pass
			// null, so this block runs only for other callers.
			if(special_text!=null&&special_text.size()>0){
				texts.add(ESCUtil.fontSizeSetBig(1));
				texts.add(ESCUtil.nextLine(1));
				texts.add(ESCUtil.alignLeft());
				for (int i= 0;i<special_text.size();i++)
					texts.add((special_text.get(i)+"\n").getBytes());
				texts.add(ESCUtil.nextLine(1));
			}
			
			texts.add(ESCUtil.fontSizeSetBig(1));
			texts.add(ESCUtil.nextLine(1));
			

			texts.add(ESCUtil.alignCenter());
			texts.add(ESCUtil.fontSizeSetBig(1));
			if(sysPrinter!=null&&sysPrinter.botMess1Text!=null&&sysPrinter.botMess1Text.length()>0)
				texts.add((sysPrinter.botMess1Text+"\n").getBytes(encoding));
			
			if(sysPrinter!=null&&sysPrinter.botMess2Text!=null&&sysPrinter.botMess2Text.length()>0)
				texts.add((sysPrinter.botMess2Text+"\n").getBytes(encoding));
			
			if(sysPrinter!=null&&sysPrinter.botMess3Text!=null&&sysPrinter.botMess3Text.length()>0)
				texts.add((sysPrinter.botMess3Text+"\n").getBytes(encoding));
			
			if(sysPrinter!=null&&sysPrinter.botMess4Text!=null&&sysPrinter.botMess4Text.length()>0)
				texts.add((sysPrinter.botMess4Text+"\n").getBytes(encoding));
			
			if(sysPrinter!=null&&sysPrinter.botMess5Text!=null&&sysPrinter.botMess5Text.length()>0)
				texts.add((sysPrinter.botMess5Text+"\n").getBytes(encoding));
			
			if(sysPrinter!=null&&sysPrinter.botMess6Text!=null&&sysPrinter.botMess6Text.length()>0)
				texts.add((sysPrinter.botMess6Text+"\n").getBytes(encoding));
			
			if(sysPrinter!=null&&sysPrinter.botMess7Text!=null&&sysPrinter.botMess7Text.length()>0)
				texts.add((sysPrinter.botMess7Text+"\n").getBytes(encoding));
			
			if(sysPrinter!=null&&sysPrinter.botMess8Text!=null&&sysPrinter.botMess8Text.length()>0)
				texts.add((sysPrinter.botMess8Text+"\n").getBytes(encoding));
			
			if(sysPrinter!=null&&sysPrinter.botMess9Text!=null&&sysPrinter.botMess9Text.length()>0)
				texts.add((sysPrinter.botMess9Text+"\n").getBytes(encoding));
			 
			// The fiscal blocks add output only when their application flags are set; the QR block
			// always runs and adds output only when it has content.
			printFiskaly(order, texts);
			Log.e("FTRUST","print fiskaltrust "+ePOSApplication.isFiskalTrust);
			printFiskalTrust(order, texts);
			printQRCode(qrcode, qrcode2, texts);

		} catch (Exception e) {
			Log.e("SPLIT","print order b error "+e.getMessage());
		}
		HardwareManager.getHM(
				ePOSApplication.context).writeSlowly(bs,getLPQ());

		// The drawer opens only on an original print (not reprint or copy), without a fiscal
		// device, when a printed tender requested it and the order total is non-zero.
		if (!order.isReprint && !ePOSApplication.hasFiscal && !ex_copy && needKickDrawer){
			if(order.orderTotal!=0)
				HardwareManager.getHM(ePOSApplication.context).kickDrawer();
		}

	}
	
	
	/**
	 * Encodes code as a LENGTH by LENGTH QR matrix with ZXing and paints each module black or
	 * white into an RGB_565 bitmap. Returns null when encoding fails.
	 */
	public Bitmap getQRCode(String code,int LENGTH){
		BitMatrix bitMatrix;
		try {
			bitMatrix = new QRCodeWriter().encode(
					code,
					BarcodeFormat.QR_CODE, 
					LENGTH, LENGTH);
			Bitmap bitmap = Bitmap.createBitmap(LENGTH, LENGTH, Bitmap.Config.RGB_565);
			for (int x = 0; x < LENGTH; x++) {
				for (int y = 0; y < LENGTH; y++) {
					bitmap.setPixel(x, y, bitMatrix.get(x, y) ? 0xff000000 : 0xffffffff);
				}
			}
			return bitmap;
		} catch (WriterException e) {
			return null;
		}
		
	
	
	}
	
	/**
	 * Prints a title, then the value in 28-character chunks, each on its own line at cursor
	 * PRICE_POSITION - 120 (240 while PRICE_POSITION is 360). Example: a 60-character value gives
	 * lines of 28, 28 and 4 characters.
	 */
	private void printLine(String title , String d,List<byte[]> texts){
		texts.add(title.getBytes());
		List<String>ds = 	splitEqually(d, 28);
		for(int i = 0 ;i<ds.size();i++){
			d = ds.get(i);
			texts.add(BytesUtil.setCusorPosition(PRICE_POSITION-120));
			texts.add((d+"\n").getBytes());
		}		
	}
	public List<String> splitEqually(String text, int size) {
	    // Give the list the right capacity to start with. You could use an array
	    // instead if you wanted.
	    List<String> pieces = new ArrayList<String>((text.length() + size - 1) / size);

	   // The last piece is cut at the string end, so the final chunk may be shorter; an empty text
	   // gives an empty list and only the title is written.
	   for (int start = 0; start < text.length(); start += size) {
	        pieces.add(text.substring(start, Math.min(text.length(), start + size)));
	    }
	    return pieces;
	}
	
	/**
	 * Parses order.response as TxResponse and prints its signature, transaction number, start and
	 * end time, serial number, algorithm, public key and client id with printLine. A null parse
	 * result, or any exception while printing, adds a failure notice with the raw response
	 * instead.
	 */
	private void printFiskaly(Order order,List<byte[]> texts){
		if(ePOSApplication.isFiskaly){
			try{
				TxResponse response = JSON.parseObject(order.response, TxResponse.class);
				if(response!=null){
					texts.add(ESCUtil.alignLeft());
					texts.add(("\n\n").getBytes());
					printLine("TSE-Signatur", ""+response.getSignature().getValue(), texts);
					printLine("TSE-Transaktion", ""+response.getNumber(), texts);
					// The response times are in seconds and are multiplied by 1000L for
					// java.util.Date, which takes milliseconds.
					printLine("TSE-Start", FDF.format(new Date(response.getTime_start()*1000L)),texts);
					printLine("", FDF.format(new Date(response.getTime_end()*1000L)),texts);
					printLine("TSE-Seriennummer", ""+response.getTss_serial_number(), texts);
					printLine("TSE-Zeitformat", "unixTime", texts);
					printLine("TSE-Hashalgorithmus", response.getSignature().getAlgorithm(), texts);
					printLine("PublicKey", response.getSignature().getPublic_key(), texts);
					printLine("ClientID", response.getClient_id(), texts);
					printLine("TSE-Erstbestellung", "BLEEP", texts);
					
					
					texts.add(ESCUtil.alignCenter());
				}
				else{
					texts.add(ESCUtil.alignCenter());
					texts.add(("\n\n").getBytes());
					texts.add(("Fiscal upload failed!!\n\n").getBytes());
					texts.add((order.response+"\n").getBytes());
					texts.add(("Please Contact Manager!\n\n").getBytes());
					
				}
			}
			catch (Exception e){
				try{
					texts.add(ESCUtil.alignCenter());
					texts.add(("\n\n").getBytes());
					texts.add(("Fiscal date upload failed!\n\n").getBytes());
					texts.add((order.response+"\n").getBytes());
					texts.add(("Please contact manager!\n\n").getBytes());
					
				}
				catch (Exception ex){
					ex.printStackTrace();
				}
				
			}
		}
	}
	/**
	 * Parses order.response as FtSaleResponse, prints the first signature's caption and a QR image
	 * of its data, then the second signature if present and the cash box, receipt id and moment
	 * lines. An empty signature list or any parse error prints the failure notice.
	 */
	private void printFiskalTrust(Order order,List<byte[]> texts){
		if(ePOSApplication.isFiskalTrust){
			
			try{
				Log.e("FTRUST","before parese pj "+order.response);
				FtSaleResponse response =  JSON.parseObject(order.response, FtSaleResponse.class);
				if(response!=null){
					FtSignature signature = response.ftSignatures.get(0);
					FtSignature signature2 = null;
					if(response.ftSignatures.size()>=2)
						signature2 = response.ftSignatures.get(1);
					
					texts.add(("\n\n"+signature.caption+"\n").getBytes());
					texts.add(ESCUtil.init_printer());
					// The image from R.drawable.blank is rasterised and added twice before the QR
					// image.
					Bitmap bitmap = BitmapFactory.decodeResource(
							ePOSApplication.context.getResources(),
							R.drawable.blank);	
					logobyte = draw2PxPoint(bitmap);
					bitmap.recycle();
					texts.add(logobyte);
					texts.add(logobyte);
					// A 400-pixel QR bitmap goes through compressPic and draw2PxPoint like the
					// logo; logobyte is borrowed as a buffer and emptied afterwards, so the next
					// receipt reloads the logo file.
					Bitmap bitmap2 = getQRCode( signature.data, 400);
					Bitmap logo = compressPic(bitmap2);
					logobyte = draw2PxPoint(logo);
					logo.recycle();
					texts.add(ESCUtil.alignCenter());
					texts.add(logobyte);
					logobyte = new byte[0];
					texts.add(ESCUtil.init_printer());
					texts.add(ESCUtil.alignLeft());
					
					
					texts.add(("\n\n").getBytes());
					
					if(signature2!=null)
						printLine(signature2.caption, ""+signature2.data, texts);
					
					printLine("CB Identi.", ""+response.ftCashBoxIdentification, texts);
					printLine("Receipt Number", ""+response.ftReceiptIdentification, texts);
					printLine("Date", ""+response.ftReceiptMoment, texts);
					}
				else{
					texts.add(ESCUtil.alignCenter());
					texts.add(("\n\n").getBytes());
					texts.add(("Failed to obtain fiscal signature\n\n").getBytes());
				}
			}
			catch (Exception e){
				try{
					Log.e("Ftrust","error parse "+e.getMessage());
					texts.add(ESCUtil.alignCenter());
					texts.add(("\n\n").getBytes());
					texts.add(("Failed to obtain fiscal signature\n\n").getBytes());
				
				}
				catch (Exception ex){
					Log.e("FTRUST","std error "+ex.toString());
				}
				
			}
		}
	}
	

	/**
	 * Prints one tender line and marks the drawer. Only UnsupportedEncodingException is caught
	 * here; other exceptions reach the caller's catch and end the receipt.
	 */
	private void printTender(OrderTender tender, List<byte[]> texts,boolean ex_copy) {
		try {
			
			Media media = DataSource.getMedia(tender.payID);
			// Copies never set the flag; if reading the Media fails the flag is cleared, so a
			// lookup error keeps the drawer shut.
			if(!ex_copy&&media!=null && media.OpenDrawer!=null&&media.OpenDrawer){
				needKickDrawer = true;
			}
		} catch (Exception e) {
			needKickDrawer = false;
		}
		try {
			texts.add(ESCUtil.fontSizeSetBig(3));
			byte b = tender.name.length() > 0 ? tender.name.getBytes()[0] : 0;
			texts.add(StringUtil.leftAdjust(tender.name+": ", 12).getBytes(encoding));
			texts.add(BytesUtil.setCusorPosition(PRICE_POSITION-140));
			
			texts.add((StringUtil.rightAdjust(""+ePOSApplication.currency.getDF().format(tender.total),PRICE_DIGIT)+"\n").getBytes());
			if (tender.sn != null && tender.sn.length() > 0) {
				// Only the part of the serial text before the first semicolon is printed.
				String icno = tender.sn.split(";")[0];
				texts.add(((icno)+"\n").getBytes());

			}
			// A positive tender value prints an extra EURO line formatted with EF.
			if (tender.value != null && tender.value > 0.0000001) {
				texts.add((StringUtil.rightAdjust("EURO:"+EF.format(tender.value),16)+"\n").getBytes());
			}
			
			
			
			 
		}catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Gift receipt: same header as the standard receipt but with a GIFT RECEIPT title and item
	 * lines without amounts, totals, tenders or tax. The item rules follow printOrderB, except
	 * that kiosk mode also prints modifier rows as their own lines. Exceptions are swallowed and
	 * the collected bytes are still sent.
	 */
	protected void printGift(Order order)  {
		if(SKIP_ZERO_INVOICE&&order.calcSubTotal()==0)
			return;
		order.serviceRound++;
		List<byte[]> bs = new ArrayList<byte[]>();
		try {
			List<byte[]> texts = bs;

			setPrintStatus(order);
			
			combineItem(order);
			
			texts.add(ESCUtil.init_printer());
 
			if(ePOSApplication.currency.getCode().equalsIgnoreCase(""))
				texts.add(ESCUtil.SELECT_EURO_CODE);
			else if(ePOSApplication.currency.getCode().equalsIgnoreCase(""))
				texts.add(ESCUtil.SELECT_POUND_CODE);
			
			texts.add(ESCUtil.boldOff());
			texts.add(ESCUtil.nextLine(5));
			texts.add("".getBytes());
			texts.add(ESCUtil.alignCenter());
			
			if(logobyte.length==0){
				File f = new File("/sdcard/wbo/out/receiptlogo.jpg");
				File f2 = new File("");
				f = f.exists()?f:(f2.exists()?f2:null);
				if(f!=null&&f.exists()){
					Bitmap bitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
					if(bitmap != null && bitmap.getWidth()>500)
						logobyte = "Logo Too BIG\n".getBytes();
					else if(bitmap != null){
						Bitmap logo = compressPic(bitmap);
						logobyte = draw2PxPoint(logo);
					}
				}
			}
			texts.add(logobyte);
			
			texts.add("\n".getBytes(encoding));
			
			texts.add(ESCUtil.alignCenter());
			texts.add("".getBytes());
			texts.add("GIFT RECEIPT\n".getBytes());
			texts.add(ESCUtil.fontSizeSetBig(1));
			texts.add("\n".getBytes(encoding));
			texts.add(ESCUtil.alignCenter());
			
			if(sysPrinter!=null&&sysPrinter.topMess1Text!=null&&sysPrinter.topMess1Text.length()>0)
				texts.add((sysPrinter.topMess1Text+"\n").getBytes(encoding));
			
			if(sysPrinter!=null&&sysPrinter.topMess2Text!=null&&sysPrinter.topMess2Text.length()>0)
				texts.add((sysPrinter.topMess2Text+"\n").getBytes(encoding));
			
			if(sysPrinter!=null&&sysPrinter.topMess3Text!=null&&sysPrinter.topMess3Text.length()>0)
				texts.add((sysPrinter.topMess3Text+"\n").getBytes(encoding));
			
			if(sysPrinter!=null&&sysPrinter.topMess4Text!=null&&sysPrinter.topMess4Text.length()>0)
				texts.add((sysPrinter.topMess4Text+"\n").getBytes(encoding));
			
			if(sysPrinter!=null&&sysPrinter.topMess5Text!=null&&sysPrinter.topMess5Text.length()>0)
				texts.add((sysPrinter.topMess5Text+"\n").getBytes(encoding));
			
			if(sysPrinter!=null&&sysPrinter.topMess6Text!=null&&sysPrinter.topMess6Text.length()>0)
				texts.add((sysPrinter.topMess6Text+"\n").getBytes(encoding));
			
			if(sysPrinter!=null&&sysPrinter.topMess7Text!=null&&sysPrinter.topMess7Text.length()>0)
				texts.add((sysPrinter.topMess7Text+"\n").getBytes(encoding));
			
			if(sysPrinter!=null&&sysPrinter.topMess8Text!=null&&sysPrinter.topMess8Text.length()>0)
				texts.add((sysPrinter.topMess8Text+"\n").getBytes(encoding));
			
			if(sysPrinter!=null&&sysPrinter.topMess9Text!=null&&sysPrinter.topMess9Text.length()>0)
				texts.add((sysPrinter.topMess9Text+"\n").getBytes(encoding));
			
			
			texts.add(ESCUtil.alignCenter());
			
			if(order.tabName!=null &&order.tabName.length()>0 ){
				texts.add(ESCUtil.fontSizeSetBig(4));
				
				texts.add(("Tab: "+order.tabName+"\n").getBytes(encoding));
				texts.add(ESCUtil.fontSizeSetBig(1));
			}
			if(order.tableName!=null &&order.tableName.length()>0  &&PrintConfig.PRINT_TABLE_NUMBER){
				texts.add(ESCUtil.fontSizeSetBig(4));
				texts.add(("Table: "+order.tableName+"\n").getBytes(encoding));
				texts.add(ESCUtil.fontSizeSetBig(1));
			}
			texts.add( ("Store:"+ePOSApplication.WBO_SITE_NAME+" "+ePOSApplication.WBO_STORE_NUMBER+" Station:"+ePOSApplication.termID+"\n").getBytes());
			if(order.closeTime!=null)
				texts.add((" Date:"+DF.format(order.closeTime)+"\n").getBytes(encoding));
			else
				texts.add((" Date:"+DF.format(new Date())+"\n").getBytes(encoding));
			
			if((order.tableName!=null ||order.tabName!=null )&& PrintConfig.PRINT_GUEST_NUMBER)
				texts.add((" Guests: "+order.guests+"\n").getBytes(encoding));
			
			if(PrintConfig.PRINT_CHECK_NUMBER)
				texts.add((" Check:"+order.getID() ).getBytes());
			
			if(PrintConfig.PRINT_USER_NAME)
				texts.add((" Server:"+ePOSApplication.employee.FirstName+" "+(ePOSApplication.employee.LastName==null?"":ePOSApplication.employee.LastName)+"\n").getBytes(encoding));
			
			
			texts.add(ESCUtil.alignLeft());
			texts.add(ESCUtil.underlineWithTwoDotWidthOn());
			texts.add(ESCUtil.underlineOff());
			texts.add(ESCUtil.boldOn());
			texts.add(ESCUtil.fontSizeSetBig(3));
			texts.add(ESCUtil.boldOff());
			texts.add(StringUtil.leftAdjust("-",21,"-").getBytes());
			texts.add(ESCUtil.nextLine(1));
			
			texts.add(ESCUtil.fontSizeSetBig(1));
			List<Orderitem> orderitems = order.orderitems;
			for (int i = 0; i < orderitems.size(); i++) {
				Orderitem orderitem = orderitems.get(i);
				
				if( !ePOSApplication.KIOSK_MODE &&orderitem.modifierLevel > 0){
					continue;
				}
				if(ePOSApplication.currency.getCode().equalsIgnoreCase("")&&orderitem.price==0)
					continue;
				

				double qty = orderitem.qty;
				if (isCombinable(orderitem)) {
					Double val = combined.get(orderitem.itemID);
					if(val>0)
						qty = val;
					else
						continue;
					combined.put(orderitem.itemID, -1.0);
				}
				
				texts.add(ESCUtil.fontSizeSetBig(1));
				texts.add(ESCUtil.alignLeft());
				if(orderitem.modifierLevel==0){
					texts.add(getQty(qty).getBytes());
				}
				
				texts.add(BytesUtil.setCusorPosition(56));
				PLU item  = DataSource.getItem(orderitem.itemID);
				// The name is printed in full with a line feed, since no price column follows.
				texts.add(((order.language == 0 || item==null? orderitem.name:item.barCode)+"\n").getBytes(Charset.forName(encoding)));
				
				

				PRICE_POSITION = 360;
				List<Orderitem> subitem = orderitem.getSubitem();
				for (int j = 0; j < subitem.size(); j++) {
					Orderitem suborderitem = subitem.get(j);
					item = DataSource.getItem(suborderitem.itemID);
					// total only decides whether the sub-item line is printed; no amount is
					// written on a gift receipt.
					double total = suborderitem.price * suborderitem.qty;
					if(total!=0||!SKIP_ZERO_ITEM){
						String itemText = order.language == 0 || item==null? suborderitem.name:item.barCode;
						texts.add(("    "+StringUtil.rightAdjust(""+(int)suborderitem.qty,3)+" "+itemText).getBytes(Charset.forName(encoding)));
						
						
						if (PromotionManager.getInstance().HAVE_PROMOTION&&
								!PromotionManager.getInstance().PRINT_PROMOTION_RETAIL&&
								suborderitem.checkStatus(Orderitem.PROMOTION_SET))
							total = 0;
						
						texts.add(("\n").getBytes(encoding));
					}
						if(item!=null && item.barCode !=null ){
							if (!ePOSApplication.currency.getCode().equalsIgnoreCase("")){
								texts.add(BytesUtil.setCusorPosition(92));
								try {
									if(BarcodeMap.pluMap.containsKey(item.id))
										texts.add((BarcodeMap.pluMap.get(item.id)+"\n").getBytes(encoding));
									else
										texts.add((item.barCode.split(":")[0]+"\n").getBytes(encoding));
								} catch (Exception e) {
									texts.add((item.barCode+"\n").getBytes(encoding));
								}
							}
						}
					if (orderitem.remark != null&&orderitem.remark.length()>0 ) {
						texts.add(BytesUtil.setCusorPosition(92));
						texts.add((orderitem.remark+"\n").getBytes(encoding));
					}
				}
				item = DataSource.getItem(orderitem.itemID);

				if ( PromotionManager.getInstance().HAVE_PROMOTION&&orderitem.checkStatus(Orderitem.PROMOTION_MAIN)){
					System.out.println("skip bar code");
				}
				else if ( item != null && item.barCode !=null ) {
					if (!ePOSApplication.currency.getCode().equalsIgnoreCase("")){
						texts.add(BytesUtil.setCusorPosition(56));
						try {
							if(BarcodeMap.pluMap.containsKey(item.id))
								texts.add((BarcodeMap.pluMap.get(item.id)+"\n").getBytes(encoding));
							else
								texts.add((item.barCode.split(":")[0]+"\n").getBytes(encoding));
						} catch (Exception e) {
							texts.add((item.barCode+"\n").getBytes(encoding));
						}
					}
				}
				
				if (orderitem.remark != null&&orderitem.remark.length()>0 ) {
					texts.add(ESCUtil.fontSizeSetBig(1));
					texts.add(ESCUtil.alignLeft());
					texts.add(BytesUtil.setCusorPosition(56));
					texts.add((orderitem.remark+"\n").getBytes(encoding));
				}

				
			}
			
			 
			texts.add(ESCUtil.fontSizeSetBig(3));
			texts.add(StringUtil.centerAdjust("-",21,"-").getBytes());
			texts.add(ESCUtil.boldOn());
			texts.add(ESCUtil.nextLine(1));
			
			texts.add(ESCUtil.fontSizeSetBig(1));
			texts.add(ESCUtil.nextLine(1));
			texts.add(ESCUtil.alignCenter());
			texts.add(ESCUtil.fontSizeSetBig(1));

			if(sysPrinter!=null&&sysPrinter.botMess1Text!=null&&sysPrinter.botMess1Text.length()>0)
				texts.add((sysPrinter.botMess1Text+"\n").getBytes(encoding));
			
			if(sysPrinter!=null&&sysPrinter.botMess2Text!=null&&sysPrinter.botMess2Text.length()>0)
				texts.add((sysPrinter.botMess2Text+"\n").getBytes(encoding));
			
			if(sysPrinter!=null&&sysPrinter.botMess3Text!=null&&sysPrinter.botMess3Text.length()>0)
				texts.add((sysPrinter.botMess3Text+"\n").getBytes(encoding));
			
			if(sysPrinter!=null&&sysPrinter.botMess4Text!=null&&sysPrinter.botMess4Text.length()>0)
				texts.add((sysPrinter.botMess4Text+"\n").getBytes(encoding));
			
			if(sysPrinter!=null&&sysPrinter.botMess5Text!=null&&sysPrinter.botMess5Text.length()>0)
				texts.add((sysPrinter.botMess5Text+"\n").getBytes(encoding));
			
			if(sysPrinter!=null&&sysPrinter.botMess6Text!=null&&sysPrinter.botMess6Text.length()>0)
				texts.add((sysPrinter.botMess6Text+"\n").getBytes(encoding));
			
			if(sysPrinter!=null&&sysPrinter.botMess7Text!=null&&sysPrinter.botMess7Text.length()>0)
				texts.add((sysPrinter.botMess7Text+"\n").getBytes(encoding));
			
			if(sysPrinter!=null&&sysPrinter.botMess8Text!=null&&sysPrinter.botMess8Text.length()>0)
				texts.add((sysPrinter.botMess8Text+"\n").getBytes(encoding));
			
			if(sysPrinter!=null&&sysPrinter.botMess9Text!=null&&sysPrinter.botMess9Text.length()>0)
				texts.add((sysPrinter.botMess9Text+"\n").getBytes(encoding));
			
			printQRCode(qrcode, qrcode2, texts);
			
		} catch (Exception e) {
		}
		HardwareManager.getHM(
				ePOSApplication.context).writeSlowly(bs,getLPQ());

	}

	
	/**
	 * Suggests tips of 20, 18 and 15 percent of the balance, then blank lines for gratuity, total
	 * and signature. Example: balance 50 gives 10.00, 9.00 and 7.50.
	 */
	private void printGratuity(List<byte[]> texts, double balance) {

		texts.add("".getBytes());
		texts.add(("\nThank you for your visit. If you\n").getBytes());
		texts.add(("enjoyed your service, please allow\n").getBytes());
		texts.add(("us to suggest a tip for your server. \n\n").getBytes());

		printGratuityLine(texts, "20% Gratuity = ",20 * balance / 100);
		printGratuityLine(texts, "18% Gratuity = ",18 * balance / 100);
		printGratuityLine(texts, "15% Gratuity = ",15 * balance / 100);
		texts.add(("\n").getBytes());
		printGratuityLine(texts, "    Purchase = ", balance);
		texts.add(("\n").getBytes());
		printGratuityLine(texts, "Gratuity :  ", 0);
		texts.add(("\n").getBytes());
		printGratuityLine(texts, "Total    :  ", 0);
		texts.add(("\n").getBytes());

		texts.add(("\n").getBytes());
		printGratuityLine(texts, "Signature:  ", 0);
		texts.add(("\n").getBytes());
		

	}

	/**
	 * A price of 0 prints a 20-character underscore line to write on; any other value is formatted
	 * in the currency and right-adjusted to 15.
	 */
	private void printGratuityLine(List<byte[]> lines, String title,
			double price) {
		try {
			lines.add(( title).getBytes());

			if (price != 0)
				lines.add((StringUtil.rightAdjust(ePOSApplication.currency.getDF().format(price),15)+"\n").getBytes());
			else
				lines.add((StringUtil.rightAdjust("_", 20,"_")+"\n").getBytes());

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * serviceRound values 2311 to 2320 print a refund reason number and 2351 to 2360 an exchange
	 * reason number, counted from 1; e.g. 2313 prints "Refund Reason :3" and 2355 "Exchange Reason
	 * :5". A void_by_id above 0 adds the approver's name.
	 */
	private void handleExchangeAndRefund(Orderitem orderitem,List<byte[]> texts,boolean ex_copy) {
		if (orderitem.serviceRound != 0) {
			if (orderitem.serviceRound >= 2311
					&& orderitem.serviceRound <= 2320) {
				texts.add(BytesUtil.setCusorPosition(56));
				texts.add(("Refund Reason :"+((orderitem.serviceRound - 2311) + 1) + "\n").getBytes());
				if (orderitem.void_by_id > 0) {
				
					texts.add(BytesUtil.setCusorPosition(56));
					texts.add(("Approved By :"+orderitem.void_by_name + "\n").getBytes());
				}
			}
			
			if (orderitem.serviceRound >= 2351
					&& orderitem.serviceRound <= 2360) {
				texts.add(BytesUtil.setCusorPosition(56));
				texts.add(("Exchange Reason :"+((orderitem.serviceRound - 2351) + 1) + "\n").getBytes());
				if (orderitem.void_by_id > 0) {
					texts.add(BytesUtil.setCusorPosition(56));
					texts.add(("Approved By :"+orderitem.void_by_name + "\n").getBytes());
				}
			}

		}
	}
	/**
	 * Adds the printer's own QR command from BytesUtil.getPrintQRCode with the given size, centred
	 * between line feeds; an empty code adds nothing.
	 */
	private void printQRCodeFT(String code, int size,List<byte[]> texts){
		if(code.length()>0){
			texts.add(ESCUtil.alignCenter());
			texts.add(("\n").getBytes());
			texts.add(BytesUtil.getPrintQRCode(code, size, 0));
			texts.add(("\n").getBytes());
		}
	}
	/**
	 * Adds the configured QR code and its optional caption when code is non-empty, then always
	 * calls printSNQR so the tender QR code can appear even without a configured one.
	 */
	private void printQRCode(String code,String show,List<byte[]> texts){
		if(code.length()>0){
			texts.add(ESCUtil.alignCenter());
			texts.add(("\n").getBytes());
			texts.add(me.torvilix.epos.BytesUtil.getQrCodeCmd(code));
			texts.add(("\n").getBytes());
			if(show.length()>0){
				texts.add(("\n").getBytes());
				texts.add(ESCUtil.fontSizeSetBig(1));
				texts.add(ESCUtil.alignCenter());
				texts.add((show+"\n").getBytes());	  
			}
		}
		printSNQR(texts);
		
		
	}
	/**
	 * Prints qrcode3 as a QR code followed by the same text, when a CRYPTO tender filled it
	 * earlier in the job.
	 */
	private void printSNQR(List<byte[]> texts){
		if(qrcode3.length()>0){
			texts.add(ESCUtil.alignCenter());
			texts.add(("\n").getBytes());
			texts.add(me.torvilix.epos.BytesUtil.getQrCodeCmd(qrcode3));
			texts.add(("\n").getBytes());
			texts.add(("\n").getBytes());
			texts.add(ESCUtil.fontSizeSetBig(1));
			texts.add(ESCUtil.alignCenter());
			texts.add((qrcode3+"\n").getBytes());	  
		}
	}
	
	/**
	 * Same split rule as printOrderB(order, ex_copy), but without the SPLIT_MULTIPLE_CHECK
	 * setting: every split-paid order with several tenders prints one narrow receipt per
	 * non-negative tender.
	 */
	private void printOrder58(Order order) {
		if(order.getStatusBit(Order.STATUS_SPLIT_PAY)){
			int s = order.orderTenders.size();
			if(s<=1)
				printOrder58(order,-1);
			else
				for(int i =0 ;i<s;i++){
					if(order.orderTenders.get(i).total>=0)
						printOrder58(order,i);
				}
					
		}
		else
			printOrder58(order,-1);

	}

	/**
	 * Narrow-roll receipt. Unlike printOrderB it decodes the logo on every call with a 450-pixel
	 * limit, dates from startTime, places prices at PRICE_POSITION 300 with smaller offsets, and
	 * adds no voids, gratuity, per-guest split, fiscal data or drawer kick. serviceRound is not
	 * incremented.
	 */
	private void printOrder58(Order order,int idx) {
		if(SKIP_ZERO_INVOICE&&order.calcSubTotal()==0)
			return;
		List<byte[]> bs = new ArrayList<byte[]>();
		try {
			List<byte[]> texts = bs;
			Log.e("", "58 mode "+PRINTER_TYPE+" "+encoding);
			setPrintStatus(order);
			
			combineItem(order);
			
			texts.add(ESCUtil.init_printer());
			if(PRINTER_TYPE==1){
				texts.add("".getBytes());
			}
			else if(PRINTER_TYPE==2){
				texts.add("".getBytes());
			}

			texts.add(ESCUtil.boldOn());
			texts.add(ESCUtil.nextLine(5));
			texts.add(ESCUtil.alignCenter());

			File f = new File("/sdcard/wbo/out/receiptlogo.jpg");
			File f2 = new File("");
			f = f.exists()?f:(f2.exists()?f2:null);
			PLU d = ePOSApplication.plu;
			
			if(f!=null&&f.exists()){
				Bitmap bitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
				if(bitmap != null && bitmap.getWidth()>450)
					texts.add("Logo Too BIG\n".getBytes());
				else if(bitmap != null){
					Bitmap logoBB = compressPic(bitmap);
					texts.add(draw2PxPoint(logoBB));
				}
			}
			
			texts.add("\n".getBytes(encoding));
			if(order.is_refund)
				texts.add("REFUND\n".getBytes());
			texts.add(ESCUtil.fontSizeSetBig(1));
			texts.add(ESCUtil.alignCenter());
			if(sysPrinter!=null&&sysPrinter.topMess1Text!=null&&sysPrinter.topMess1Text.length()>0)
				texts.add((sysPrinter.topMess1Text+"\n").getBytes());
			
			if(sysPrinter!=null&&sysPrinter.topMess2Text!=null&&sysPrinter.topMess2Text.length()>0)
				texts.add((sysPrinter.topMess2Text+"\n").getBytes());
			
			if(sysPrinter!=null&&sysPrinter.topMess3Text!=null&&sysPrinter.topMess3Text.length()>0)
				texts.add((sysPrinter.topMess3Text+"\n").getBytes());
			
			if(sysPrinter!=null&&sysPrinter.topMess4Text!=null&&sysPrinter.topMess4Text.length()>0)
				texts.add((sysPrinter.topMess4Text+"\n").getBytes());
			
			if(sysPrinter!=null&&sysPrinter.topMess5Text!=null&&sysPrinter.topMess5Text.length()>0)
				texts.add((sysPrinter.topMess5Text+"\n").getBytes());
			
			if(sysPrinter!=null&&sysPrinter.topMess6Text!=null&&sysPrinter.topMess6Text.length()>0)
				texts.add((sysPrinter.topMess6Text+"\n").getBytes());
			
			if(sysPrinter!=null&&sysPrinter.topMess7Text!=null&&sysPrinter.topMess7Text.length()>0)
				texts.add((sysPrinter.topMess7Text+"\n").getBytes());
			
			if(sysPrinter!=null&&sysPrinter.topMess8Text!=null&&sysPrinter.topMess8Text.length()>0)
				texts.add((sysPrinter.topMess8Text+"\n").getBytes());
			
			if(sysPrinter!=null&&sysPrinter.topMess9Text!=null&&sysPrinter.topMess9Text.length()>0)
				texts.add((sysPrinter.topMess9Text+"\n").getBytes());
			
			texts.add(ESCUtil.alignCenter());
			
			if(order.tabName!=null &&order.tabName.length()>0 ){
				texts.add(ESCUtil.fontSizeSetBig(4));
				
				texts.add(("Tab: "+order.tabName+"\n").getBytes());
				texts.add(ESCUtil.fontSizeSetBig(1));
			}
			if(order.tableName!=null &&order.tableName.length()>0){
				texts.add(ESCUtil.fontSizeSetBig(4));
				texts.add(("Table: "+order.tableName+"\n").getBytes());
				texts.add(ESCUtil.fontSizeSetBig(1));
			}
			
			texts.add(("Store:"+ePOSApplication.WBO_SITE_NAME+" "+ePOSApplication.WBO_STORE_NUMBER+" Station:"+ePOSApplication.termID+"\n").getBytes());
			try{
				// Any failure formatting startTime leaves the Date line out instead of stopping
				// the receipt.
				texts.add((" Date:"+DF.format(order.startTime)+"\n").getBytes());
			}catch (Exception e){}
			texts.add((" Check:"+order.getID()+"\n" ).getBytes());
			texts.add((" Server:"+ePOSApplication.employee.FirstName+" "+(ePOSApplication.employee.LastName==null?"":ePOSApplication.employee.LastName)+"\n").getBytes());
			texts.add(ESCUtil.alignLeft());
			texts.add(ESCUtil.boldOn());
			
			
			texts.add(ESCUtil.fontSizeSetBig(3));
			texts.add(ESCUtil.boldOn());
			texts.add("\n".getBytes());
			texts.add(StringUtil.leftAdjust("-",16,"-").getBytes());
			texts.add(ESCUtil.nextLine(1));
			
			texts.add(ESCUtil.fontSizeSetBig(1));
			List<Orderitem> orderitems = order.orderitems;
			if(order.orderType==Order.BAR_TAB_TYPE&& orderitems.size()==0){
				texts.add(ESCUtil.fontSizeSetBig(1));
				texts.add(ESCUtil.alignCenter());
				texts.add( "Item(s) Voided!\n".getBytes());
				texts.add(ESCUtil.alignLeft());
			}
			
			for (int i = 0; i < orderitems.size(); i++) {
				Orderitem orderitem = orderitems.get(i);
				if(DataSource.getItem(orderitem.itemID)!=null && orderitem.linetotal == 0
						&& SKIP_ZERO_ITEM&&orderitem.getSubitem().size()==0)
					continue;
				// Modifier rows are left out only when they are zero-priced and SKIP_ZERO_ITEM is
				// set; otherwise they print as their own lines without a quantity.
				if ( orderitem.modifierLevel > 0 && orderitem.price == 0
						&& SKIP_ZERO_ITEM)
					continue;
				
				double qty = orderitem.qty;
				if (isCombinable(orderitem)) {
					Double val = combined.get(orderitem.itemID);
					if(val>0)
						qty = val;
					else
						continue;
					combined.put(orderitem.itemID, -1.0);
				}
				
				texts.add(ESCUtil.fontSizeSetBig(1));
				texts.add(ESCUtil.alignLeft());
				if(orderitem.modifierLevel==0)
					texts.add((getQty(qty)).getBytes());
				texts.add(BytesUtil.setCusorPosition(56));
				// The narrow layout always prints the row name, ignoring order.language.
				texts.add((orderitem.name+"\n").getBytes(encoding));
				
			
				PLU item = DataSource.getItem(orderitem.itemID);
				if (

						 orderitem.weight>0) {
					texts.add(BytesUtil.setCusorPosition(56));
					String price = ePOSApplication.currency.getDF().format(
							PriceLevelManager.getInstance().getPrice(item));
					String itemText = "( "+ orderitem.weight +"" +price+")";
					texts.add((itemText+"\n").getBytes(encoding));
				}

				PRICE_POSITION = 300;
				if ( item != null && item.barCode !=null ) {
					texts.add(BytesUtil.setCusorPosition(56));
					try {
						if(BarcodeMap.pluMap.containsKey(item.id))
							texts.add((BarcodeMap.pluMap.get(item.id)+"\n").getBytes(encoding));
						else
							texts.add((item.barCode.split(":")[0]+"\n").getBytes(encoding));
					} catch (Exception e) {
						texts.add((item.barCode+"\n").getBytes(encoding));
					}
				}
				
				// Amounts go on their own right-aligned line, 12 characters wide, under the name
				// and barcode.
				texts.add(ESCUtil.alignRight());
				
				texts.add((StringUtil.rightAdjust(ePOSApplication.currency.getDF().format(orderitem.price*qty),12)+"\n").getBytes());
				
				if (orderitem.discAmount != 0) {
					texts.add(ESCUtil.fontSizeSetBig(1));
					texts.add(ESCUtil.alignLeft());
					texts.add(BytesUtil.setCusorPosition(56));
					texts.add((orderitem.discName).getBytes(encoding));
					
					// Discount amounts sit at cursor 280 in an 8-character field.
					texts.add(BytesUtil.setCusorPosition(280));
					texts.add(( StringUtil.rightAdjust(""+ePOSApplication.currency.getDF().format(orderitem.discAmount),8)+"\n").getBytes());
				}
				
			}
			texts.add(ESCUtil.alignLeft());
			
			texts.add(ESCUtil.fontSizeSetBig(3));
			texts.add(StringUtil.centerAdjust("-",16,"-").getBytes());
			texts.add(ESCUtil.boldOn());
			texts.add(ESCUtil.nextLine(1));
			
			texts.add(ESCUtil.fontSizeSetBig(1));
			
			
			PRICE_POSITION = 300;
			if(ePOSApplication.currency.getCode().equalsIgnoreCase(""))
				texts.add(StringUtil.leftAdjust("Total: ", 12).getBytes());
			else
				texts.add(StringUtil.leftAdjust("Sub Total: ", 12).getBytes());
			
			// The totals column is at PRICE_POSITION - 180, i.e. 120 with PRICE_POSITION 300.
			texts.add(BytesUtil.setCusorPosition(PRICE_POSITION-180));
			
			texts.add(ESCUtil.fontSizeSetBig(3));
			double total = 0;
			
			total = order.calcSubTotal();
			texts.add((StringUtil.rightAdjust(""+ePOSApplication.currency.getDF().format(total),11)+"\n").getBytes());
						
			List<OrderFinancial> orderFinancials = order.orderFinancials;
			
			for (int j = 0; j < orderFinancials.size(); j++) {
				OrderFinancial orderFinancial = orderFinancials.get(j);
		
				texts.add(("").getBytes());
				if(orderFinancial.name.length()<=10)
					texts.add(StringUtil.leftAdjust(orderFinancial.name+": ", 30).getBytes());
				else
					texts.add(StringUtil.leftAdjust(orderFinancial.name+" : ", 30).getBytes());
				texts.add(ESCUtil.fontSizeSetBig(3));
				texts.add(BytesUtil.setCusorPosition(PRICE_POSITION-180));
				texts.add((""+StringUtil.rightAdjust(""+ePOSApplication.currency.getDF().format(orderFinancial.calcTotal(order)),11)+"\n").getBytes());
			}
			if (order.orderFinancials.size() != 0) {
				texts.add(("").getBytes());
				texts.add(StringUtil.leftAdjust("Total: ", 12).getBytes());
				
				texts.add(BytesUtil.setCusorPosition(PRICE_POSITION-180));
				texts.add((""+StringUtil.rightAdjust(""+ePOSApplication.currency.getDF().format(order.calcTotal()),11)+"\n").getBytes());
				texts.add(("").getBytes());
				texts.add(("\n").getBytes());
			}
			
			// total is reused for the sum of this split receipt's tenders, which scales the VAT
			// block below.
			total = 0;
			if(idx>=0){
				texts.add(ESCUtil.fontSizeSetBig(3));
				texts.add(ESCUtil.alignCenter());
				texts.add(("* Split "+(idx+1)+" *\n").getBytes());		
				texts.add(ESCUtil.alignLeft());
				OrderTender tender = ((OrderTender)order.orderTenders.get(idx));
				printTender58(tender, texts);
				total = tender.total;
				if(idx+1>order.orderTenders.size()-1)
					;
				else{
					OrderTender t2 = order.orderTenders.get(idx+1);
					if(t2.total<=0){
						printTender58(t2, texts);
						total += t2.total;
					}
				}
			}
			else{
				List<OrderTender> orderTenders = order.orderTenders;
				for (int k = 0; k < orderTenders.size(); k++) {
					OrderTender tender = orderTenders.get(k);
					if(tender.vendor.equalsIgnoreCase("CRYPTO"))
						qrcode3 = tender.response;
					printTender58(tender, texts);
				}
			}			
			texts.add(("\n").getBytes());
			
			
			if(ePOSApplication.currency.getCode().equalsIgnoreCase("")){

				Tax gst = DataSource.GST;
				if(gst!=null &&gst.Rate!=null&&gst.Rate.doubleValue()>0){
					texts.add("\n".getBytes());
					texts.add(ESCUtil.fontSizeSetBig(1));
					texts.add((gst.Name+"("+gst.Rate.intValue()+"%) Included").getBytes());
				
					texts.add(ESCUtil.fontSizeSetBig(3));
					// Uses the offset of the standard layout, so this amount sits at 160 instead
					// of the 120 used for other totals here.
					texts.add(BytesUtil.setCusorPosition(PRICE_POSITION-140));
					texts.add((StringUtil.rightAdjust(""+SGPUtils.getTaxString(order,gst),11)+"\n").getBytes());
					texts.add("\n".getBytes());
				}

			}
			
			if (ePOSApplication.currency.getCode().equalsIgnoreCase("")) {
				texts.add("".getBytes());
				texts.add(ESCUtil.alignLeft());
				texts.add(ESCUtil.boldOn());

				double tax1 = DataSource.GST!=null?BeeScale.getValue(order.getVATTotal() * DataSource.GST.Rate.doubleValue()/ ((DataSource.QST != null ? DataSource.QST.Rate.doubleValue() : 0)+DataSource.GST.Rate.doubleValue())):0;
				double tax2 = DataSource.QST!=null?BeeScale.getValue(order.getVATTotal() * DataSource.QST.Rate.doubleValue()/ (DataSource.QST.Rate.doubleValue()+(DataSource.GST != null ? DataSource.GST.Rate.doubleValue() : 0))):0;
				texts.add((""+StringUtil.rightAdjust(EF.format(tax1), 9)+"\n").getBytes());
				texts.add((""+StringUtil.rightAdjust(EF.format(tax2), 9)+"\n").getBytes());
				
				texts.add("\n".getBytes());
				texts.add(ESCUtil.boldOff());
			}

			
			if(ePOSApplication.PRINT_VAT_ON_BILL){
				if(ePOSApplication.currency.getCode().equalsIgnoreCase("")){
				
				double dtax1 = ePOSApplication.vat;
				texts.add("".getBytes());
				texts.add(ESCUtil.alignLeft());
				texts.add((""+(int)dtax1+"% :"+ePOSApplication.currency.getDF()
						.format(BeeScale.getValue(order.calcTotal() * ePOSApplication.vat/(ePOSApplication.vat+100)))+"\n").getBytes());
				}
				else
				{
					double vatable = order.getVatable();
					double nettotal = order.getNetTotal();
					double vattotal = order.getVATTotal();
					texts.add("".getBytes());
					texts.add(ESCUtil.alignLeft());
					texts.add(ESCUtil.boldOn());
					
					if(idx>=0){
						texts.add(("*** VAT By Splits ***\n").getBytes());
						// Same tender-share ratio as in printOrderB, e.g. 30 of 90 scales VAT by
						// one third.
						double ratio = total/order.getTotal(false);
						vatable = BeeScale.getValue(vatable * ratio);
						nettotal = BeeScale.getValue(nettotal * ratio);
						vattotal = BeeScale.getValue(vattotal * ratio);
					}
					texts.add("".getBytes());
					texts.add(ESCUtil.alignLeft());
					texts.add(ESCUtil.boldOn());
					if(ePOSApplication.currency.getCode().equalsIgnoreCase("")){
						texts.add(("Total       :"+StringUtil.rightAdjust(EF.format(vatable),7)+"\n").getBytes()) ;
					}
					else{
						texts.add(("Vatable Amt :"+StringUtil.rightAdjust(EF.format(vatable),7)+"\n").getBytes()) ;
					}
					texts.add(("Net Total   :"+StringUtil.rightAdjust(EF.format(nettotal),7)+"\n").getBytes());
					texts.add(("" + StringUtil.rightAdjust(EF.format(vattotal), 7) + "\n").getBytes());
	
					texts.add(("\n").getBytes());

					texts.add(ESCUtil.boldOff());
					
				}
			}
			
			
			
			texts.add(ESCUtil.fontSizeSetBig(1));
			texts.add("".getBytes());
			texts.add(ESCUtil.alignCenter());
			texts.add(ESCUtil.fontSizeSetBig(1));
			texts.add(ESCUtil.nextLine(1));

			texts.add(ESCUtil.alignCenter());
			texts.add(ESCUtil.fontSizeSetBig(1));
			if(sysPrinter!=null&&sysPrinter.botMess1Text!=null&&sysPrinter.botMess1Text.length()>0)
				texts.add((sysPrinter.botMess1Text+"\n").getBytes());
			
			if(sysPrinter!=null&&sysPrinter.botMess2Text!=null&&sysPrinter.botMess2Text.length()>0)
				texts.add((sysPrinter.botMess2Text+"\n").getBytes());
			
			if(sysPrinter!=null&&sysPrinter.botMess3Text!=null&&sysPrinter.botMess3Text.length()>0)
				texts.add((sysPrinter.botMess3Text+"\n").getBytes());
			
			if(sysPrinter!=null&&sysPrinter.botMess4Text!=null&&sysPrinter.botMess4Text.length()>0)
				texts.add((sysPrinter.botMess4Text+"\n").getBytes());
			
			if(sysPrinter!=null&&sysPrinter.botMess5Text!=null&&sysPrinter.botMess5Text.length()>0)
				texts.add((sysPrinter.botMess5Text+"\n").getBytes());
			
			if(sysPrinter!=null&&sysPrinter.botMess6Text!=null&&sysPrinter.botMess6Text.length()>0)
				texts.add((sysPrinter.botMess6Text+"\n").getBytes());
			
			if(sysPrinter!=null&&sysPrinter.botMess7Text!=null&&sysPrinter.botMess7Text.length()>0)
				texts.add((sysPrinter.botMess7Text+"\n").getBytes());
			
			if(sysPrinter!=null&&sysPrinter.botMess8Text!=null&&sysPrinter.botMess8Text.length()>0)
				texts.add((sysPrinter.botMess8Text+"\n").getBytes());
			
			if(sysPrinter!=null&&sysPrinter.botMess9Text!=null&&sysPrinter.botMess9Text.length()>0)
				texts.add((sysPrinter.botMess9Text+"\n").getBytes());
			
			
			texts.add(("\n").getBytes());
			
			printQRCode(qrcode, qrcode2, texts);

			
		} catch (Exception e) {

		}
		HardwareManager.getHM(
				ePOSApplication.context).writeSlowly(bs,getLPQ());
	}
	
	/**
	 * Narrow tender line. The serial text is printed whole, and no drawer flag is set.
	 */
	private void printTender58(OrderTender tender, List<byte[]> texts) {
		
		texts.add(ESCUtil.fontSizeSetBig(1));
		byte b = tender.name.length() > 0 ? tender.name.getBytes()[0] : 0;
		texts.add(StringUtil.leftAdjust(tender.name+": ", 12).getBytes());
		
		texts.add(ESCUtil.fontSizeSetBig(3));
		
		texts.add(BytesUtil.setCusorPosition(PRICE_POSITION-180));
		texts.add((StringUtil.rightAdjust(""+ePOSApplication.currency.getDF().format(tender.total),11)+"\n").getBytes());
		
		if (tender.sn != null && tender.sn.length() > 0) {
			texts.add(ESCUtil.fontSizeSetBig(1));
			texts.add((tender.sn+"\n").getBytes());

		}
		if (tender.value != null && tender.value > 0.0000001) {
			texts.add((StringUtil.rightAdjust("EURO:"+EF.format(tender.value),16)+"\n").getBytes());
		}
	}

	/**
	 * Groups void log entries by kitchen printer key "2" to "8" using the PLU's printerDevice
	 * flags, then prints one void ticket per key. voidType 0 entries and entries of unknown PLUs
	 * are skipped. Unlike printWO, groups are sent without consulting isPrinterEnabled. HashMap
	 * key order decides which printer is sent first.
	 */
	public void printVoids(Order order,List<OrderVoidLog> voids) {
		HashMap<String,List<OrderVoidLog>> result = new HashMap<String, List<OrderVoidLog>>();
		for (int i = 0; i < voids.size(); i++) {
			OrderVoidLog orderVoidLog = voids.get(i);
			Log.e("","voidtype is "+orderVoidLog.voidType);
			if(orderVoidLog.voidType==0)
				continue;
			
			PLU item = DataSource.getItem(orderVoidLog.itemID);
			if (item == null)
				continue;
			String reason = "" + orderVoidLog.voidReasonID;
			
			if (item.printerDevice2 == 1) {
				handleQueue(result,orderVoidLog,"2",reason);
			}

			if (item.printerDevice3 == 1) {
				handleQueue(result,orderVoidLog,"3",reason);
			}

			if (item.printerDevice4 == 1) {
				handleQueue(result,orderVoidLog,"4",reason);
			}
			
			if (item.printerDevice5 == 1) {
				handleQueue(result,orderVoidLog,"5",reason);
			}
			
			if (item.printerDevice6 == 1) {
				handleQueue(result,orderVoidLog,"6",reason);
			}
			
			if (item.printerDevice7 == 1) {
				handleQueue(result,orderVoidLog,"7",reason);
			}

			if (item.printerDevice8 == 1) {
				handleQueue(result,orderVoidLog,"8",reason);
			}

		}

		for (Iterator<String> it = result.keySet().iterator(); it.hasNext();) {
			String key = it.next();
			if (result.get(key) != null) {
				List<OrderVoidLog> wo = result.get(key);
				if (wo != null) {
					// In IS_EPSON_MODE the ticket goes to the queue named by the bare key, while
					// the EPSON work order uses "LP" plus the key.
					if(HardwareManager.IS_EPSON_MODE)
						printVoids(order, wo, key + "");
					else{
						printVoidsNonEPSON(order, wo, key + "");
					}
				}
			}
		}
	}

	
	/**
	 * Returns the order's stored call number, or allocates the next CALLNO id, formats it as
	 * termID followed by the id right-adjusted to 3 with zeros (id 7 gives termID then 007), and
	 * stores it on the order so later calls return the same number. callNo must be non-null.
	 */
	private String getCallNO(Order order){

		if( order.callNo .length()>0)
			return order.callNo;
		 
		long id = SPIDUtils.getInstance().nextIDForTag(IDType.CALLNO);
		return order.callNo =  ePOSApplication.termID+StringUtil.rightAdjust(""+id, 3,"0");
	}
	
	/**
	 * Call-number ticket: the number in bold between dash lines, the items with amounts at cursor
	 * 360, and a footer with order id, time, terminal and closing staff. Failures while building
	 * or writing are swallowed.
	 */
	public void printCallNO(Order order) {

		List<byte[]> bs = new ArrayList<byte[]>();
		try {

			bs.add(ESCUtil.boldOff());
			bs.add(ESCUtil.alignCenter());
			bs.add("".getBytes());
			bs.add("".getBytes());
			bs.add((StringUtil.leftAdjust("-", 21, "-") + "\n").getBytes());
			bs.add("".getBytes());
			bs.add(ESCUtil.boldOn());
			bs.add((getCallNO(order) + "\n").getBytes());
			bs.add("".getBytes());
			bs.add(ESCUtil.boldOff());
			bs.add((StringUtil.leftAdjust("-", 21, "-") + "\n").getBytes());

			List<Orderitem> orderitems = order.orderitems;
			if (order.orderType == Order.BAR_TAB_TYPE && orderitems.size() == 0) {
				bs.add(ESCUtil.fontSizeSetBig(1));
				bs.add(ESCUtil.alignCenter());
				bs.add("Item(s) Voided!\n".getBytes());
				bs.add(ESCUtil.alignLeft());
			}

			for (int i = 0; i < orderitems.size(); i++) {
				Orderitem orderitem = orderitems.get(i);
				PLU item = DataSource.getItem(orderitem.itemID);
				// Zero-priced modifiers are skipped only for known PLUs that are not open-price
				// and only with SKIP_ZERO_ITEM set.
				if ( orderitem.modifierLevel > 0 && orderitem.price == 0 && item!=null && !Boolean.TRUE.equals(item.openPrice)
						&& SKIP_ZERO_ITEM)
					continue;
				double qty = orderitem.qty;

				bs.add(ESCUtil.fontSizeSetBig(1));
				bs.add(ESCUtil.alignLeft());
				if (orderitem.modifierLevel == 0) {
					bs.add(getQty(qty).getBytes());
				}

				bs.add(BytesUtil.setCusorPosition(56));
				bs.add(StringUtil.leftAdjust(orderitem.name,20).getBytes(Charset.forName(encoding)));

				PRICE_POSITION = 360;

				bs.add(BytesUtil.setCusorPosition(PRICE_POSITION));
				bs.add((StringUtil.rightAdjust(ePOSApplication.currency.getDF()
						.format(qty * orderitem.price), 11)+"\n").getBytes());

				if (item != null && item.barCode != null) {
					bs.add(BytesUtil.setCusorPosition(56));
					try {
						if (BarcodeMap.pluMap.containsKey(item.id))
							bs.add((BarcodeMap.pluMap.get(item.id) + "\n")
									.getBytes(encoding));
						else
							bs.add((item.barCode.split(":")[0] + "\n")
									.getBytes(encoding));
					} catch (Exception e) {
						bs.add((item.barCode + "\n").getBytes(encoding));
					}
				}

				if (orderitem.discAmount != 0) {
					bs.add(ESCUtil.fontSizeSetBig(1));
					bs.add(ESCUtil.alignLeft());
					bs.add("".getBytes());
					bs.add(BytesUtil.setCusorPosition(56));
					bs.add((orderitem.discName).getBytes(encoding));
					bs.add(BytesUtil.setCusorPosition(PRICE_POSITION));
					bs.add((StringUtil.rightAdjust(ePOSApplication.currency
							.getDF().format(orderitem.discAmount), 11)+"\n").getBytes());
				}

			}

			bs.add(ESCUtil.fontSizeSetBig(3));
			bs.add(StringUtil.centerAdjust("-", 21, "-").getBytes());
			bs.add(ESCUtil.boldOn());
			bs.add(ESCUtil.nextLine(2));
			bs.add("".getBytes());
			bs.add(ESCUtil.boldOff());

			bs.add((order.id +" "+DFW.format(new Date())+ ""+ePOSApplication.termID+" "+order.closeByStaffName + "\n").getBytes());
			bs.add("\n".getBytes());
			bs.add("\n".getBytes());

		} catch (Exception e) {
		}
		try {
			HardwareManager.getHM(ePOSApplication.context).writeSlowly(bs,getLPQ());
		} catch (Exception e) {
		}

	}

	/**
	 * Routes the job's rows to kitchen printers: each row is added under key "2" to "8" for every
	 * printerDevice flag equal to 1 on its PLU. Each enabled key then gets a consolidated,
	 * optionally course-sorted list and one ticket.
	 */
	public void printWO(Order order, List<Orderitem> orderitems) {
		Log.e("","checking print WO");
		HashMap<String, List<Orderitem>> result = new HashMap<String, List<Orderitem>>();
		
		for (int i = 0; i < orderitems.size(); i++) {
			Orderitem orderitem = orderitems.get(i);
			
			PLU item = DataSource.getItem(orderitem.itemID);
			if(orderitem.modifierLevel>0)
				item = DataSource.getItem(orderitem.getParent().itemID);
			if (item == null)
				continue;
			
			if (item.printerDevice2 == 1) {
				handleQueue(result,orderitem,"2");
			}

			if (item.printerDevice3 == 1) {
				handleQueue(result,orderitem,"3");
			}

			if (item.printerDevice4 == 1) {
				handleQueue(result,orderitem,"4");
			}
			
			if (item.printerDevice5 == 1) {
				handleQueue(result,orderitem,"5");
			}
			
			if (item.printerDevice6 == 1) {
				handleQueue(result,orderitem,"6");
			}
			
			if (item.printerDevice7 == 1) {
				handleQueue(result,orderitem,"7");
			}

			if (item.printerDevice8 == 1) {
				handleQueue(result,orderitem,"8");
			}
		}

		for (Iterator<String> it = result.keySet().iterator(); it.hasNext();) {
			String key = it.next();
			if (result.get(key) != null&& isPrinterEnabled(key)) {
				List<Orderitem> wo = result.get(key);
				List<Orderitem> cns = new ArrayList<Orderitem>();
				// consolidate works on new Orderitem objects, so merged quantities change only the
				// ticket's list and not the order's rows.
				cns.addAll(consolidate(wo));
				// A sort failure is only logged, leaving the list in consolidated order.
				if(ORDER_BY_COURSE){
					try{
						if(cbycourse==null)
							cbycourse = new OrderByCourse();
						Collections.sort(cns, cbycourse);
					}catch (Exception e){
						e.printStackTrace();
					}
				}
				if (wo != null&& cns.size()>0) {
					Log.e("","print EPSON "+HardwareManager.IS_EPSON_MODE);
					if(HardwareManager.IS_EPSON_MODE)
						printWO(order, cns, key + "");
					else{
						printWONonEPSON(order, cns, key + "");
					}
				}
			}

		}
	}

	/**
	 * Decides whether printer key k may print. With a current area that defines printer_id, k is
	 * enabled only if FIRST_AREA_PRINTER_ID + k is listed (key "2" with base 48 looks for "50");
	 * an area without printer_id enables every key. Without an area, the setting named by the key
	 * must be non-empty. key must be numeric when an area is set, since Integer.parseInt is
	 * applied.
	 */
	private boolean isPrinterEnabled(String key) {
		if(AreaConfig.currentArea!=null){
			
			Log.e("","checking pid 4 "+AreaConfig.currentArea.ID+" "+key+" "+(FIRST_AREA_PRINTER_ID+Integer.parseInt(key)));
			if(!AreaConfig.currentArea.existsKey("printer_id")){
				return true;
			}
			
			
			return AreaConfig.currentArea.exists("printer_id", (FIRST_AREA_PRINTER_ID+Integer.parseInt(key))+"");
		
		}else{
			return !SettingsUtils.getString(key+"", "").equalsIgnoreCase("");
		}
	}

	/**
	 * Returns new Orderitem objects made with ObjectUtils.fieldCopy in input order. Combinable
	 * rows of the same itemID are merged into the first one, whose qty grows by each later row's
	 * qty. Example: item 9 with qty 1, then 2 gives one entry with qty 3 at the first position.
	 */
	private  List<Orderitem> consolidate(List<Orderitem> list) {
		List<Orderitem> ls = new ArrayList<Orderitem>();
		HashMap<Long, Orderitem> result = new HashMap<Long, Orderitem>();
		for (int i = 0 ;i<list.size();i++){
			Orderitem oi = list.get(i);
			Orderitem item = new Orderitem();
			ObjectUtils.fieldCopy(oi, item);
			if (
					 isCombinable(oi)
					) {
				if (result.containsKey(item.itemID)) {
					result.get(item.itemID).qty += item.qty;
				}
				else{
					result.put(item.itemID, item);
					ls.add(item);
				}
			}
			else{
				ls.add(item);
			}
		}
		 
	
		return ls;
	}

	/**
	 * Appends the row to the list under key, creating the list on first use.
	 */
	private void handleQueue(HashMap<String, List<Orderitem>> result,
			Orderitem orderitem, String key) {

		if (result.get(key) == null) {
			List<Orderitem> list = new ArrayList<Orderitem>();
			list.add(orderitem);
			result.put(key, list);
		} else {
			result.get(key).add(orderitem);
		}
	}
	
	private void handleQueue(HashMap<String, List<OrderVoidLog>> result,
			OrderVoidLog orderVoid, String key,String reasonID) {

		if (result.get(key) == null) {
			List<OrderVoidLog> list = new ArrayList<OrderVoidLog>();
			list.add(orderVoid);
			result.put(key, list);
		} else {
			result.get(key).add(orderVoid);
		}
	}

	/**
	 * Adds the order's area name and two line feeds; orders without a positive areaID or with an
	 * unknown area get nothing.
	 */
	public void prrintArea(Order o ,List<byte[]> texts) {
		if(o.areaID<=0)
			return;
		Area a = AreaManager.getInstance().getArea(o.areaID);
		if(a==null)
			return;
		texts.add(a.getName().getBytes());
		texts.add("\n\n".getBytes());
	}

	/**
	 * Kitchen ticket for IS_EPSON_MODE, written to queue "LP" plus the printer key. In kiosk or
	 * KVS mode the initialisation, centred header and area line are left out and the order id
	 * replaces the call number, guests and server line.
	 */
	public void printWO(Order order, List<Orderitem> orderitems, String printer) {

		List<byte[]> bs = new ArrayList<byte[]>();
				try {

	
					if(!ePOSApplication.KIOSK_MODE&&!KVS){
						bs.add(ESCUtil.init_printer());
						

						bs.add(ESCUtil.boldOn());
		
						bs.add(ESCUtil.alignCenter());
						
						bs.add("".getBytes());
						bs.add(ESCUtil.alignCenter());
						bs.add(("\n\n\n\n\n").getBytes());
						prrintArea(order, bs);
					}
					
					
					if(order.tabName!=null &&order.tabName.length()>0 ){
						bs.add(("Tab: "+order.tabName+"\n").getBytes(encoding));
					}
					if(order.tableName!=null &&order.tableName.length()>0  ){
						bs.add(("Table: "+order.tableName+"\n").getBytes(encoding));
					}
					bs.add((DFW.format(new Date()) + "\n").getBytes(encoding));
					if(ePOSApplication.KIOSK_MODE||KVS){
						bs.add((order.id + "\n").getBytes());
						
					}
					else{
				
							// getCallNO may assign the order's call number here if it has none
							// yet.
							if(ePOSApplication.PRINT_CALL_NO)
							bs.add((getCallNO( order)+"\n").getBytes());
							else
							bs.add((""+order.id+"\n").getBytes());
						
							bs.add(( "" + order.guests + "" +
									ePOSApplication.employee.FirstName+" "+(ePOSApplication.employee.LastName==null?"":ePOSApplication.employee.LastName)+"\n").getBytes(encoding));
						bs.add(ESCUtil.alignLeft());
						bs.add("".getBytes());
					}

					bs.add((StringUtil.leftAdjust("-",20,"-")+"\n").getBytes());

					for (int i = 0; i < orderitems.size(); i++) {
						Orderitem orderitem = orderitems.get(i);
						PLU plu = DataSource.getItem(orderitem.itemID);
						if(!ePOSApplication.KIOSK_MODE&&!KVS)
							bs.add(ESCUtil.alignLeft());
						// Only top-level rows print, with their sub-items indented below; a
						// sub-item quantity is shown only when above 1.
						if(orderitem.modifierLevel==0){
							bs.add(StringUtil.rightAdjust("" + (int)orderitem.qty+" ", 4).getBytes());
						
							bs.add((orderitem.name+"\n").getBytes(encoding));
							List<Orderitem> subitem = orderitem.getSubitem();
							
							for (int j = 0; j < subitem.size(); j++) {
								Orderitem suborderitem = subitem.get(j);
								bs.add(("  "
								+ StringUtil.rightAdjust(suborderitem.qty>1?("" + (int) suborderitem.qty):"",3)
								+ " " + suborderitem.name+"\n").getBytes(encoding));
							}
						}
					}
					bs.add((StringUtil.centerAdjust("-",20,"-")+"\n").getBytes());
					bs.add(("\n").getBytes());
					bs.add(("\n").getBytes());
					bs.add(("\n").getBytes());
					bs.add(("\n").getBytes());

				} catch (Exception e) {
				}
		try {
			HardwareManager.getHM(ePOSApplication.context).writeSlowly(bs,"LP"+printer);
		} catch (Exception e) {
		}

	}
	
	/**
	 * Void ticket for one printer key: a VOID TICKET header, table or tab, time, guests and
	 * server, then each entry's reason centred above its quantity and name.
	 */
	public void printVoids(Order order, List<OrderVoidLog> orderVoids, String printer) {

		

		List<byte[]> bs = new ArrayList<byte[]>();
				try {

					
					bs.add("".getBytes());
					bs.add(ESCUtil.boldOn());
					bs.add(ESCUtil.alignCenter());
					bs.add(ESCUtil.alignCenter());
					bs.add(("\n\n\n\n\n").getBytes());
					bs.add(("***VOID TICKET***\n\n").getBytes());
					if(order.tabName!=null &&order.tabName.length()>0 ){
						
						bs.add(("Tab: "+order.tabName+"\n").getBytes());
					}
					if(order.tableName!=null &&order.tableName.length()>0  ){
						bs.add(("Table: "+order.tableName+"\n").getBytes());
					}
					
					bs.add((DFW.format(new Date()) + "\n").getBytes());

					
						bs.add(("Guests: "+ order.guests + "\n" ).getBytes());
						bs.add(("Server:"+ePOSApplication.employee.FirstName+" "+(ePOSApplication.employee.LastName==null?"":ePOSApplication.employee.LastName)+"\n" ).getBytes());
						

					bs.add((StringUtil.leftAdjust("-",20,"-")+"\n").getBytes());
					bs.add(ESCUtil.nextLine(1));

					for (int i = 0; i < orderVoids.size(); i++) {
						OrderVoidLog orderitem = orderVoids.get(i);
						PLU plu = DataSource.getItem(orderitem.itemID);
						bs.add(ESCUtil.alignCenter());
						bs.add((orderitem.voidReason+"\n").getBytes());

						bs.add(ESCUtil.alignLeft());
						if(orderitem.modifierLevel==0){
							bs.add(StringUtil.rightAdjust("" + (int)orderitem.qty+" ", 4).getBytes());
						}
						
						bs.add(BytesUtil.setCusorPosition(56));
						bs.add((orderitem.name+"\n").getBytes(encoding));
					}
					bs.add((StringUtil.centerAdjust("-",20,"-")+"\n").getBytes());
					bs.add(ESCUtil.boldOn());
					bs.add(("\n").getBytes());
					bs.add(("\n").getBytes());
					bs.add(("\n").getBytes());
					bs.add(("\n").getBytes());

				} catch (Exception e) {
				}
		try {
			HardwareManager.getHM(ePOSApplication.context).writeSlowly(bs,printer);
		} catch (Exception e) {
		}

	}
	/**
	 * Kitchen ticket used when IS_EPSON_MODE is off. Names are passed through
	 * StringEscapeUtils.unescapeHtml4, so "Fish &amp; Chips" prints as "Fish & Chips".
	 */
	public void printWONonEPSON(Order order, List<Orderitem> orderitems,
			String printer) {
		List<byte[]> bs = new ArrayList<byte[]>();

		try {

			bs.add(ESCUtil.init_printer());

			bs.add(ESCUtil.boldOn());

			bs.add(ESCUtil.alignCenter());
			bs.add("".getBytes());
			bs.add("".getBytes());
			bs.add("".getBytes());
			bs.add(ESCUtil.alignCenter());
			prrintArea(order, bs);
			bs.add(("\n\n\n\n\n").getBytes());
		
			
			if(order.tabName!=null &&order.tabName.length()>0 ){
				bs.add(ESCUtil.fontSizeSetBig(4));
				
				bs.add(("Tab: "+order.tabName+"\n").getBytes());
				bs.add(ESCUtil.fontSizeSetBig(1));
			}
			if(order.tableName!=null &&order.tableName.length()>0  ){
				bs.add(ESCUtil.fontSizeSetBig(4));
				
				bs.add(("Table: "+order.tableName+"\n").getBytes());
				bs.add(ESCUtil.fontSizeSetBig(1));
			}
			
			bs.add("".getBytes());
			bs.add((DFW.format(new Date()) + "\n").getBytes());
			if(ePOSApplication.PRINT_CALL_NO)
				bs.add((getCallNO( order)+"\n").getBytes());
				else
				bs.add((""+order.id+"\n").getBytes());
			
			// The guests and server line is printed only when the order has no call number; with
			// PRINT_CALL_NO the getCallNO call just above has already assigned one, so that line
			// is then left out.
			if(order.callNo.length()==0)
				bs.add(( "" + order.guests + "" +
					ePOSApplication.employee.FirstName+" "+(ePOSApplication.employee.LastName==null?"":ePOSApplication.employee.LastName)+"\n").getBytes(encoding));

			bs.add(ESCUtil.alignLeft());
			bs.add(ESCUtil.underlineWithTwoDotWidthOn());
			bs.add(ESCUtil.underlineOff());
			bs.add(ESCUtil.boldOn());
			bs.add(ESCUtil.fontSizeSetBig(3));
			bs.add(StringUtil.leftAdjust("-",21,"-").getBytes());
			bs.add(ESCUtil.nextLine(1));

			bs.add("".getBytes());

			for (int i = 0; i < orderitems.size(); i++) {
				Orderitem orderitem = orderitems.get(i);

				DataSource.getItem(orderitem.itemID);

				bs.add(ESCUtil.alignLeft());
			
				if(orderitem.modifierLevel==0){
					bs.add((""+ (int)orderitem.qty ).getBytes());
					bs.add(BytesUtil.setCusorPosition(56));
					bs.add(((StringEscapeUtils.unescapeHtml4( orderitem.name )+"\n").getBytes(encoding)));
					List<Orderitem> subitem = orderitem.getSubitem();
					
					for (int j = 0; j < subitem.size(); j++) {
						Orderitem suborderitem = subitem.get(j);
						bs.add(("  "
						+ StringUtil.rightAdjust(suborderitem.qty>1?("" + (int) suborderitem.qty):"",3)
						+ " " + suborderitem.name+"\n").getBytes(encoding));
					}
				
				}
			}

			bs.add(ESCUtil.fontSizeSetBig(3));
			bs.add(StringUtil.centerAdjust("-",21,"-").getBytes());
			bs.add(ESCUtil.boldOn());
			bs.add(ESCUtil.nextLine(1));

		} catch (Exception e) {
		}
		try {
			HardwareManager.getHM(ePOSApplication.context).writeSlowly(bs,printer);
		} catch (Exception e) {
		}

	}

	/**
	 * Whole quantities print without decimals and others as the double's text, e.g. 2.0 prints "2"
	 * and 1.5 prints "1.5".
	 */
	protected String getQty(double qty) {
		int r = (int) qty;
		if(qty==r)
			return ""+r;
		else
		return ""+qty;
	}

	/**
	 * Void ticket used when IS_EPSON_MODE is off, with enlarged tab and table lines; each entry
	 * prints its reason centred, then quantity and name.
	 */
	public void printVoidsNonEPSON(Order order, List<OrderVoidLog> orderVoid,
			String printer) {
		List<byte[]> bs = new ArrayList<byte[]>();

		try {

			bs.add(ESCUtil.boldOn());

			bs.add(ESCUtil.alignCenter());
			bs.add("".getBytes());
			bs.add("".getBytes());
			bs.add("".getBytes());
			
			bs.add(ESCUtil.alignCenter());
		
			bs.add(("\n\n\n\n\n").getBytes());
			bs.add("".getBytes());
			bs.add(("***VOID TICKET***\n\n").getBytes());
			if(order.tabName!=null &&order.tabName.length()>0 ){
				bs.add(ESCUtil.fontSizeSetBig(4));
				
				bs.add(("Tab: "+order.tabName+"\n").getBytes());
				bs.add(ESCUtil.fontSizeSetBig(1));
			}
			if(order.tableName!=null &&order.tableName.length()>0  ){
				bs.add(ESCUtil.fontSizeSetBig(4));
				
				bs.add(("Table: "+order.tableName+"\n").getBytes());
				bs.add(ESCUtil.fontSizeSetBig(1));
			}
			
			bs.add("".getBytes());
			bs.add((DFW.format(new Date()) + "\n").getBytes());

			bs.add(("Guests: "+ order.guests + "\n" ).getBytes());
			bs.add(("Server:"+ePOSApplication.employee.FirstName+" "+(ePOSApplication.employee.LastName==null?"":ePOSApplication.employee.LastName)+"\n" ).getBytes());
			
			
			bs.add(ESCUtil.alignLeft());
			bs.add(ESCUtil.underlineWithTwoDotWidthOn());
			bs.add(ESCUtil.underlineOff());
			bs.add(ESCUtil.boldOn());
			bs.add(ESCUtil.fontSizeSetBig(3));
			bs.add(StringUtil.leftAdjust("-",21,"-").getBytes());
			bs.add(ESCUtil.nextLine(1));

			bs.add("".getBytes());

			for (int i = 0; i < orderVoid.size(); i++) {
				OrderVoidLog orderitem = orderVoid.get(i);

				DataSource.getItem(orderitem.itemID);

				bs.add(ESCUtil.alignCenter());
				bs.add((orderitem.voidReason+"\n").getBytes());

				bs.add(ESCUtil.alignLeft());
				if(orderitem.modifierLevel==0){
					bs.add((""+ (int)orderitem.qty ).getBytes());
				}
				
				bs.add(BytesUtil.setCusorPosition(56));
				bs.add((orderitem.name+"\n").getBytes(encoding));
			}

			bs.add(ESCUtil.fontSizeSetBig(3));
			bs.add(StringUtil.centerAdjust("-",21,"-").getBytes());
			bs.add(ESCUtil.boldOn());
			bs.add(ESCUtil.nextLine(1));

		} catch (Exception e) {
		}
		try {
			HardwareManager.getHM(ePOSApplication.context).writeSlowly(bs,printer);
		} catch (Exception e) {
		}

	}
	public String getEmptyLine() {
		return "";
	
	}

	/**
	 * Horizontal rule used as the separator line in the HTML receipt.
	 */
	public String getLine() {
		return "<hr style='border: 1px solid black;line-height:50%;'/>";
	
	}

	/**
	 * Called before each receipt is built; empty here so that subclasses can record print status.
	 */
	protected void setPrintStatus(Order order) {
	}
}
