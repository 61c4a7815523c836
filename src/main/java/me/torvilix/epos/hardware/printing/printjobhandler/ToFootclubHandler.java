/*
 * Turns an Order into printer output for a point-of-sale station: customer receipts, gift
 * receipts, narrow-paper receipts, an HTML picture receipt, call-number tickets, kitchen work
 * orders and void tickets. handle() reads the print mode of a ToPrint job and dispatches to these
 * builders. Each builder appends command bytes and encoded text to a List<byte[]> page and hands
 * the whole page to HardwareManager.writeSlowly, with an empty device string for receipts or a
 * device key "2" to "8" for kitchen tickets. The standard, gift, narrow and HTML receipt builders
 * first call combineItem, which fills the shared combined map that their item loops then consume,
 * so the two must run in that order on the same instance. Settings come from the SystemPrinter
 * row, static flags refreshed by each constructor call, and ePOSApplication globals.
 */
package me.torvilix.epos.hardware.printing.printjobhandler;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.izettle.html2bitmap.Html2Bitmap;
import com.izettle.html2bitmap.content.WebViewContent;

import java.io.File;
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
import me.torvilix.epos.StringUtil;
import me.torvilix.epos.area.AreaConfig;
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
import me.torvilix.epos.hardware.printing.BarcodeMap;
import me.torvilix.epos.hardware.printing.PrintConfig;
import me.torvilix.epos.hardware.printing.PrintMode;
import me.torvilix.epos.hardware.printing.ToPrint;
import me.torvilix.epos.promotion.PromotionManager;
import me.torvilix.epos.service.db.DBService;
import me.torvilix.epos.service.db.DBServiceType;
import me.torvilix.epos.service.db.IDType;
import me.torvilix.epos.service.db.SPIDUtils;
import me.torvilix.epos.utils.LogUtils;
import me.torvilix.epos.utils.SettingsUtils;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Print handler whose handle(Object) expects a ToPrint job; draw2PxPoint and compressPic, used to
 * turn logos and rendered HTML into printer raster bytes, are inherited rather than declared here.
 */
public class ToFootclubHandler extends AbstractPrintHandler {
	/**
	 * Static cache of the converted receipt logo, shared by every instance. printOrderB and
	 * printGift fill it only while it is empty, so once a logo file has been converted (or
	 * replaced by the 'Logo Too BIG' text) later receipts reuse those bytes without reading the
	 * file again. While no logo file exists it stays empty and the lookup repeats on every
	 * receipt.
	 */
	public static byte[] logobyte = new byte[0];
	/**
	 * Receipt date format; it is static, so when the constructor replaces DF and DFW for one
	 * currency setting the change applies to all instances.
	 */
	public static DateFormat DF = new SimpleDateFormat("dd/MM/yyyy HH:mm"); 
	/**
	 * Date format used on work orders, void tickets and the call-number ticket footer.
	 */
	public static DateFormat DFW = new SimpleDateFormat(""); 
	/**
	 * PRINT_QUICK_VOID and PRINT_VOID decide whether printOrderB appends the void section; both
	 * are re-read from settings by every constructor call.
	 */
	public static boolean PRINT_QUICK_VOID = false;
	public static boolean PRINT_VOID = false;
	/**
	 * Offset added to a kitchen device key in isPrinterEnabled to form the printer_id looked up in
	 * the current area; with 48, key "3" becomes 51.
	 */
	public static int FIRST_AREA_PRINTER_ID = 48;
	/**
	 * Static printer family: 1 is forced whenever HardwareManager.USB is set, and 2 selects utf8
	 * encoding. The constructor never resets it, so a value of 1 carries over to instances created
	 * later.
	 */
	public static int PRINTER_TYPE = 0;
	/**
	 * Number format for VAT breakdown and foreign-value lines, separate from the currency's own
	 * formatter.
	 */
	public static DecimalFormat EF = new DecimalFormat("");
	/**
	 * Static switches loaded from settings in the constructor: course sorting of work orders,
	 * hiding zero-priced sub-items, and skipping receipts whose subtotal is exactly zero.
	 */
	public static boolean ORDER_BY_COURSE = false;
	public static boolean SKIP_ZERO_ITEM = false;
	public static boolean SKIP_ZERO_INVOICE = true;
	/**
	 * When true, or in kiosk mode, work orders skip the printer init and header block and print
	 * only the order id.
	 */
	public boolean KVS = false;
	/**
	 * Set by printOrderB when a non-copy receipt has a tender whose Media has OpenDrawer, and read
	 * after the page is sent to decide on kickDrawer. handle() clears it before each receipt and
	 * again before the copies.
	 */
	public boolean needKickDrawer = false;
	String TAG = "";
	/**
	 * Selects the HTML-rendered receipt path in handle(); the constructor sets it to false.
	 */
	boolean PICTURE_MODE = false;

	/**
	 * Printer settings row with id 1, carrying nine top and nine bottom message lines; null if
	 * loading failed, in which case every header and footer message block is skipped.
	 */
	SystemPrinter sysPrinter = null;
	
	/**
	 * itemID to summed quantity of combinable lines, filled by combineItem. Item loops overwrite
	 * an entry with -1 once its summed line is printed, so later lines for the same item are
	 * skipped.
	 */
	protected HashMap<Long, Double> combined = new HashMap<Long, Double>();
	
	/**
	 * Charset name passed to getBytes(encoding) and Charset.forName(encoding); the constructor
	 * replaces this default.
	 */
	private String encoding = "SHIFT_JIS";
	
	/**
	 * Cursor position for the price column. Builders reassign it (360 on the wide receipt and call
	 * ticket, 300 on the narrow one) and place totals at an offset from it, so its value depends
	 * on which builder ran last on this instance.
	 */
	private int	PRICE_POSITION = 400;
	/**
	 * Width that prices and totals are right-adjusted to; the HTML VAT lines use PRICE_DIGIT-4.
	 */
	private int PRICE_DIGIT = 11;
	
	/**
	 * OrderByCourse comparator, created on first need in printWO and reused afterwards.
	 */
	private Comparator<Orderitem> cbycourse = null;
	
	/**
	 * QR payload and its caption, read from settings PRINTQR and PRINTQRSHOW; printQRCode prints
	 * nothing when the payload is empty.
	 */
	private String qrcode = "";
	private String qrcode2 = "";
	
	/**
	 * Loads printer messages, chooses the text encoding and refreshes the static print flags from
	 * settings. Because most flags are static, constructing a new handler changes them for
	 * existing instances too.
	 */
	public ToFootclubHandler(){
		try{
			// Any failure, such as no row with id 1, is logged and leaves sysPrinter null.
			sysPrinter = (SystemPrinter) DAO.getInstance().getDao(SystemPrinter.class)
			.queryForId(1);
		}catch(Exception e){
			LogUtils.e(TAG, e.getMessage());
		}
		
		// Encoding is taken from the first matching platform or currency test; the USB and
		// printer-type checks below run afterwards and can override it.
		if(ePOSApplication.is3288()) {
			encoding = "";		
		} else if(ePOSApplication.currency.getCode().equalsIgnoreCase("")){
			encoding = "SHIFT_JIS";
		} else if(ePOSApplication.isHK() || ePOSApplication.currency.getCode().equalsIgnoreCase("") ||
		 ePOSApplication.currency.getCode().equalsIgnoreCase("")){
			encoding = "";
		} else if(ePOSApplication.currency.getCode().equalsIgnoreCase("")){
			encoding = "";
		}else if(ePOSApplication.currency.getCode().equalsIgnoreCase("")){
			encoding = "";
		}else{
			encoding = "";
		}	
		
		// USB forces type 1 and its encoding; utf8 applies only when the type is still 2 after
		// that check.
		if(PRINTER_TYPE == 1 || HardwareManager.USB) {
			PRINTER_TYPE = 1;
			encoding = "";
		}
		if(PRINTER_TYPE == 2) {
			encoding = "utf8";
		}
		PICTURE_MODE = false;
		
		// SKIPZEROITEM and SKIPZEROINVOICE default to true when unset, WOORDERBYCOURSE to false.
		ORDER_BY_COURSE = SettingsUtils.getValue("WOORDERBYCOURSE",false);
		SKIP_ZERO_ITEM = SettingsUtils.getValue("SKIPZEROITEM",true);
		SKIP_ZERO_INVOICE = SettingsUtils.getValue("SKIPZEROINVOICE",true);
		
		qrcode = SettingsUtils.getString("PRINTQR", "");
		qrcode2 = SettingsUtils.getString("PRINTQRSHOW","");
		
		// For one currency setting the receipt date switches from day-first to month-first order
		// and DFW is replaced as well.
		if(ePOSApplication.currency.getCode().equalsIgnoreCase("")){
			DF = new SimpleDateFormat("MM/dd/yyyy HH:mm");
			DFW = new SimpleDateFormat(""); 
		}
		
		// Quick voids default to hidden and ordinary voids to shown on the receipt.
		PRINT_QUICK_VOID = SettingsUtils
				.getValue("PRINTQVOID", false);
		PRINT_VOID = SettingsUtils
				.getValue("PRINTVOID", true);
	}

	/**
	 * Three-column HTML row: the left text is right-aligned, the middle span sits at the .t1
	 * offset and the right span at the .t2 offset defined in the page style of getHtmlPrint.
	 */
	public String getLine(String left, String middle, String right){
		return  "<p><span class='f1 right'>"+ left+ "</span><span class='f1 t1'>"+ middle+ "</span><span class='f1 t2 right'>"+  right+  "</span></p>";
	} 
	public String getEmptyLine() {
		return  "";
	}
	/**
	 * Horizontal rule used as the separator in the HTML receipt.
	 */
	public String getLine() {
		return  "<hr style='border: 1px solid black;line-height:50%;'/>";
	}
	  
	/**
	 * Wraps text in an element with the given tag and the center or left class; the one-argument
	 * forms pass an empty tag name.
	 */
	public String centerString(String s){return centerString("", s);}
	public String centerString(String tag, String s){return "<"+tag+" class='center'>"+ s+ "</"+tag+">";} 
	public String normalString(String s){return normalString("", s);}
	public String normalString(String tag, String s){return "<"+tag+" class='left'>"+ s+ "</"+tag+">";} 
	/**
	 * Two-column HTML row: label at the left, value right-aligned at the .t2 offset.
	 */
	public String getLine(String label, String value){
		return  "<p><span class='f1'>"+ label+  "</span><span class='f1 t2 right'>"+  value+  "</span></p>";
	}  
	

	/**
	 * Builds the receipt as one HTML document for printOrderP: header messages, order details,
	 * items, subtotal, financials, tenders, optional VAT block and footer messages, in that order.
	 * Fragments are collected in a list and joined at the end; if any step throws, the exception
	 * is dropped and whatever was collected so far is returned, possibly without the closing tags.
	 */
	public String getHtmlPrint(Order order) {
		String html = "";
		
		// Must run before the item loop below, which consumes the combined map.
		this.combineItem(order);
		List<String> page = new ArrayList<String>();
		try{
			// Style header: the absolute offsets .t1 (50px) and .t2 (400px) place the middle and
			// right columns of the getLine rows.
			page.add("<html><head><style>h1 {color:black;}h2 {color:black;line-height:60%;}p {color:black;line-height:60%;font-size:26px}.f1 {font-size:26px}.t1 {position:absolute;left:50px;}.t2 {position:absolute;left:400px;}.center {text-align:center;}.right {text-align:right;}</style><body>");
			
			// Refunds get a centered REFUND banner above the header.
			if(order.is_refund){
				page.add(getEmptyLine());
				page.add(getEmptyLine());
				page.add(centerString("","REFUND"));
			}
			page.add(getEmptyLine());
			// Each of the nine top messages is added only when set and non-empty; a null
			// sysPrinter skips them all.
			if(sysPrinter!=null){
				if(sysPrinter.topMess1Text !=null &&
					sysPrinter.topMess1Text.length()>0){
					page.add(centerString("",sysPrinter.topMess1Text));
				}
			}
			if(sysPrinter!=null){
				if(sysPrinter.topMess2Text !=null &&
					sysPrinter.topMess2Text.length()>0){
					page.add(centerString(sysPrinter.topMess2Text));
				}
			}
			if(sysPrinter!=null){
				if(sysPrinter.topMess3Text !=null &&
					sysPrinter.topMess3Text.length()>0){
					page.add(centerString(sysPrinter.topMess3Text));
				}
			}
			//line 4
			if(sysPrinter!=null){
				if(sysPrinter.topMess4Text !=null &&
					sysPrinter.topMess4Text.length()>0){
					page.add(centerString(sysPrinter.topMess4Text));
				}
			}
			//line 5
			if(sysPrinter!=null){
				if(sysPrinter.topMess5Text !=null &&
					sysPrinter.topMess5Text.length()>0){
					page.add(centerString(sysPrinter.topMess5Text));
				}
			}
			//line 6 
			if(sysPrinter!=null){
				if(sysPrinter.topMess6Text !=null &&
					sysPrinter.topMess6Text.length()>0){
					page.add(centerString(sysPrinter.topMess6Text));
				}
			}
			//line 7
			if(sysPrinter!=null){
				if(sysPrinter.topMess7Text !=null &&
					sysPrinter.topMess7Text.length()>0){
					page.add(centerString(sysPrinter.topMess7Text));
				}
			}
			//line 8 
			if(sysPrinter!=null){
				if(sysPrinter.topMess8Text !=null &&
					sysPrinter.topMess8Text.length()>0){
					page.add(centerString(sysPrinter.topMess8Text));
				}
			}
			//line 9	
			if(sysPrinter!=null){
				if(sysPrinter.topMess9Text !=null &&
					sysPrinter.topMess9Text.length()>0){
					page.add(centerString(sysPrinter.topMess9Text));
				}
			}
			
			// Tab and table lines appear only for non-empty names.
			if(order.tabName!=null){
				if(order.tabName.length()>0){
					page.add(normalString("Tab: "+order.tabName));
				}
			}
			if(order.tableName!=null){
				if(order.tableName.length()>0){
					page.add(normalString("Table: "+order.tableName));
				}
			}

			page.add(  normalString( "Store:"+ePOSApplication.WBO_SITE_NAME+" "+ePOSApplication.WBO_STORE_NUMBER+
					" Station:"+ePOSApplication.termID));
			
			// Closed orders print their close time; open ones print the current time.
			if(order.closeTime!=null)
				page.add(  normalString(" Date:"+DF.format(order.closeTime)));
			else
				page.add(  normalString(" Date:"+DF.format(new Date())));

			// Guests are shown whenever either name is non-null, even if it is empty.
			if(order.tableName!=null||
					order.tabName!=null){
				 page.add(   normalString( " Guests: "+ order.guests));
			}

			page.add(   normalString( " Check:"+ order.id));
			page.add(   normalString( " Server:"+ ePOSApplication.employee.FirstName+" "+
						(ePOSApplication.employee.LastName==null?"":ePOSApplication.employee.LastName)));
			page.add(getLine());
			page.add(getEmptyLine());

			List<Orderitem> orderitems = order.orderitems;
			// A bar tab with no items left is marked as voided; the loop below then adds nothing.
			if(order.orderType==Order.BAR_TAB_TYPE && orderitems.size() == 0){
				page.add(normalString("Item(s) Voided!" ));
			}
			for (int i = 0; i < orderitems.size(); i++) {
				Orderitem o = orderitems.get(i);  
				double qty = o.qty;
				PLU p;
				// Combinable items print once with their summed quantity: the first line for an
				// itemID takes the total from combined and marks it -1, later lines with that
				// itemID are skipped. Example: lines of item 9 with qty 2 and 1 give combined 9 ->
				// 3, so the first line prints 3 with price 3 x unit price and the second is
				// dropped.
				if (isCombinable(o)) {
					Double q = combined.get(o.itemID);
					if (q > 0) {
						qty = q;
						combined.put(o.itemID, -1D);
					} else
						continue;
				}

				p = DataSource.getItem(o.itemID);
				// With a non-zero order language and a known PLU, the PLU's barCode field text is
				// shown in place of the item name.
				String dis = order.language==0||p==null?o.name:p.barCode;		
				page.add(getLine(StringUtil.rightAdjust(getQty(qty), 3)+" ",  dis ,
						ePOSApplication.currency.getDF().format(qty*o.price)));

				
				// Unless the currency code matches the tested code, a barcode line follows: the
				// BarcodeMap entry for the PLU if present, otherwise the part of barCode before
				// the first colon.
				if (p != null && p.barCode != null
						&& !ePOSApplication.currency.getCode().equalsIgnoreCase("")) {
					try{
						if(BarcodeMap.pluMap.containsKey(p.id)){
							page.add(normalString(  "  "+BarcodeMap.pluMap.get(p.id)));
						}else{
							page.add(normalString( "  "+p.barCode.split(":")[0]));
						}
					}catch(Exception e){
						page.add(normalString( "  "+BarcodeMap.pluMap.get(p.id)));
					}
				}
				
				// Item discounts get their own label and amount row.
				if (o.discAmount!=0) {
					String discName = o.discName;
					page.add("");
					
					page.add(getLine(discName, ePOSApplication.currency.getDF().format(o.discAmount)));
				}
			}
			
			page.add(getLine());
			// Sub Total, then one row per order financial, each amount computed by
			// calcTotal(order).
			page.add(getLine("Sub Total: ", ePOSApplication.currency.getDF().format(order.getSubTotal())));
			List<OrderFinancial> financials = order.orderFinancials;
			for (int i = 0; i < financials.size(); i++) {
				OrderFinancial financial = financials.get(i);
				page.add( getLine(financial.name, ePOSApplication.currency.getDF().format(financial.calcTotal(order)))); 
			}
			
			// The grand total row is added only when at least one financial exists.
			if (order.orderFinancials.size() != 0) {
				page.add(getLine("Total: ", ePOSApplication.currency.getDF().format(order.getTotal(false))));
				page.add(getEmptyLine());
			}
			
			List<OrderTender> tenders = order.orderTenders;
			for (int i = 0; i < tenders.size(); i++) {
				OrderTender tender = tenders.get(i);
				// Zero-amount tenders are left off.
				if (tender.total == 0)
					continue;				
				byte c = tender.name.length() > 0 ? tender.name.getBytes(encoding)[0] : 0;
				page.add( getLine(tender.name,  ePOSApplication.currency.getDF().format(tender.total)
				));
				
				// A tender's sn text is split on commas and each part is added as a bare fragment
				// of its own.
				if(tender.sn!=null && tender.sn.length()>0){					
					String[] s = tender.sn.split(",");
					for(int k=0;k<s.length;k++){
						page.add(s[k]);
					}
				}
				
			}

			page.add(getEmptyLine());
			// With PRINT_VAT_ON_BILL, vatable, net and VAT totals are added; the first label
			// depends on the currency code.
			if (ePOSApplication.PRINT_VAT_ON_BILL) {
				if (ePOSApplication.currency.getCode().equalsIgnoreCase("")) {
					page.add(normalString("Total   :" +
							StringUtil.rightAdjust(EF.format(order.getVatable()), PRICE_DIGIT-4) ));
				} else {
					page.add(normalString("Vatable Amt :" +
							StringUtil.rightAdjust(EF.format(order.getVatable()), PRICE_DIGIT-4) ));
				}
				page.add(normalString( "Net Total   :" +
						StringUtil.rightAdjust(EF.format(order.getNetTotal()), PRICE_DIGIT-4) ));
				page.add(normalString( "" +
						StringUtil.rightAdjust(EF.format(order.getVATTotal()), PRICE_DIGIT-4) ));
				page.add(getEmptyLine());
			}
			
			page.add(getEmptyLine()); 
			page.add(getEmptyLine()); 
			page.add(getEmptyLine()); 
			
			
			// Nine optional bottom messages close the page, under the same rules as the top ones.
			if(sysPrinter!=null){
				if(sysPrinter.botMess1Text !=null &&
					sysPrinter.botMess1Text.length()>0){
					page.add(centerString(sysPrinter.botMess1Text));
				}
			}
			if(sysPrinter!=null){
				if(sysPrinter.botMess2Text !=null &&
					sysPrinter.botMess2Text.length()>0){
					page.add(centerString(sysPrinter.botMess2Text));
				}
			}
			if(sysPrinter!=null){
				if(sysPrinter.botMess3Text !=null &&
					sysPrinter.botMess3Text.length()>0){
					page.add(centerString(sysPrinter.botMess3Text));
				}
			}
			//line 4
			if(sysPrinter!=null){
				if(sysPrinter.botMess4Text !=null &&
					sysPrinter.botMess4Text.length()>0){
					page.add(centerString(sysPrinter.botMess4Text));
				}
			}
			//line 5
			if(sysPrinter!=null){
				if(sysPrinter.botMess5Text !=null &&
					sysPrinter.botMess5Text.length()>0){
					page.add(centerString(sysPrinter.botMess5Text));
				}
			}
			//line 6 
			if(sysPrinter!=null){
				if(sysPrinter.botMess6Text !=null &&
					sysPrinter.botMess6Text.length()>0){
					page.add(centerString(sysPrinter.botMess6Text));
				}
			}
			//line 7
			if(sysPrinter!=null){
				if(sysPrinter.botMess7Text !=null &&
					sysPrinter.botMess7Text.length()>0){
					page.add(centerString(sysPrinter.botMess7Text));
				}
			}
			//line 8 
			if(sysPrinter!=null){
				if(sysPrinter.botMess8Text !=null &&
					sysPrinter.botMess8Text.length()>0){
					page.add(centerString(sysPrinter.botMess8Text));
				}
			}
			//line 9	
			if(sysPrinter!=null){
				if(sysPrinter.botMess9Text !=null &&
					sysPrinter.botMess9Text.length()>0){
					page.add(centerString(sysPrinter.botMess9Text));
				}
			} 
			
			page.add("</body></html>"); 
			

		}catch (Exception e) {
			
		}
		
		// Fragments are concatenated in order; after a failure above this still returns the
		// partial page.
		for(int k=0;k<page.size();k++){
			html += page.get(k);
		}
		return html;
	}
	
	/**
	 * Renders the HTML through Html2Bitmap using the application context; printOrderP then
	 * compresses the bitmap and converts it to raster bytes.
	 */
	private Bitmap getBitmap(String html){
		return new Html2Bitmap.Builder()
				.setContext(ePOSApplication.context)
				.setContent(WebViewContent.html(html))
				.build()
				.getBitmap();
	}

	/**
	 * Clears and refills the combined map, adding each combinable line's qty to the total for its
	 * itemID. Example: item 5 lines of qty 1 and 2 plus a discounted line of qty 1 give 5 -> 3,
	 * since the discounted line is not combinable and prints on its own.
	 */
	protected void combineItem(Order order) {
		combined.clear();
		List<Orderitem> orderitems = order.orderitems;
		for (int i = 0; i < orderitems.size(); i++) {
			Orderitem o = orderitems.get(i);
			if (isCombinable(o)) {
				// The first line of an itemID starts its total; later ones add to it.
				Double q = combined.get(o.itemID);
				if (q == null) {
					combined.put(o.itemID, o.qty);
				} else {
					combined.put(o.itemID, q + o.qty);
				}
			}
		}
	}

	/**
	 * Decides whether a line may be merged with other lines of the same item. Only plain lines
	 * qualify: not in kiosk mode, not an open-price PLU, top level, no discount, positive qty,
	 * non-negative line total, not weighed, not part of a promotion and without sub-items.
	 */
	protected boolean isCombinable(Orderitem o) {
		if(ePOSApplication.KIOSK_MODE) return false;
		PLU p = DataSource.getItem(o.itemID);
		// openPrice is a nullable Boolean, so null counts as not open-priced.
		if(p!=null && p.openPrice!=null && p.openPrice){ 
			return false;
		}
		if(o.modifierLevel!=0) return false;
		
		return(o.discAmount==0 && o.qty > 0 && o.linetotal >= 0 && o.weight == 0 && o.modifierLevel == 0 && 
				!o.checkStatus(Orderitem.PROMOTION_MAIN) &&
				!o.checkStatus(Orderitem.PROMOTION_SET) &&
				o.getSubitem().size()==0);
	}
	
	/**
	 * Dispatches one ToPrint job. An order without an id first gets one from DBService so every
	 * printout can show it. Invoice modes print the receipt plus EXTRA_COPY copies, PRINT_CALLNO
	 * prints or merely assigns a call number, and work-order modes route items and voids to
	 * kitchen printers; PRINT_BOTH runs both the invoice and the work-order part.
	 */
	@Override
	public void handle(final Object job) {
		ToPrint print = (ToPrint) job;
		Order order = print.order;
		// If id allocation fails the stack trace is printed and printing continues with a null id.
		if(order.id == null){
			try{
				order.id = (Long) DBService.getInstance().execute(DBServiceType.NEW_ORDER_ID, null);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		if (print.mode == PrintMode.PRINT_BOTH
				|| print.mode == PrintMode.PRINT_INVOICE) {
			// USB or Bluetooth printers use the narrow layout, which has no gift or picture
			// variant and is repeated unchanged for extra copies.
			if(HardwareManager.USB || HardwareManager.BT){
				Log.e("","print58");
				printOrder58(order);
				if(ePOSApplication.EXTRA_COPY > 0){
					for (int i = 0; i < ePOSApplication.EXTRA_COPY; i++) {
						printOrder58(order);
					}
				}
			}else{
				// needKickDrawer is cleared so a previous job's tender cannot open the drawer.
				needKickDrawer = false;
				if(PICTURE_MODE){		
					printOrderP(order);
				}else if(print.isGiftMode){
					printGift(order);
				}else{
					printOrderB(order, false);
				}
				// Copies pass copy=true, so they neither set needKickDrawer nor kick the drawer;
				// they are standard receipts even after a gift or picture receipt.
				if(ePOSApplication.EXTRA_COPY > 0){
					needKickDrawer = false;
					for (int i = 0; i < ePOSApplication.EXTRA_COPY; i++) {
						printOrderB(order, true);
					}
				}
			}
			
									
		}
		
		// Without a call-number ticket the number is still assigned to the order by getCallNO, so
		// later work orders can show it.
		if(print.mode == PrintMode.PRINT_CALLNO){
			if(ePOSApplication.PRINT_CALL_NO_TICKET){
				printCallNO(order);
			}else{
				getCallNO(order);
			}
		}
		if (print.mode == PrintMode.PRINT_BOTH
				|| print.mode == PrintMode.PRINT_WORK_ORDER) {
			// New items go to kitchen printers before the void tickets.
			printWO(order, print.orderitems);
			printVoids(order, print.orderVoids);
			
		}
	}
	/**
	 * Picture-mode receipt: the HTML from getHtmlPrint is rendered, compressed and sent as a
	 * raster image after init, bold, feed and center commands. Failures are dropped without
	 * output.
	 */
	private void printOrderP(Order order) {
		try {
			
			List<byte[]> page2 = new ArrayList<byte[]>();
			page2.add(ESCUtil.init_printer());
			page2.add(ESCUtil.boldOn());
			page2.add(ESCUtil.nextLine(5));
			page2.add(  ESCUtil.alignCenter());
			page2.add(draw2PxPoint(compressPic( getBitmap( getHtmlPrint(order)))) );
			
			// Same empty device string as the other receipt builders; kitchen tickets pass a
			// device key instead.
			HardwareManager.getHM(ePOSApplication.context).writeSlowly(page2, "");
	
		} catch (Exception e) {
		}
	}
	
	/**
	 * Standard receipt without extra text lines.
	 */
	protected void printOrderB(Order order, boolean copy){
		printOrderB(order, copy, null);
	}
	
	/**
	 * Builds and sends the standard receipt. Zero-subtotal orders are skipped when
	 * SKIP_ZERO_INVOICE is set, before serviceRound is incremented. The page is assembled inside
	 * one try block and writeSlowly runs after it, so a failure partway sends what has been built
	 * so far. extraTexts, when given, are printed left-aligned before the footer messages.
	 */
	protected void printOrderB(Order order, boolean copy, List<String> extraTexts){
		if(SKIP_ZERO_INVOICE 
				&& order.getSubTotal() == 0) return;
		// serviceRound is incremented for every printed receipt, copies included.
		order.serviceRound += 1;
		List<byte[]> page = new ArrayList<byte[]>();
		try {
			// setPrintStatus is an empty hook here; combineItem then primes the combined map for
			// the item loop.
			setPrintStatus(order);
			this.combineItem(order); 
			
			// After init, two currency settings each select a matching code page command.
			page.add(ESCUtil.init_printer());
			if(ePOSApplication.currency.getCode().equalsIgnoreCase("")){
				page.add(ESCUtil.SELECT_EURO_CODE);
			}else if(ePOSApplication.currency.getCode().equalsIgnoreCase("")){
				page.add(ESCUtil.SELECT_POUND_CODE);
			}
			page.add(ESCUtil.boldOff());
			page.add(ESCUtil.nextLine(5));
			page.add("".getBytes());
			page.add(ESCUtil.alignCenter());
			// When call numbers are on, the number is fetched or allocated and printed near the
			// top; a failure only prints a stack trace.
			if(ePOSApplication.PRINT_CALL_NO){
				try{
					page.add("".getBytes());
					page.add((""+getCallNO(order)+"\n").getBytes(encoding));
					page.add("".getBytes());
				}catch(Exception e){
					e.printStackTrace();
				}
			}
				
				// The logo lookup tries the fixed file path first and a second path next, and runs
				// only while the cached bytes are empty.
				if (logobyte.length == 0) {
					File f = new File("/sdcard/wbo/out/receiptlogo.jpg");
					File f2 = new File("");

					if (!f.exists()) {
						if (f2.exists())
							f = f2;
						else
							f = null;
					}
					if (f != null && f.exists()) {
						Bitmap logo = BitmapFactory.decodeFile(f.getAbsolutePath());
						// Logos wider than 500 pixels are replaced by a 'Logo Too BIG' text line,
						// and that text is what gets cached.
						if(logo != null && logo.getWidth()>500){
							logobyte = "Logo Too BIG\n".getBytes();
						}else if(logo != null){
							logobyte = draw2PxPoint(compressPic(logo));
						}
					}
				}
				
				// Empty when no logo file was found, which prints nothing.
				page.add(logobyte);				
				if(order.is_refund){
					page.add(("\n\nREFUND\n").getBytes(encoding));
				}
				
				// Header messages print at size 1, centered, in the handler's encoding.
				page.add(ESCUtil.fontSizeSetBig(1));

				page.add(("\n").getBytes(encoding));
				page.add(ESCUtil.alignCenter());

				if (sysPrinter != null) {
					if (sysPrinter.topMess1Text != null && sysPrinter.topMess1Text.length() > 0) {
						page.add((sysPrinter.topMess1Text + "\n").getBytes(encoding));
					}
				}
				
				if (sysPrinter != null) {
					if (sysPrinter.topMess2Text != null && sysPrinter.topMess2Text.length() > 0) {
						page.add((sysPrinter.topMess2Text + "\n").getBytes(encoding));
					}
				}

				if (sysPrinter != null) {
					if (sysPrinter.topMess3Text != null && sysPrinter.topMess3Text.length() > 0) {
						page.add((sysPrinter.topMess3Text + "\n").getBytes(encoding));
					}
				}

				if (sysPrinter != null) {
					if (sysPrinter.topMess4Text != null && sysPrinter.topMess4Text.length() > 0) {
						page.add((sysPrinter.topMess4Text + "\n").getBytes(encoding));
					}
				}

				if (sysPrinter != null) {
					if (sysPrinter.topMess5Text != null && sysPrinter.topMess5Text.length() > 0) {
						page.add((sysPrinter.topMess5Text + "\n").getBytes(encoding));
					}
				}

				if (sysPrinter != null) {
					if (sysPrinter.topMess6Text != null && sysPrinter.topMess6Text.length() > 0) {
						page.add((sysPrinter.topMess6Text + "\n").getBytes(encoding));
					}
				}

				if (sysPrinter != null) {
					if (sysPrinter.topMess7Text != null && sysPrinter.topMess7Text.length() > 0) {
						page.add((sysPrinter.topMess7Text + "\n").getBytes(encoding));
					}
				}

				if (sysPrinter != null) {
					if (sysPrinter.topMess8Text != null && sysPrinter.topMess8Text.length() > 0) {
						page.add((sysPrinter.topMess8Text + "\n").getBytes(encoding));
					}
				}

				if (sysPrinter != null) {
					if (sysPrinter.topMess9Text != null && sysPrinter.topMess9Text.length() > 0) {
						page.add((sysPrinter.topMess9Text + "\n").getBytes(encoding));
					}
				}

			page.add(ESCUtil.alignCenter());
			
			// add table name
			if (order.tabName != null) {
				if (order.tabName.length() > 0) {
					page.add(ESCUtil.fontSizeSetBig(4));
					page.add(("Tab: " + order.tabName + "\n").getBytes(encoding));
					page.add(ESCUtil.fontSizeSetBig(1));
				}
			}
			// The table line also requires PrintConfig.PRINT_TABLE_NUMBER; the tab line does not.
			if (order.tableName != null) {
				if (order.tableName.length() > 0&&PrintConfig.PRINT_TABLE_NUMBER) {
					page.add(ESCUtil.fontSizeSetBig(4));
					page.add(("Table: " + order.tableName + "\n").getBytes(encoding));
					page.add(ESCUtil.fontSizeSetBig(1));
				}
			}

			// The store and station line is encoded with the platform default charset rather than
			// the handler encoding.
			page.add(("" +
					"Store:"+ePOSApplication.WBO_SITE_NAME+" "+ePOSApplication.WBO_STORE_NUMBER+
					" Station:"+ePOSApplication.termID+
					"\n").getBytes());

			if(order.closeTime!=null)
				page.add((" Date:"+DF.format(order.closeTime)+"\n").getBytes(encoding));
			else
				page.add((" Date:"+DF.format(new Date())+"\n").getBytes(encoding));

			
			if(PrintConfig.PRINT_GUEST_NUMBER && (order.tableName!=null||
					order.tabName!=null)){
				page.add((" Guests: "+ order.guests+"\n").getBytes(encoding));
			}
			
			
			// The check line has no newline of its own, so the next printed text follows on the
			// same line.
			if(PrintConfig.PRINT_CHECK_NUMBER)
				page.add(("" +
						" Check:" + order.getID()).getBytes());
			if(PrintConfig.PRINT_USER_NAME){
				page.add(("" +
						" Server:"+ ePOSApplication.employee.FirstName+" "+
						(ePOSApplication.employee.LastName==null?"":ePOSApplication.employee.LastName)+
						"\n").getBytes(encoding));
			}

			// Underline is switched on and straight off, then a 21-dash rule is printed at size 3
			// before returning to size 1 for the items.
			page.add(ESCUtil.alignLeft());
			page.add(ESCUtil.underlineWithTwoDotWidthOn());
			page.add(ESCUtil.underlineOff());
			page.add(ESCUtil.boldOn());
			page.add(ESCUtil.fontSizeSetBig(3));
			page.add(ESCUtil.boldOff());
			page.add(StringUtil.leftAdjust("-", 21, "-").getBytes());
			page.add(ESCUtil.nextLine(1));
			page.add(ESCUtil.fontSizeSetBig(1));

			List<Orderitem> orderitems = order.orderitems;
			if(order.orderType==Order.BAR_TAB_TYPE && orderitems.size() == 0){
				page.add(ESCUtil.fontSizeSetBig(1));
				page.add(  ESCUtil.alignCenter());
				page.add("Item(s) Voided!\n" .getBytes(encoding));
				page.add(  ESCUtil.alignLeft());
			}
			for (int i = 0; i < orderitems.size(); i++) {
				Orderitem o = orderitems.get(i);
				// Outside kiosk mode lines with modifierLevel above 0 are skipped here; sub-items
				// are printed under their parent further down.
				if (!ePOSApplication.KIOSK_MODE && o.modifierLevel > 0)
					continue;
				// For one currency code, zero-priced lines are left off the receipt.
				if (ePOSApplication.currency.getCode().equalsIgnoreCase("") && o.price==0)
					continue;
				double qty = o.qty;
				PLU p;
				// Same combine-once rule as in getHtmlPrint: the first line prints the summed qty
				// and later lines of that itemID are skipped.
				if (isCombinable(o)) {
					Double q = combined.get(o.itemID);
					if (q > 0) {
						qty = q;
						combined.put(o.itemID, -1D);
					} else
						continue;
				}
				
				page.add(ESCUtil.fontSizeSetBig(1));
				page.add( ESCUtil.alignLeft());
				
				// Quantity via getQty, which drops a whole number's fraction, so 2.0 prints as 2
				// and 1.5 as 1.5.
				if(o.modifierLevel == 0){
					page.add(getQty(qty).getBytes());
				}

				// The name column starts at cursor 56 and the name is padded to 28 characters
				// before the price column.
				page.add(BytesUtil.setCusorPosition(56));
				p = DataSource.getItem(o.itemID);
				String dis = order.language==0||p==null?o.name:p.barCode;
				page.add(StringUtil.leftAdjust(dis, 28).getBytes(Charset.forName(encoding)));
				// Price column for this layout; the totals below are placed at PRICE_POSITION -
				// 140, that is 360 - 140 = 220.
				PRICE_POSITION = 400-40;
				
				// With promotions on and retail prices hidden, a promotion main line shows its
				// item total instead of qty times unit price.
				if(PromotionManager.getInstance().HAVE_PROMOTION && 
						!PromotionManager.getInstance().PRINT_PROMOTION_RETAIL && 
						o.checkStatus(Orderitem.PROMOTION_MAIN)){
					page.add(BytesUtil.setCusorPosition(PRICE_POSITION));
					page.add((StringUtil.rightAdjust(ePOSApplication.currency.getDF().format(o.getItemTotal()), PRICE_DIGIT) + "\n").getBytes(encoding));
				}else{
					page.add(BytesUtil.setCusorPosition(PRICE_POSITION));
					page.add((StringUtil.rightAdjust(ePOSApplication.currency.getDF().format(qty*o.price), PRICE_DIGIT) + "\n").getBytes(encoding));
				}
				// Sub-items print indented with their own qty and price. x is qty times price; a
				// zero x line is hidden when SKIP_ZERO_ITEM is set, and promotion set members show
				// no price when retail prices are hidden.
				List<Orderitem> items = o.getSubitem();
				for (int k=0;k<items.size();k++) {
					Orderitem oo = items.get(k);
					p = DataSource.getItem(oo.itemID);
					double nll = oo.price ;
					double x = oo.qty * nll;
					if(x != 0 || !SKIP_ZERO_ITEM){
						dis = order.language==0||p==null?oo.name:p.barCode;
						
						page.add((
								"    "
										+ StringUtil.rightAdjust((int) oo.qty + "", 3) + " "
										+ dis
										).getBytes(Charset.forName(encoding)));
						if(PromotionManager.getInstance().HAVE_PROMOTION && 
								!PromotionManager.getInstance().PRINT_PROMOTION_RETAIL && 
								oo.checkStatus(Orderitem.PROMOTION_SET)){
							x = 0;
						}
						
						// Only a non-zero amount is printed at the price column; otherwise the
						// line just ends.
						if (x != 0) {
							PRICE_POSITION = 400-40;
							page.add(BytesUtil.setCusorPosition(360));
							page.add((StringUtil.rightAdjust(ePOSApplication.currency.getDF().format(x), PRICE_DIGIT) + "\n").getBytes(encoding));
						}else{
							
							page.add(("\n").getBytes(encoding));
						}
						
					}
					
					// The sub-item barcode line, at cursor 92, follows the same
					// BarcodeMap-then-barCode rule; if that throws, the whole barCode text is
					// printed.
					if (p != null && p.barCode != null
							&& !ePOSApplication.currency.getCode().equalsIgnoreCase("")) {
						page.add(BytesUtil.setCusorPosition(92));
						try{
							if(BarcodeMap.pluMap.containsKey(p.id)){
								page.add((BarcodeMap.pluMap.get(p.id)+"\n").getBytes(encoding));
							}else{
								page.add((p.barCode.split(":")[0]+"\n").getBytes(encoding));
							}
						}catch(Exception e){
							page.add((p.barCode+"\n").getBytes(encoding));
						}
					}
					
					Log.e("","discamt > "+o.name+" "+o.discAmount);
					// A discounted sub-item gets its discount name at 90 and the amount at the
					// price column.
					if (oo.discAmount!=0) {
						page.add(ESCUtil.fontSizeSetBig(1));
						page.add(ESCUtil.alignLeft());
						page.add("".getBytes());
						page.add(BytesUtil.setCusorPosition(90));
						page.add(  oo.discName.getBytes(encoding));

						page.add(BytesUtil.setCusorPosition(PRICE_POSITION));
						page.add( (StringUtil.rightAdjust("" + ePOSApplication.currency.getDF().format(oo.discAmount), PRICE_DIGIT ) + "\n").getBytes(encoding));
					}
					
					if(o.remark!=null&&o.remark.length()>0){
						page.add(BytesUtil.setCusorPosition(92));
						page.add((o.remark+"\n").getBytes(encoding));
					}
				}
				// p is fetched again for the parent because the sub-item loop reused the variable.
				p = DataSource.getItem(o.itemID);
				// Weighed lines add a detail line with the weight and the current price level's
				// unit price for the PLU.
				if(o.weight>0){
					page.add( BytesUtil.setCusorPosition(56));
					String nn = "( "+
							o.weight+ ""
							+ePOSApplication.currency.getDF().format(PriceLevelManager.getInstance().getPrice(p))+")";
					page.add((nn+"\n").getBytes(encoding));
				}
				
				// Promotion main lines get no barcode line; otherwise the same barcode rule
				// applies at cursor 56.
				if(PromotionManager.getInstance().HAVE_PROMOTION && o.checkStatus(Orderitem.PROMOTION_MAIN)){
					System.out.println("skip bar code");
				}else if (p != null && p.barCode != null
						&& !ePOSApplication.currency.getCode().equalsIgnoreCase("")) {
					page.add(BytesUtil.setCusorPosition(56));
					try{
						if(BarcodeMap.pluMap.containsKey(p.id)){
							page.add((BarcodeMap.pluMap.get(p.id)+"\n").getBytes(encoding));
						}else{
							page.add((p.barCode.split(":")[0]+"\n").getBytes(encoding));
						}
					}catch(Exception e){
						page.add((p.barCode+"\n").getBytes(encoding));
					}
				}
				// Line discount with its name at 56 and amount at the price column.
				if (o.discAmount!=0) {
					page.add(ESCUtil.fontSizeSetBig(1));
					page.add(ESCUtil.alignLeft());
					page.add("".getBytes());
					page.add(BytesUtil.setCusorPosition(56));
					page.add( o.discName.getBytes(encoding));

					page.add(BytesUtil.setCusorPosition(PRICE_POSITION));
					page.add( (StringUtil.rightAdjust("" + ePOSApplication.currency.getDF().format(o.discAmount), PRICE_DIGIT) + "\n").getBytes(encoding));
				}
				
				if(o.remark!=null&&o.remark.length()>0){
					page.add(ESCUtil.fontSizeSetBig(1));
					page.add(ESCUtil.alignLeft());
					page.add(BytesUtil.setCusorPosition(56));
					page.add((o.remark+"\n").getBytes(encoding));
				}
				// Adds refund or exchange reason lines encoded in the line's serviceRound.
				handleExchangeAndRefund(o, page, false);
			}
			
			// Closing rule, then Sub Total at size 3; one currency code labels it Total instead.
			page.add(ESCUtil.fontSizeSetBig(3));
			page.add(StringUtil.centerAdjust("-", 21, "-").getBytes());
			page.add(ESCUtil.boldOn());

			page.add(ESCUtil.nextLine(1));
			page.add(ESCUtil.fontSizeSetBig(3));
			if(ePOSApplication.currency.getCode().equalsIgnoreCase("")){
				page.add( (StringUtil.leftAdjust("Total: ", 12)).getBytes());
			}else
				page.add( (StringUtil.leftAdjust("Sub Total: ", 12)).getBytes());
			page.add(BytesUtil.setCusorPosition(PRICE_POSITION - 140));
			page.add((StringUtil.rightAdjust("" + ePOSApplication.currency.getDF().format(order.getSubTotal()), PRICE_DIGIT) + "\n").getBytes());

			// Financials print their name padded to 30 at size 2 and the amount at size 3; names
			// of up to 10 characters get 'name: ', longer ones 'name : '. A non-empty financial sn
			// is printed on the next line.
			List<OrderFinancial> financials = order.orderFinancials;
			for (int i = 0; i < financials.size(); i++) {
				OrderFinancial financial = financials.get(i);
				if(financial.name.length() <= 10){
					page.add(ESCUtil.fontSizeSetBig(2));
					page.add((StringUtil.leftAdjust(financial.name + ": ", 30)).getBytes(encoding));
				}else{
					page.add(ESCUtil.fontSizeSetBig(2));
					page.add((StringUtil.leftAdjust(financial.name + " : ", 30)).getBytes(encoding));
				}
				page.add(ESCUtil.fontSizeSetBig(3));
				page.add(BytesUtil.setCusorPosition(PRICE_POSITION - 140));
				page.add((StringUtil.rightAdjust("" + ePOSApplication.currency.getDF().format(financial.calcTotal(order)),
						PRICE_DIGIT) + "\n").getBytes());
				String sn = financial.sn;
				if(sn!=null&&sn.length()>0){
					page.add((financial.sn+"\n").getBytes());
				}
			}
			
			/*
			 * 
			 * tax
			 */
			List<OrderTax> ordertaxs = order.ordertaxs;
			// Total Tax is the sum of each OrderTax getCalcTotal and is shown only when that sum
			// is positive; taxes of 1.2 and 0.8 give one Total Tax line of 2.0 formatted by the
			// currency.
			double totaltax = 0D;
			for (int i=0;i<ordertaxs.size();i++){
				double x = ordertaxs.get(i).getCalcTotal();
				totaltax += x;
			}
			Log.e("USTAX","totaltax "+totaltax);
			if(totaltax > 0){
				page.add(ESCUtil.fontSizeSetBig(2));
				page.add((StringUtil.leftAdjust("Total Tax: ", 30)).getBytes(encoding));
				page.add(ESCUtil.fontSizeSetBig(3));
				page.add(BytesUtil.setCusorPosition(PRICE_POSITION - 140));
				page.add((StringUtil.rightAdjust("" + ePOSApplication.currency.getDF().format(totaltax), PRICE_DIGIT) + "\n").getBytes());
			}
			
			// Grand total row only when at least one financial exists.
			if (order.orderFinancials.size() != 0) {
				page.add("".getBytes());
				page.add( (StringUtil.leftAdjust("Total: ", 12)).getBytes(encoding));
				page.add(BytesUtil.setCusorPosition(PRICE_POSITION - 140));

				page.add((StringUtil.rightAdjust("" + ePOSApplication.currency.getDF().format(order.getTotal()),
						PRICE_DIGIT) + "\n").getBytes());
				page.add("".getBytes(encoding));
				page.add("\n".getBytes());
			}

			// The drawer check runs before the zero-total skip, so a zero tender whose media has
			// OpenDrawer still sets needKickDrawer. Copies never set it, and a failing media
			// lookup clears it.
			List<OrderTender> tenders = order.orderTenders;
			for (int i = 0; i < tenders.size(); i++) {
				OrderTender tender = tenders.get(i);
				try{
					Media m = DataSource.getMedia(tender.payID);
					if(!copy && m!=null && m.OpenDrawer!=null && m.OpenDrawer){
						needKickDrawer = true;
					}
				}catch(Exception e){
					needKickDrawer = false; 
				}
				if (tender.total == 0)
					continue;

				page.add(ESCUtil.fontSizeSetBig(3));
				byte c = tender.name.length() > 0 ? tender.name.getBytes()[0] : 0;
				
				page.add((StringUtil.leftAdjust(tender.name + ": ", 12)).getBytes(encoding));
				page.add(BytesUtil.setCusorPosition(PRICE_POSITION - 140));

				page.add( (StringUtil.rightAdjust("" + ePOSApplication.currency.getDF().format(tender.total),
						PRICE_DIGIT) + "\n").getBytes());
				
				// Only the part of sn before the first semicolon is printed.
				if(tender.sn!=null && tender.sn.length() > 0){
					page.add( (tender.sn.split(";")[0] + "\n").getBytes());
				}
				
				// A tender whose value exceeds 0.0000001 also prints that value formatted by EF
				// under the EURO label.
				if(tender.value!= null && tender.value>0.0000001){
					page.add((StringUtil.rightAdjust("EURO:" + EF.format(tender.value), 16)+"\n").getBytes());
				}
			}
			// The outstanding balance is printed only above 0.00001, so a leftover such as
			// 0.000001 from floating-point sums is not shown.
			if(order.getBalance() > 0.00001){
				page.add("\n".getBytes());
				page.add("".getBytes());
				page.add( (StringUtil.leftAdjust("Balance: ", 12)).getBytes(encoding));
				page.add(BytesUtil.setCusorPosition(PRICE_POSITION - 140));

				page.add((StringUtil.rightAdjust("" + ePOSApplication.currency.getDF().format(order.getBalance()),
						PRICE_DIGIT) + "\n").getBytes());
				page.add("".getBytes(encoding));
				page.add("\n".getBytes());
			}
			page.add("\n".getBytes());
			// For one currency code, an included-GST line shows the GST name, its rate as a whole
			// number and the amount from SGPUtils.getTaxString.
			if(ePOSApplication.currency.getCode().equalsIgnoreCase("")){
				Tax t = DataSource.GST;
				
				if(t!=null && t.Rate !=null && t.Rate.doubleValue()>0){
					page.add("\n".getBytes());
					page.add(ESCUtil.fontSizeSetBig(1));
					page.add((DataSource.GST.Name+"("+DataSource.GST.Rate.intValue()+"%) Included").getBytes());
					page.add(ESCUtil.fontSizeSetBig(3));
					page.add(BytesUtil.setCusorPosition(PRICE_POSITION - 140));
					page.add((StringUtil.rightAdjust("" + SGPUtils.getTaxString(order, DataSource.GST),PRICE_DIGIT) + "\n").getBytes());
					page.add("\n".getBytes());
				}
			}
			if(ePOSApplication.currency.getCode().equalsIgnoreCase("")){
				
				page.add("".getBytes());
				page.add(ESCUtil.alignLeft());
				
				page.add(ESCUtil.boldOn());
				
				// The VAT total is split between GST and QST in proportion to their rates: share =
				// VAT x rate / (GST rate + QST rate), a missing tax counting as rate 0. Example:
				// VAT 14.975 with rates 5 and 9.975 gives GST 5 and QST 9.975, each passed through
				// BeeScale.getValue.
				double gst = 0;
				double qst = 0;
				if(DataSource.GST!=null) gst = BeeScale.getValue(order.getVATTotal() * DataSource.GST.Rate.doubleValue() / ((DataSource.QST != null ? DataSource.QST.Rate.doubleValue() : 0)+DataSource.GST.Rate.doubleValue()));
				if(DataSource.QST!=null) qst = BeeScale.getValue(order.getVATTotal() * DataSource.QST.Rate.doubleValue() / (DataSource.QST.Rate.doubleValue()+(DataSource.GST != null ? DataSource.GST.Rate.doubleValue() : 0)));
				page.add((""+
				StringUtil.rightAdjust(EF.format(gst), 9)+"\n").getBytes());
				
				page.add((""+
				StringUtil.rightAdjust(EF.format(qst), 9)+"\n").getBytes());

				
				page.add("\n".getBytes());
				page.add(ESCUtil.boldOff());
			}
			// VAT on bill: one currency code prints the VAT contained in the inclusive total,
			// total x vat / (vat + 100), so 120 at 20 gives 20; other codes print vatable, net and
			// VAT totals with EF.
			if(ePOSApplication.PRINT_VAT_ON_BILL){
				if(ePOSApplication.currency.getCode().equalsIgnoreCase("")){				
					page.add("".getBytes());
					page.add(ESCUtil.alignLeft());
					page.add(("" + (int) ePOSApplication.vat + "% :").getBytes());
					page.add(BytesUtil.setCusorPosition(PRICE_POSITION - 140));

					page.add("".getBytes());
					page.add((StringUtil.rightAdjust(ePOSApplication.currency.getDF().format(BeeScale.getValue( 
							order.getTotal()*ePOSApplication.vat/(ePOSApplication.vat+100))), PRICE_DIGIT) + "\n").getBytes());
				} else {				
					page.add("".getBytes());
					page.add(ESCUtil.alignLeft());
					page.add(ESCUtil.boldOn());
					
					if(ePOSApplication.currency.getCode().equalsIgnoreCase("")){
						page.add(("Total       :" +
								StringUtil.rightAdjust(EF.format(order.getVatable()), 7)+"\n").getBytes());
					} else {
						page.add(("Vatable Amt :" +
								StringUtil.rightAdjust(EF.format(order.getVatable()), 7)+"\n").getBytes());
					}
					page.add(("Net Total   :" +
							StringUtil.rightAdjust(EF.format(order.getNetTotal()), 7)+"\n").getBytes());
					page.add(("" +
							StringUtil.rightAdjust(EF.format(order.getVATTotal()), 7)+"\n").getBytes());				

					page.add("\n".getBytes());
					page.add(ESCUtil.boldOff());
				}
			}
			
			
			
			
			Log.e("VOIDVOID",  PRINT_QUICK_VOID+" "+order.voids.size());
			// The void section appears when quick voids are enabled and one exists, or ordinary
			// voids are enabled and one exists. Entries with voidType 0 are printed only when
			// PRINT_QUICK_VOID is on; each gives reason, who and when, name, whole qty and line
			// total. A failing entry is skipped with a stack trace.
			if((PRINT_QUICK_VOID && order.getVoidCount(true) > 0) || (PRINT_VOID && order.getVoidCount(false) > 0)){
				page.add(ESCUtil.alignCenter());
				page.add("*** VOIDS ***\n".getBytes());
				page.add(ESCUtil.fontSizeSetBig(1));
				List<OrderVoidLog> ovl = order.voids;
				Log.e("VOIDVOID","total void "+order.voids.size());
				page.add(ESCUtil.alignLeft());
				for(int k=0;k<ovl.size();k++){
					try{
						OrderVoidLog o = ovl.get(k);
						Log.e("VOIDVOID",o.voidType+" "+o.name);
						if(o.voidType == 0 && !PRINT_QUICK_VOID)
							continue;
						page.add((o.voidReason+"\n").getBytes());
						page.add(("Void By:"+o.voidByName+" "+DF.format(o.voidTime)+"\n").getBytes());
						page.add((o.name+""+(int)o.qty+" "+
								ePOSApplication.currency.getDF().format(o.linetotal)+"\n").getBytes()); 
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			}
			
			page.add(ESCUtil.fontSizeSetBig(1));
			page.add(("").getBytes());
			page.add(ESCUtil.alignCenter());
			
			// Caller-supplied lines, one per entry, left-aligned between blank lines.
			if(extraTexts!=null&&extraTexts.size()>0){
				page.add(ESCUtil.fontSizeSetBig(1));
				page.add(ESCUtil.nextLine(1));
				page.add(ESCUtil.alignLeft());
				for(int k=0;k<extraTexts.size();k++){
					page.add((extraTexts.get(k)+"\n").getBytes());
				}
				page.add(ESCUtil.nextLine(1));
			}
			
			page.add(ESCUtil.fontSizeSetBig(1));
			page.add(  ESCUtil.nextLine(1));
			page.add(  ESCUtil.alignCenter());
			page.add(ESCUtil.fontSizeSetBig(1));
			// Bottom messages centered at size 1, followed by the optional QR code.
			if (sysPrinter != null) {
				if (sysPrinter.botMess1Text != null && sysPrinter.botMess1Text.length() > 0) {
					page.add((sysPrinter.botMess1Text + "\n").getBytes(encoding));
				}
			}

			if (sysPrinter != null) {
				if (sysPrinter.botMess2Text != null && sysPrinter.botMess2Text.length() > 0) {
					page.add((sysPrinter.botMess2Text + "\n").getBytes(encoding));
				}
			}

			if (sysPrinter != null) {
				if (sysPrinter.botMess3Text != null && sysPrinter.botMess3Text.length() > 0) {
					page.add((sysPrinter.botMess3Text + "\n").getBytes(encoding));
				}
			}

			if (sysPrinter != null) {
				if (sysPrinter.botMess4Text != null && sysPrinter.botMess4Text.length() > 0) {
					page.add((sysPrinter.botMess4Text + "\n").getBytes(encoding));
				}
			}

			if (sysPrinter != null) {
				if (sysPrinter.botMess5Text != null && sysPrinter.botMess5Text.length() > 0) {
					page.add((sysPrinter.botMess5Text + "\n").getBytes(encoding));
				}
			}

			if (sysPrinter != null) {
				if (sysPrinter.botMess6Text != null && sysPrinter.botMess6Text.length() > 0) {
					page.add((sysPrinter.botMess6Text + "\n").getBytes(encoding));
				}
			}

			if (sysPrinter != null) {
				if (sysPrinter.botMess7Text != null && sysPrinter.botMess7Text.length() > 0) {
					page.add((sysPrinter.botMess7Text + "\n").getBytes(encoding));
				}
			}

			if (sysPrinter != null) {
				if (sysPrinter.botMess8Text != null && sysPrinter.botMess8Text.length() > 0) {
					page.add((sysPrinter.botMess8Text + "\n").getBytes(encoding));
				}
			}

			if (sysPrinter != null) {
				if (sysPrinter.botMess9Text != null && sysPrinter.botMess9Text.length() > 0) {
					page.add((sysPrinter.botMess9Text + "\n").getBytes(encoding));
				}
			}
			
			printQRCode(qrcode,qrcode2, page);
		

		} catch (Exception e) {
		}
		
		// Sent even when building failed partway, since this call is outside the try.
		HardwareManager.getHM(ePOSApplication.context).writeSlowly(page, "");
		
		// The drawer opens only for the original print of a receipt: not a reprint, no fiscal
		// device, not a copy, a tender that asked for it, and a non-zero order total.
		if(!order.isReprint && !ePOSApplication.hasFiscal && !copy){
			if(needKickDrawer && order.orderTotal!=0){
				HardwareManager.getHM(ePOSApplication.context).kickDrawer();
			}
		}
	}
	


	/**
	 * Gift receipt: same header, logo cache and item layout as printOrderB plus a GIFT RECEIPT
	 * banner, but without prices, discounts, totals, tenders, VAT, voids or reason lines. It also
	 * skips zero-subtotal orders, increments serviceRound and writes whatever was built if a step
	 * fails.
	 */
	protected void printGift(Order order) {
		if(SKIP_ZERO_INVOICE 
				&& order.getSubTotal() == 0) return;
		order.serviceRound += 1;
		List<byte[]> page = new ArrayList<byte[]>();
		try {
			setPrintStatus(order);
			this.combineItem(order); 
			
			page.add(ESCUtil.init_printer());
			if(ePOSApplication.currency.getCode().equalsIgnoreCase("")){
				page.add(ESCUtil.SELECT_EURO_CODE);
			}else if(ePOSApplication.currency.getCode().equalsIgnoreCase("")){
				page.add(ESCUtil.SELECT_POUND_CODE);
			} 
			page.add(ESCUtil.boldOff());
			page.add(ESCUtil.nextLine(5));
			page.add("".getBytes());
			
			page.add(ESCUtil.alignCenter());
			if (logobyte.length == 0) {
				File f = new File("/sdcard/wbo/out/receiptlogo.jpg");
				File f2 = new File("");

				if (!f.exists()) {
					if (f2.exists())
						f = f2;
					else
						f = null;
				}
				if (f != null && f.exists()) {
					Bitmap logo = BitmapFactory.decodeFile(f.getAbsolutePath());
					if(logo != null && logo.getWidth()>500){
						logobyte = "Logo Too BIG\n".getBytes();
					}else if(logo != null){
						logobyte = draw2PxPoint(compressPic(logo));
					}
				}
			}
			
			page.add(logobyte);
			page.add(("\n").getBytes(encoding));
			
			page.add(ESCUtil.alignCenter());
			page.add("".getBytes());
			page.add("GIFT RECEIPT\n".getBytes());
			page.add(ESCUtil.fontSizeSetBig(1));

			page.add(("\n").getBytes(encoding));
			page.add(ESCUtil.alignCenter());

			if (sysPrinter != null) {
				if (sysPrinter.topMess1Text != null && sysPrinter.topMess1Text.length() > 0) {
					page.add((sysPrinter.topMess1Text + "\n").getBytes(encoding));
				}
			}
			
			if (sysPrinter != null) {
				if (sysPrinter.topMess2Text != null && sysPrinter.topMess2Text.length() > 0) {
					page.add((sysPrinter.topMess2Text + "\n").getBytes(encoding));
				}
			}

			if (sysPrinter != null) {
				if (sysPrinter.topMess3Text != null && sysPrinter.topMess3Text.length() > 0) {
					page.add((sysPrinter.topMess3Text + "\n").getBytes(encoding));
				}
			}

			if (sysPrinter != null) {
				if (sysPrinter.topMess4Text != null && sysPrinter.topMess4Text.length() > 0) {
					page.add((sysPrinter.topMess4Text + "\n").getBytes(encoding));
				}
			}

			if (sysPrinter != null) {
				if (sysPrinter.topMess5Text != null && sysPrinter.topMess5Text.length() > 0) {
					page.add((sysPrinter.topMess5Text + "\n").getBytes(encoding));
				}
			}

			if (sysPrinter != null) {
				if (sysPrinter.topMess6Text != null && sysPrinter.topMess6Text.length() > 0) {
					page.add((sysPrinter.topMess6Text + "\n").getBytes(encoding));
				}
			}

			if (sysPrinter != null) {
				if (sysPrinter.topMess7Text != null && sysPrinter.topMess7Text.length() > 0) {
					page.add((sysPrinter.topMess7Text + "\n").getBytes(encoding));
				}
			}

			if (sysPrinter != null) {
				if (sysPrinter.topMess8Text != null && sysPrinter.topMess8Text.length() > 0) {
					page.add((sysPrinter.topMess8Text + "\n").getBytes(encoding));
				}
			}

			if (sysPrinter != null) {
				if (sysPrinter.topMess9Text != null && sysPrinter.topMess9Text.length() > 0) {
					page.add((sysPrinter.topMess9Text + "\n").getBytes(encoding));
				}
			}
		

			page.add(ESCUtil.alignCenter());
			
			// add table name
			if (order.tabName != null) {
				if (order.tabName.length() > 0) {
					page.add(ESCUtil.fontSizeSetBig(4));
					page.add(("Tab: " + order.tabName + "\n").getBytes(encoding));
					page.add(ESCUtil.fontSizeSetBig(1));
				}
			}
			if (order.tableName != null) {
				if (order.tableName.length() > 0&&PrintConfig.PRINT_TABLE_NUMBER) {
					page.add(ESCUtil.fontSizeSetBig(4));
					page.add(("Table: " + order.tableName + "\n").getBytes(encoding));
					page.add(ESCUtil.fontSizeSetBig(1));
				}
			}

			page.add(("" +
					"Store:"+ePOSApplication.WBO_SITE_NAME+" "+ePOSApplication.WBO_STORE_NUMBER+
					" Station:"+ePOSApplication.termID+
					"\n").getBytes());

			if(order.closeTime!=null)
				page.add((" Date:"+DF.format(order.closeTime)+"\n").getBytes(encoding));
			else
				page.add((" Date:"+DF.format(new Date())+"\n").getBytes(encoding));

			
			if(PrintConfig.PRINT_GUEST_NUMBER && (order.tableName!=null||
					order.tabName!=null)){
				page.add((" Guests: "+ order.guests+"\n").getBytes(encoding));
			}
			
			
			if(PrintConfig.PRINT_CHECK_NUMBER)
				page.add(("" +
						" Check:" + order.getID()).getBytes());
			if(PrintConfig.PRINT_USER_NAME){
				page.add(("" +
						" Server:"+ ePOSApplication.employee.FirstName+" "+
						(ePOSApplication.employee.LastName==null?"":ePOSApplication.employee.LastName)+
						"\n").getBytes(encoding));
			}

			page.add(ESCUtil.alignLeft());
			page.add(ESCUtil.underlineWithTwoDotWidthOn());
			page.add(ESCUtil.underlineOff());
			page.add(ESCUtil.boldOn());
			page.add(ESCUtil.fontSizeSetBig(3));
			page.add(ESCUtil.boldOff());
			page.add(StringUtil.leftAdjust("-", 21, "-").getBytes());
			page.add(ESCUtil.nextLine(1));
			page.add(ESCUtil.fontSizeSetBig(1));

			List<Orderitem> orderitems = order.orderitems;
			
			for (int i = 0; i < orderitems.size(); i++) {
				Orderitem o = orderitems.get(i);
				if (!ePOSApplication.KIOSK_MODE && o.modifierLevel > 0)
					continue;
				if (ePOSApplication.currency.getCode().equalsIgnoreCase("") && o.price==0)
					continue;
				double qty = o.qty;
				PLU p;
				if (isCombinable(o)) {
					Double q = combined.get(o.itemID);
					if (q > 0) {
						qty = q;
						combined.put(o.itemID, -1D);
					} else
						continue;
				}
				
				page.add(ESCUtil.fontSizeSetBig(1));
				page.add( ESCUtil.alignLeft());
				
				if(o.modifierLevel == 0){
					page.add(getQty(qty).getBytes());
				}

				page.add(BytesUtil.setCusorPosition(56));
				p = DataSource.getItem(o.itemID);
				String dis = order.language==0||p==null?o.name:p.barCode;
				// Item names print without a price column.
				page.add((dis+"\n").getBytes(Charset.forName(encoding)));
				PRICE_POSITION = 400-40;
			 
				
				List<Orderitem> items = o.getSubitem();
				for (int k=0;k<items.size();k++) {
					Orderitem oo = items.get(k);
					p = DataSource.getItem(oo.itemID);
					double nll = oo.price ;
					double x = oo.qty * nll;
					// Sub-items are listed with qty and name; zero-priced ones are hidden under
					// SKIP_ZERO_ITEM just as on the priced receipt.
					if(x != 0 || !SKIP_ZERO_ITEM){
						dis = order.language==0||p==null?oo.name:p.barCode;
						
						page.add((
								"    "
										+ StringUtil.rightAdjust((int) oo.qty + "", 3) + " "
										+ dis
										).getBytes(Charset.forName(encoding)));
						if(PromotionManager.getInstance().HAVE_PROMOTION && 
								!PromotionManager.getInstance().PRINT_PROMOTION_RETAIL && 
								oo.checkStatus(Orderitem.PROMOTION_SET)){
							
						}
						
						page.add(("\n").getBytes(encoding));
						
					}
					
					if (p != null && p.barCode != null
							&& !ePOSApplication.currency.getCode().equalsIgnoreCase("")) {
						page.add(BytesUtil.setCusorPosition(92));
						try{
							if(BarcodeMap.pluMap.containsKey(p.id)){
								page.add((BarcodeMap.pluMap.get(p.id)+"\n").getBytes(encoding));
							}else{
								page.add((p.barCode.split(":")[0]+"\n").getBytes(encoding));
							}
						}catch(Exception e){
							page.add((p.barCode+"\n").getBytes(encoding));
						}
					}
					
					if(o.remark!=null&&o.remark.length()>0){
						page.add(BytesUtil.setCusorPosition(92));
						page.add((o.remark+"\n").getBytes(encoding));
					}
				}
				p = DataSource.getItem(o.itemID);
				
				// Barcode rule as on the standard receipt, skipped for promotion main lines.
				if(PromotionManager.getInstance().HAVE_PROMOTION && o.checkStatus(Orderitem.PROMOTION_MAIN)){
					System.out.println("skip bar code");
				}else if (p != null && p.barCode != null
						&& !ePOSApplication.currency.getCode().equalsIgnoreCase("")) {
					page.add(BytesUtil.setCusorPosition(56));
					try{
						if(BarcodeMap.pluMap.containsKey(p.id)){
							page.add((BarcodeMap.pluMap.get(p.id)+"\n").getBytes(encoding));
						}else{
							page.add((p.barCode.split(":")[0]+"\n").getBytes(encoding));
						}
					}catch(Exception e){
						page.add((p.barCode+"\n").getBytes(encoding));
					}
				}
			
				if(o.remark!=null&&o.remark.length()>0){
					page.add(ESCUtil.fontSizeSetBig(1));
					page.add(ESCUtil.alignLeft());
					page.add(BytesUtil.setCusorPosition(56));
					page.add((o.remark+"\n").getBytes(encoding));
				}
			}
			
			// Closing rule, then the bottom messages and the optional QR code.
			page.add(ESCUtil.fontSizeSetBig(3));
			page.add(StringUtil.centerAdjust("-", 21, "-").getBytes());
			page.add(ESCUtil.boldOn());

			page.add(ESCUtil.nextLine(1));
			page.add(ESCUtil.fontSizeSetBig(1));
			page.add(  ESCUtil.nextLine(1));
			page.add(  ESCUtil.alignCenter());
			page.add(ESCUtil.fontSizeSetBig(1));
			if (sysPrinter != null) {
				if (sysPrinter.botMess1Text != null && sysPrinter.botMess1Text.length() > 0) {
					page.add((sysPrinter.botMess1Text + "\n").getBytes(encoding));
				}
			}

			if (sysPrinter != null) {
				if (sysPrinter.botMess2Text != null && sysPrinter.botMess2Text.length() > 0) {
					page.add((sysPrinter.botMess2Text + "\n").getBytes(encoding));
				}
			}

			if (sysPrinter != null) {
				if (sysPrinter.botMess3Text != null && sysPrinter.botMess3Text.length() > 0) {
					page.add((sysPrinter.botMess3Text + "\n").getBytes(encoding));
				}
			}

			if (sysPrinter != null) {
				if (sysPrinter.botMess4Text != null && sysPrinter.botMess4Text.length() > 0) {
					page.add((sysPrinter.botMess4Text + "\n").getBytes(encoding));
				}
			}

			if (sysPrinter != null) {
				if (sysPrinter.botMess5Text != null && sysPrinter.botMess5Text.length() > 0) {
					page.add((sysPrinter.botMess5Text + "\n").getBytes(encoding));
				}
			}

			if (sysPrinter != null) {
				if (sysPrinter.botMess6Text != null && sysPrinter.botMess6Text.length() > 0) {
					page.add((sysPrinter.botMess6Text + "\n").getBytes(encoding));
				}
			}

			if (sysPrinter != null) {
				if (sysPrinter.botMess7Text != null && sysPrinter.botMess7Text.length() > 0) {
					page.add((sysPrinter.botMess7Text + "\n").getBytes(encoding));
				}
			}

			if (sysPrinter != null) {
				if (sysPrinter.botMess8Text != null && sysPrinter.botMess8Text.length() > 0) {
					page.add((sysPrinter.botMess8Text + "\n").getBytes(encoding));
				}
			}

			if (sysPrinter != null) {
				if (sysPrinter.botMess9Text != null && sysPrinter.botMess9Text.length() > 0) {
					page.add((sysPrinter.botMess9Text + "\n").getBytes(encoding));
				}
			}
			
			printQRCode(qrcode,qrcode2, page);
		

		} catch (Exception e) {
		}
		
		HardwareManager.getHM(ePOSApplication.context).writeSlowly(page, "");
	}

	/**
	 * Adds reason lines for refunded or exchanged lines, where serviceRound carries a reason code.
	 * Values 2311 to 2320 print 'Refund Reason :' with 1 to 10, and 2351 to 2360 print 'Exchange
	 * Reason :' with 1 to 10; e.g. 2313 prints reason 3 and 2351 reason 1. An approver line
	 * follows when void_by_id is positive; other values, including 0, add nothing.
	 */
	private void handleExchangeAndRefund(Orderitem o, List<byte[]> page, boolean forWO) {
		if(o.serviceRound!=0 ){
			
			if(o.serviceRound >= 2311 && o.serviceRound <= 2320){
				page.add( BytesUtil.setCusorPosition(56));
				page.add(("Refund Reason :"+(o.serviceRound - 2311 + 1)+"\n").getBytes());
				if(o.void_by_id>0){
					page.add( BytesUtil.setCusorPosition(56));
					page.add(("Approved By :"+o.void_by_name+"\n").getBytes());
				}
			}
			
			if(o.serviceRound >= 2351 && o.serviceRound <= 2360){
				page.add( BytesUtil.setCusorPosition(56));
				page.add(("Exchange Reason :"+(o.serviceRound - 2351 + 1)+"\n").getBytes());
				if(o.void_by_id>0){
					page.add( BytesUtil.setCusorPosition(56));
					page.add(("Approved By :"+o.void_by_name+"\n").getBytes());
				}
			}
			
		}
	}
	/**
	 * Appends a centered QR code for w with blank lines around it; the caption w2 is printed only
	 * when w is non-empty as well. Both strings must be non-null, since their length is read.
	 */
	private void printQRCode(String w,String w2,List<byte[]> page){
		if(w.length()>0){
			page.add(  ESCUtil.alignCenter());
			page.add( "\n".getBytes());
			
			page.add(me.torvilix.epos.BytesUtil.getQrCodeCmd(w));
			
			page.add( "\n".getBytes());
			if(w2.length()>0){
				page.add( "\n".getBytes());
				page.add(ESCUtil.fontSizeSetBig(1));
				page.add( ESCUtil.alignCenter());
				page.add((w2+"\n").getBytes());
			}
		}
	} 
	
	/**
	 * Narrow-paper receipt used for USB and Bluetooth printers. It follows the standard receipt's
	 * order but uses 16-dash rules, a 450-pixel logo limit, no logo cache, the order's start time
	 * as date, prices right-aligned on their own line and totals at PRICE_POSITION - 180. It has
	 * no drawer check, no void section and no reason lines, and much of its text is encoded with
	 * the platform default charset.
	 */
	private void printOrder58(Order order){
		if(SKIP_ZERO_INVOICE 
				&& order.getSubTotal() == 0) return;
		List<byte[]> page = new ArrayList<byte[]>();
		try {
			Log.e("","58 mode "+PRINTER_TYPE+" "+encoding);
			setPrintStatus(order);
			this.combineItem(order); 
			
			page.add(ESCUtil.init_printer());
			if(PRINTER_TYPE == 1){
				page.add("".getBytes());
			}else if(PRINTER_TYPE == 2){
				page.add("".getBytes());
			}
			page.add(ESCUtil.boldOn());
			page.add(ESCUtil.nextLine(5));
			page.add(  ESCUtil.alignCenter());
			
			// The logo is read and converted on every call; wider than 450 pixels prints the 'Logo
			// Too BIG' text instead.
			File f = new File("/sdcard/wbo/out/receiptlogo.jpg");
			File f2 = new File("");
			if(!f.exists()) {
				if(f2.exists()) f = f2;
				else f = null;
			} 
			 
			if(f!=null && f.exists()){
			    Bitmap logo = BitmapFactory.decodeFile(f.getAbsolutePath());
			    if(logo != null && logo.getWidth()>450){
			    	page.add("Logo Too BIG\n".getBytes());
			    }else if(logo != null){
			    	page.add(draw2PxPoint(compressPic(logo)));
			    }
			}
			
			page.add(("\n").getBytes(encoding));
			
			if(order.is_refund){
				page.add(("REFUND\n").getBytes());
			}
			
			page.add(ESCUtil.fontSizeSetBig(1));
			
			page.add(ESCUtil.alignCenter());
			if(sysPrinter!=null){
				if(sysPrinter.topMess1Text !=null &&
					sysPrinter.topMess1Text.length()>0){
					page.add((sysPrinter.topMess1Text+"\n").getBytes());
				}
			}
			if(sysPrinter!=null){
				if(sysPrinter.topMess2Text !=null &&
					sysPrinter.topMess2Text.length()>0){
					page.add((sysPrinter.topMess2Text+"\n").getBytes());
				}
			}
			if(sysPrinter!=null){
				if(sysPrinter.topMess3Text !=null &&
					sysPrinter.topMess3Text.length()>0){
					page.add((sysPrinter.topMess3Text+"\n").getBytes());
				}
			}
			//line 4
			if(sysPrinter!=null){
				if(sysPrinter.topMess4Text !=null &&
					sysPrinter.topMess4Text.length()>0){
					page.add((sysPrinter.topMess4Text+"\n").getBytes());
				}
			}
			//line 5
			if(sysPrinter!=null){
				if(sysPrinter.topMess5Text !=null &&
					sysPrinter.topMess5Text.length()>0){
					page.add((sysPrinter.topMess5Text+"\n").getBytes());
				}
			}
			//line 6 
			if(sysPrinter!=null){
				if(sysPrinter.topMess6Text !=null &&
					sysPrinter.topMess6Text.length()>0){
					page.add((sysPrinter.topMess6Text+"\n").getBytes());
				}
			}
			//line 7
			if(sysPrinter!=null){
				if(sysPrinter.topMess7Text !=null &&
					sysPrinter.topMess7Text.length()>0){
					page.add((sysPrinter.topMess7Text+"\n").getBytes());
				}
			}
			//line 8 
			if(sysPrinter!=null){
				if(sysPrinter.topMess8Text !=null &&
					sysPrinter.topMess8Text.length()>0){
					page.add((sysPrinter.topMess8Text+"\n").getBytes());
				}
			}
			//line 9	
			if(sysPrinter!=null){
				if(sysPrinter.topMess9Text !=null &&
					sysPrinter.topMess9Text.length()>0){
					page.add((sysPrinter.topMess9Text+"\n").getBytes());
				}
			}
			
			page.add(ESCUtil.alignCenter());
			
			// add table name
			if (order.tabName != null) {
				if (order.tabName.length() > 0) {
					page.add(ESCUtil.fontSizeSetBig(4));
					page.add(("Tab: " + order.tabName + "\n").getBytes());
					page.add(ESCUtil.fontSizeSetBig(1));
				}
			}
			if (order.tableName != null) {
				if (order.tableName.length() > 0) {
					page.add(ESCUtil.fontSizeSetBig(4));
					page.add(("Table: " + order.tableName + "\n").getBytes());
					page.add(ESCUtil.fontSizeSetBig(1));
				}
			}

			page.add(("" +
					"Store:"+ePOSApplication.WBO_SITE_NAME+" "+ePOSApplication.WBO_STORE_NUMBER+
					" Station:"+ePOSApplication.termID+
					"\n").getBytes());
			
			// A failure formatting startTime, such as a null start time, drops only the date line.
			try {
				page.add((" Date:" + DF.format(order.startTime) + "\n").getBytes());
			} catch (Exception e) {

			}
			 
			page.add((" Check:"+ order.getID() +  "\n").getBytes());
			 
			
			page.add(("" +
					" Server:"+ ePOSApplication.employee.FirstName+" "+
					(ePOSApplication.employee.LastName==null?"":ePOSApplication.employee.LastName)+
					"\n").getBytes());

			page.add(ESCUtil.alignLeft());
			page.add(ESCUtil.underlineWithTwoDotWidthOn());
			page.add(ESCUtil.underlineOff());
			page.add(ESCUtil.boldOn());
			page.add(ESCUtil.fontSizeSetBig(3));
			page.add(ESCUtil.boldOn());
			
			// The rule is 16 dashes at size 3 for the narrower paper, against 21 on the wide
			// receipt.
			page.add(StringUtil.leftAdjust("-", 16, "-").getBytes());
			page.add(ESCUtil.nextLine(1));
			page.add(ESCUtil.fontSizeSetBig(1));

			List<Orderitem> orderitems = order.orderitems;
			if(order.orderType==Order.BAR_TAB_TYPE && orderitems.size() == 0){
				page.add(ESCUtil.fontSizeSetBig(1));
				page.add(ESCUtil.alignCenter());
				page.add("Item(s) Voided!\n".getBytes());
				page.add(ESCUtil.alignLeft());
			}
			for (int i = 0; i < orderitems.size(); i++) {
				Orderitem o = orderitems.get(i); 
				// Only zero-priced modifier lines are skipped, and only under SKIP_ZERO_ITEM;
				// priced modifiers print as lines of their own.
				if (o.modifierLevel > 0 && o.price == 0 && SKIP_ZERO_ITEM)
					continue;
				double qty = o.qty;
				PLU p;
				if (isCombinable(o)) {
					Double q = combined.get(o.itemID);
					if (q > 0) {
						qty = q;
						combined.put(o.itemID, -1D);
					} else
						continue;
				}
				
				page.add(ESCUtil.fontSizeSetBig(1));
				page.add( ESCUtil.alignLeft());
				
				if(o.modifierLevel == 0){
					page.add(getQty(qty).getBytes());
				}

				// Name at cursor 56 with a newline; weight, barcode and price follow on separate
				// lines.
				page.add(BytesUtil.setCusorPosition(56)); 
				page.add((o.name+"\n").getBytes(encoding));
				
				p = DataSource.getItem(o.itemID);
				
				if(o.weight>0){
					page.add( BytesUtil.setCusorPosition(56));
					String nn = "( "+
							o.weight+ ""
							+ePOSApplication.currency.getDF().format(PriceLevelManager.getInstance().getPrice(p))+")";
					page.add((nn+"\n").getBytes(encoding));
				}
				
				PRICE_POSITION = 320 - 20;
				// Barcode lines are printed here for every currency, unlike the wide layout.
				if (p != null && p.barCode != null) {
					page.add(BytesUtil.setCusorPosition(56));
					try{
						if(BarcodeMap.pluMap.containsKey(p.id)){
							page.add((BarcodeMap.pluMap.get(p.id)+"\n").getBytes(encoding));
						}else{
							page.add((p.barCode.split(":")[0]+"\n").getBytes(encoding));
						}
					}catch(Exception e){
						page.add((p.barCode+"\n").getBytes(encoding));
					}
				}

				// The price is right-aligned to 12 characters on its own line.
				page.add(ESCUtil.alignRight());
				page.add((StringUtil.rightAdjust(ePOSApplication.currency.getDF()
						.format(qty*o.price), 12)+"\n").getBytes());

				if (o.discAmount!=0) {
					page.add(ESCUtil.fontSizeSetBig(1));
					page.add(ESCUtil.alignLeft());
					page.add("".getBytes());
					page.add(BytesUtil.setCusorPosition(56));
					page.add( o.discName.getBytes(encoding));

					// The discount amount sits at cursor 280, 8 characters wide.
					page.add(BytesUtil.setCusorPosition(280));
					page.add( (StringUtil.rightAdjust("" + ePOSApplication.currency.getDF().format(o.discAmount), 8) + "\n").getBytes());
				}
			}
			page.add(ESCUtil.alignLeft());
			page.add(ESCUtil.fontSizeSetBig(3));
			page.add(StringUtil.centerAdjust("-", 16, "-").getBytes());
			page.add(ESCUtil.boldOn());

			page.add(ESCUtil.nextLine(1));
			page.add(ESCUtil.fontSizeSetBig(1));
			PRICE_POSITION = 320 - 20;
			if(ePOSApplication.currency.getCode().equalsIgnoreCase("")){
				page.add( (StringUtil.leftAdjust("Total: ", 12)).getBytes());
			}else
				page.add( (StringUtil.leftAdjust("Sub Total: ", 12)).getBytes());
			// Totals, financials and tenders put their amounts at PRICE_POSITION - 180, that is
			// 300 - 180 = 120.
			page.add(BytesUtil.setCusorPosition(PRICE_POSITION - 180));
			page.add(ESCUtil.fontSizeSetBig(3));
			page.add((StringUtil.rightAdjust("" + ePOSApplication.currency.getDF().format(order.getSubTotal()), PRICE_DIGIT) + "\n").getBytes());

			List<OrderFinancial> financials = order.orderFinancials;
			for (int i = 0; i < financials.size(); i++) {
				OrderFinancial financial = financials.get(i);
				if(financial.name.length() <= 10){
					page.add(ESCUtil.fontSizeSetBig(1));
					page.add((StringUtil.leftAdjust(financial.name + ": ", 30)).getBytes());
				}else{
					page.add(ESCUtil.fontSizeSetBig(1));
					page.add((StringUtil.leftAdjust(financial.name + " : ", 30)).getBytes());
				}
				page.add(ESCUtil.fontSizeSetBig(3));
				page.add(BytesUtil.setCusorPosition(PRICE_POSITION - 180));
				page.add((StringUtil.rightAdjust("" + ePOSApplication.currency.getDF().format(financial.calcTotal(order)),
						PRICE_DIGIT) + "\n").getBytes());
			}
			if (order.orderFinancials.size() != 0) {
				page.add("".getBytes());
				page.add( (StringUtil.leftAdjust("Total: ", 12)).getBytes());
				page.add(BytesUtil.setCusorPosition(PRICE_POSITION - 180));

				page.add((StringUtil.rightAdjust("" + ePOSApplication.currency.getDF().format(order.getTotal()),
						PRICE_DIGIT) + "\n").getBytes());
				page.add("".getBytes());
				page.add("\n".getBytes());
			}

			List<OrderTender> tenders = order.orderTenders;
			for (int i = 0; i < tenders.size(); i++) {
				OrderTender tender = tenders.get(i);
				if (tender.total == 0)
					continue;

				page.add(ESCUtil.fontSizeSetBig(1));
				byte c = tender.name.length() > 0 ? tender.name.getBytes()[0] : 0;
				
				page.add((StringUtil.leftAdjust(tender.name + ": ", 12)).getBytes());
				
				page.add(ESCUtil.fontSizeSetBig(3));
				page.add(BytesUtil.setCusorPosition(PRICE_POSITION - 180));

				page.add( (StringUtil.rightAdjust("" + ePOSApplication.currency.getDF().format(tender.total),
						PRICE_DIGIT) + "\n").getBytes());
				
				// The whole tender sn is printed here, while the wide receipt keeps only the part
				// before the first semicolon.
				String sn = tender.sn;
				if(sn!=null && sn.length() > 0){
					page.add( (tender.sn + "\n").getBytes());
				}
				
				if(tender.value!= null && tender.value>0.0000001){
					page.add((StringUtil.rightAdjust("EURO:" + EF.format(tender.value), 16)+"\n").getBytes());
				}
			}
			page.add("\n".getBytes());
			if(ePOSApplication.currency.getCode().equalsIgnoreCase("")){
				Tax t = DataSource.GST;
				
				if(t!=null && t.Rate !=null && t.Rate.doubleValue()>0){
					page.add("\n".getBytes());
					page.add(ESCUtil.fontSizeSetBig(1));
					page.add((DataSource.GST.Name+"("+DataSource.GST.Rate.intValue()+"%) Included").getBytes());
					page.add(ESCUtil.fontSizeSetBig(3));
					// The GST amount uses the -140 offset, so on this layout it lands at 300 - 140
					// = 160.
					page.add(BytesUtil.setCusorPosition(PRICE_POSITION - 140));
					page.add((StringUtil.rightAdjust("" + SGPUtils.getTaxString(order, DataSource.GST),PRICE_DIGIT) + "\n").getBytes());
					page.add("\n".getBytes());
				}
			}
			if(ePOSApplication.currency.getCode().equalsIgnoreCase("")){
				
				page.add("".getBytes());
				page.add(ESCUtil.alignLeft());
				
				page.add(ESCUtil.boldOn());
				
				double gst = 0;
				double qst = 0;
				if(DataSource.GST!=null) gst = BeeScale.getValue(order.getVATTotal() * DataSource.GST.Rate.doubleValue() / ((DataSource.QST != null ? DataSource.QST.Rate.doubleValue() : 0)+DataSource.GST.Rate.doubleValue()));
				if(DataSource.QST!=null) qst = BeeScale.getValue(order.getVATTotal() * DataSource.QST.Rate.doubleValue() / (DataSource.QST.Rate.doubleValue()+(DataSource.GST != null ? DataSource.GST.Rate.doubleValue() : 0)));
				page.add((""+
				StringUtil.rightAdjust(EF.format(gst), 9)+"\n").getBytes());
				
				page.add((""+
				StringUtil.rightAdjust(EF.format(qst), 9)+"\n").getBytes());

				
				page.add("\n".getBytes());
				page.add(ESCUtil.boldOff());
			}
			if(ePOSApplication.PRINT_VAT_ON_BILL){
				if(ePOSApplication.currency.getCode().equalsIgnoreCase("")){				
					page.add("".getBytes());
					page.add(ESCUtil.alignLeft());
										
					// The inclusive VAT is appended on the same line as its label instead of at a
					// column.
					page.add((""
							+( (int) ePOSApplication.vat)+ "% :"
							+ ePOSApplication.currency.getDF().format(BeeScale.getValue(order.getTotal()*ePOSApplication.vat/(ePOSApplication.vat+100)))+"\n"
							).getBytes());
				} else {				
					page.add("".getBytes());
					page.add(ESCUtil.alignLeft());
					page.add(ESCUtil.boldOn());
					
					if(ePOSApplication.currency.getCode().equalsIgnoreCase("")){
						page.add(("Total       :" +
								StringUtil.rightAdjust(EF.format(order.getVatable()), 7)+"\n").getBytes());
					} else {
						page.add(("Vatable Amt :" +
								StringUtil.rightAdjust(EF.format(order.getVatable()), 7)+"\n").getBytes());
					}
					page.add(("Net Total   :" +
							StringUtil.rightAdjust(EF.format(order.getNetTotal()), 7)+"\n").getBytes());
					page.add(("" +
							StringUtil.rightAdjust(EF.format(order.getVATTotal()), 7)+"\n").getBytes());				

					page.add("\n".getBytes());
					page.add(ESCUtil.boldOff());
				}
			}
			page.add(ESCUtil.fontSizeSetBig(1));
			page.add(("").getBytes());
			page.add(ESCUtil.alignCenter());
			
			
			page.add(ESCUtil.fontSizeSetBig(1));
			page.add(  ESCUtil.nextLine(1));
			page.add(  ESCUtil.alignCenter());
			page.add(ESCUtil.fontSizeSetBig(1));
			if(sysPrinter!=null && sysPrinter.botMess1Text!=null && 
					sysPrinter.botMess1Text.length()>0){
				page.add((sysPrinter.botMess1Text+"\n").getBytes());
			}
			
			if(sysPrinter!=null && sysPrinter.botMess2Text!=null && 
					sysPrinter.botMess2Text.length()>0){
				page.add((sysPrinter.botMess2Text+"\n").getBytes());
			}
			
			if(sysPrinter!=null && sysPrinter.botMess3Text!=null && 
					sysPrinter.botMess3Text.length()>0){
				page.add((sysPrinter.botMess3Text+"\n").getBytes());
			}
			
			if(sysPrinter!=null && sysPrinter.botMess4Text!=null && 
					sysPrinter.botMess4Text.length()>0){
				page.add((sysPrinter.botMess4Text+"\n").getBytes());
			}
			
			if(sysPrinter!=null && sysPrinter.botMess5Text!=null && 
					sysPrinter.botMess5Text.length()>0){
				page.add((sysPrinter.botMess5Text+"\n").getBytes());
			}
			
			if(sysPrinter!=null && sysPrinter.botMess6Text!=null && 
					sysPrinter.botMess6Text.length()>0){
				page.add((sysPrinter.botMess6Text+"\n").getBytes());
			}
			
			if(sysPrinter!=null && sysPrinter.botMess7Text!=null && 
					sysPrinter.botMess7Text.length()>0){
				page.add((sysPrinter.botMess7Text+"\n").getBytes());
			}
			
			if(sysPrinter!=null && sysPrinter.botMess8Text!=null && 
					sysPrinter.botMess8Text.length()>0){
				page.add((sysPrinter.botMess8Text+"\n").getBytes());
			}
			
			if(sysPrinter!=null && sysPrinter.botMess9Text!=null && 
					sysPrinter.botMess9Text.length()>0){
				page.add((sysPrinter.botMess9Text+"\n").getBytes());
			}
			
			page.add("\n".getBytes());
			printQRCode(qrcode,qrcode2, page);

		} catch (Exception e) {
		}  
		// Sent even when building failed partway, since this call is outside the try.
		HardwareManager.getHM(ePOSApplication.context).writeSlowly(page, "");
	}
	
	
	/**
	 * Routes void log entries to kitchen devices 2 to 8 by the PLU's printerDevice flags and
	 * prints one void ticket per device that received entries. voidType 0 entries and entries
	 * without a PLU are dropped, and an entry flagged for several devices appears on each of their
	 * tickets.
	 */
	public void printVoids(Order order, List<OrderVoidLog> orderitems) {
		HashMap<String, List<OrderVoidLog>>  pools = new HashMap<String, List<OrderVoidLog>>();
		for (int i = 0; i < orderitems.size(); i++) {
			OrderVoidLog o = orderitems.get(i);
			
			if(o.voidType==0) continue;
			
			PLU p = DataSource.getItem(o.itemID);
			if(p == null) continue;
			
			String voidReasonID = o.voidReasonID+"";

			if (p.printerDevice2 == 1) {
				handleQueue(pools, o, "2", "" + voidReasonID);
			}

			if (p.printerDevice3 == 1) {
				handleQueue(pools, o, "3", "" + voidReasonID);
			}

			if (p.printerDevice4 == 1) {
				handleQueue(pools, o, "4", "" + voidReasonID);
			}

			if (p.printerDevice5 == 1) {
				handleQueue(pools, o, "5", "" + voidReasonID);
			}

			if (p.printerDevice6 == 1) {
				handleQueue(pools, o, "6", "" + voidReasonID);
			}

			if (p.printerDevice7 == 1) {
				handleQueue(pools, o, "7", "" + voidReasonID);
			}

			if (p.printerDevice8 == 1) {
				handleQueue(pools, o, "8", "" + voidReasonID);
			}
		}

		Set<String> keys = pools.keySet();
		for (String k : keys) {
			if (pools.get(k) != null) {
				List<OrderVoidLog> items = pools.get(k);
				if(items!=null){
					// EPSON mode uses the layout without size commands; otherwise the variant with
					// size-4 names and dash rules is used.
					if(HardwareManager.IS_EPSON_MODE){
						printVoids(order, items, k+""); 
					}else{
						printVoidsNonEPSON(order, items, k+"");
					}
				}
			}
		}

	}

	/**
	 * Returns the order's call number, allocating one on first use: the next CALLNO id is
	 * right-adjusted to three characters with '0' fill and prefixed by the terminal id, so
	 * terminal 2 and id 7 give 2007. The value is stored on the order so later tickets repeat it;
	 * callNo must not be null.
	 */
	private String getCallNO(Order order) {
		if(order.callNo.length() > 0) return order.callNo;
		long cc = SPIDUtils.getInstance().nextIDForTag(IDType.CALLNO);
		order.callNo = ePOSApplication.termID + StringUtil.rightAdjust(""+cc, 3, "0");
		return order.callNo;
	}

	/**
	 * Call-number ticket: dashed rules around the bold number, then each item line with qty, name,
	 * price, barcode and discount, then a footer with order id, DFW time, terminal and closing
	 * staff name. Lines are not combined here. Build and write failures are dropped.
	 */
	public void printCallNO(Order order) {
		List<byte[]> page = new ArrayList<byte[]>();
		try {
			page.add(ESCUtil.boldOff());
			page.add(  ESCUtil.alignCenter());
			page.add("".getBytes());
			page.add("".getBytes());
			page.add((StringUtil.leftAdjust("-", 21, "-")+"\n").getBytes());
			page.add("".getBytes());
			page.add(ESCUtil.boldOn());
			
			page.add((""+getCallNO(order)+"\n").getBytes());
			page.add("".getBytes());

			page.add(ESCUtil.boldOff());
			page.add((StringUtil.leftAdjust("-", 21, "-")+"\n").getBytes());
			
			List<Orderitem> orderitems = order.orderitems;
			if(order.orderType==Order.BAR_TAB_TYPE && orderitems.size() == 0){
				page.add(ESCUtil.fontSizeSetBig(1));
				page.add(  ESCUtil.alignCenter());
				page.add("Item(s) Voided!\n" .getBytes());
				page.add(  ESCUtil.alignLeft());
			}
			for (int i = 0; i < orderitems.size(); i++) {
				Orderitem o = orderitems.get(i);
				PLU p = DataSource.getItem(o.itemID);
				// Zero-priced modifiers are skipped only under SKIP_ZERO_ITEM and only when the
				// PLU is neither spell-it nor open-price.
				if (o.modifierLevel > 0 && o.price == 0 && p != null && !p.spellIt && !p.openPrice && SKIP_ZERO_ITEM)
					continue;
				double qty = o.qty;
				 
				
				page.add(ESCUtil.fontSizeSetBig(1));
				page.add( ESCUtil.alignLeft());
				
				if(o.modifierLevel == 0){
					page.add(getQty(qty).getBytes());
				}

				page.add(BytesUtil.setCusorPosition(56));
				 
					// Name padded to 20 characters; the price column is fixed at 360.
					page.add(StringUtil.leftAdjust(o.name, 20).getBytes(Charset.forName(encoding)));
					 
				PRICE_POSITION = 360;

				page.add(BytesUtil.setCusorPosition(360));
				page.add((StringUtil.rightAdjust(ePOSApplication.currency.getDF().format(qty*o.price), PRICE_DIGIT) + "\n").getBytes());

				
				 
				if (p != null && p.barCode != null) {
					page.add(BytesUtil.setCusorPosition(56));
					try{
						if(BarcodeMap.pluMap.containsKey(p.id)){
							page.add((BarcodeMap.pluMap.get(p.id)+"\n").getBytes(encoding));
						}else{
							page.add((p.barCode.split(":")[0]+"\n").getBytes(encoding));
						}
					}catch(Exception e){
						page.add((p.barCode+"\n").getBytes(encoding));
					}
				}
				
				 
				
				if (o.discAmount!=0) {
					page.add(ESCUtil.fontSizeSetBig(1));
					page.add(ESCUtil.alignLeft());
					page.add("".getBytes());
					page.add(BytesUtil.setCusorPosition(56));
					page.add( o.discName.getBytes(encoding));
					page.add(BytesUtil.setCusorPosition(PRICE_POSITION));
					page.add( (StringUtil.rightAdjust("" + ePOSApplication.currency.getDF().format(o.discAmount), PRICE_DIGIT) + "\n").getBytes());
				}
			 
			}
			
			page.add(ESCUtil.fontSizeSetBig(3));
			page.add(StringUtil.centerAdjust("-", 21, "-").getBytes());
			page.add(ESCUtil.boldOn());

			page.add(ESCUtil.nextLine(2));
			page.add("".getBytes());
			page.add(ESCUtil.boldOff());
			page.add((order.id+" "+DFW.format(new Date())+""+ePOSApplication.termID+" "+order.closeByStaffName+"\n").getBytes());
			page.add("\n".getBytes());
			page.add("\n".getBytes());
		} catch (Exception e) {
		}  
		try{
			HardwareManager.getHM(ePOSApplication.context).writeSlowly(page,"");
		}catch(Exception e){
			
		}
	}
	
	/**
	 * Splits newly ordered items across kitchen devices 2 to 8 by their PLU flags, then for each
	 * enabled device consolidates duplicate lines, optionally sorts by course and prints a ticket.
	 * An item flagged for several devices is queued on each of them.
	 */
	public void printWO(Order order, List<Orderitem> orderitems) {
		HashMap<String, List<Orderitem>> pools = new HashMap<String, List<Orderitem>>();
		for (int i = 0; i < orderitems.size(); i++) {
			Orderitem o = orderitems.get(i);
			
			PLU p = DataSource.getItem(o.itemID);
			
			// Modifiers follow their parent's PLU flags, so they go to the same kitchen devices as
			// the item they modify; getParent must be non-null for such lines.
			if(o.modifierLevel > 0){
				p = DataSource.getItem(o.getParent().itemID);
			}
			if(p == null) continue;
			 
			if (p.printerDevice2 == 1) {
				handleQueue(pools, o, "2");
			}

			if (p.printerDevice3 == 1) {
				handleQueue(pools, o, "3");
			}

			if (p.printerDevice4 == 1) {
				handleQueue(pools, o, "4");
			}

			if (p.printerDevice5 == 1) {
				handleQueue(pools, o, "5");
			}

			if (p.printerDevice6 == 1) {
				handleQueue(pools, o, "6");
			}

			if (p.printerDevice7 == 1) {
				handleQueue(pools, o, "7");
			}

			if (p.printerDevice8 == 1) {
				handleQueue(pools, o, "8");
			}
		}

		Set<String> keys = pools.keySet();
		for (String k : keys) {
			// Disabled devices get no ticket, and devices whose consolidated list is empty are
			// skipped too.
			if (pools.get(k) != null && isPrinterEnabled(k)) {
				List<Orderitem> items = pools.get(k);
				List<Orderitem> go = new ArrayList<Orderitem>();					
				go.addAll(consolidate(items));
				if(ORDER_BY_COURSE){
					try{
						// If sorting throws, the unsorted order is kept and a stack trace is
						// printed.
						if(cbycourse == null) cbycourse = new OrderByCourse();
						Collections.sort(go, cbycourse); 
					}catch(Exception e){
						e.printStackTrace();
					}
				}
								
				if(items!=null && go.size() > 0){
					if(HardwareManager.IS_EPSON_MODE){
						printWO(order, go, k+""); 
					}else{
						printWONonEPSON(order, go, k+"");
					}
				}
			}
		}

	}

	/**
	 * With an active area, device key k is enabled when the area lists printer_id k +
	 * FIRST_AREA_PRINTER_ID, e.g. "5" with 48 gives "53". Without an area, the setting keyed by
	 * the device number must be non-empty. k must parse as an integer.
	 */
	private boolean isPrinterEnabled(String k) {
		if(AreaConfig.currentArea!=null){
			int id = Integer.parseInt(k)+FIRST_AREA_PRINTER_ID;
			return AreaConfig.currentArea.exists("printer_id", id+"");
		}else{   
			return !SettingsUtils.getString(k+"", "").equalsIgnoreCase("");
		}
		 
	}

	/**
	 * Returns new Orderitem copies in input order, with combinable lines of the same itemID merged
	 * into the first by adding qty; item 4 qty 1, item 8 qty 1, item 4 qty 2 give item 4 qty 3
	 * then item 8 qty 1. The sums go to the copies, so the order's own lines keep their
	 * quantities. Non-combinable lines pass through as single copies.
	 */
	private List<Orderitem> consolidate(List<Orderitem> orderitems) {
		List<Orderitem> items = new ArrayList<Orderitem>();
		HashMap<Long, Orderitem> consol = new HashMap<Long, Orderitem>();
		for (int i = 0; i < orderitems.size(); i++) {
			Orderitem o = orderitems.get(i);
			Orderitem oo = new Orderitem();
			ObjectUtils.fieldCopy(o, oo);
			if (isCombinable(o)) {
				if (consol.containsKey(oo.itemID)) {
					Orderitem c = consol.get(oo.itemID);
					c.qty += oo.qty;
				} else {
					consol.put(oo.itemID, oo);
					items.add(oo);
				}
			}else{
				items.add(oo);
			}
		}
		return items; 
	}

	/**
	 * Appends o to the list stored under device key k, creating the list on first use.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void handleQueue(HashMap orderitems, Orderitem o, String k) {
		if (orderitems.get(k) == null) {
			List<Orderitem> items = new ArrayList<Orderitem>();
			items.add(o);
			orderitems.put(k, items);
		} else {
			List<Orderitem> items = (List<Orderitem>) orderitems.get(k);
			items.add(o);
		}
	}

	/**
	 * Void-log variant of the queue helper, grouping entries by device key in the same way.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void handleQueue(HashMap orderitems, OrderVoidLog o, String k, String reason) {
		if (orderitems.get(k) == null) {
			List<OrderVoidLog> items = new ArrayList<OrderVoidLog>();
			items.add(o);
			orderitems.put(k, items);
		} else {
			List<OrderVoidLog> items = (List<OrderVoidLog>) orderitems.get(k);
			items.add(o);
		}
	}

	
	
	/**
	 * EPSON-style kitchen ticket for one device. In kiosk or KVS mode the init and header commands
	 * are left out and only the order id is shown; otherwise it prints tab, table, time, call
	 * number or order id and, without a call number, guests and server. Top-level lines are listed
	 * with their sub-items indented, and four blank lines feed the paper. Build and write failures
	 * are dropped.
	 */
	public void printWO(Order order, List<Orderitem> orderitems, String device) {
		List<byte[]> page = new ArrayList<byte[]>();
		try {
			if(ePOSApplication.KIOSK_MODE  || KVS){
			
			}else{
				page.add(ESCUtil.init_printer());
				page.add(  ESCUtil.boldOn());
				page.add(  ESCUtil.alignCenter());
				page.add(("").getBytes());
				page.add(ESCUtil.alignCenter());
				page.add(("\n\n\n\n\n").getBytes());
				
			}
			if(order.tabName!=null){
				if(order.tabName.length()>0){
					page.add(("Tab: "+order.tabName+"\n").getBytes(encoding));
				}
			}
			if(order.tableName!=null){
				if(order.tableName.length()>0){
					page.add(( "Table: "+order.tableName+"\n").getBytes(encoding));
				}
			}

			page.add((""+DFW.format(new Date())+"\n").getBytes(encoding));
			
			if(ePOSApplication.KIOSK_MODE  || KVS){
				page.add((order.id+"\n").getBytes());
			}else{
				if(order.callNo.length()>0){
					page.add((order.callNo+"\n").getBytes(encoding));
				}else{
					page.add(("" + order.id + "\n").getBytes(encoding));
				}
				if(order.callNo.length()==0){
					page.add(("" + order.guests + ""+
							ePOSApplication.employee.FirstName+" "+
							(ePOSApplication.employee.LastName==null?"":ePOSApplication.employee.LastName)+
							"\n").getBytes(encoding));
				}
				page.add( ESCUtil.alignLeft());
				page.add("".getBytes());
			}
			
			 
			page.add((StringUtil.leftAdjust("-", 20, "-")+"\n").getBytes());
			
		 
			
			for (int i = 0; i < orderitems.size(); i++) {
				Orderitem o = orderitems.get(i);
				DataSource.getItem(o.itemID);
				 
				
				if(ePOSApplication.KIOSK_MODE || KVS){
				}else{
					page.add(  ESCUtil.alignLeft());
				}
			
				// Sub-items print only under their parent, so modifier lines in the list do not
				// print on their own.
				if(o.modifierLevel == 0){
					page.add(StringUtil.rightAdjust((int) o.qty + " ", 4).getBytes());
					page.add((o.name+"\n").getBytes(encoding));
					List<Orderitem> items = o.getSubitem();
					for(int k=0;k<items.size();k++){
						Orderitem oo = items.get(k);
						page.add((  "  "+StringUtil.rightAdjust((int) oo.qty + "", 3) + " " + oo.name+"\n").getBytes(encoding));
					}
				}
			 
			}
		 
			page.add((StringUtil.centerAdjust("-", 20, "-")+"\n").getBytes());
			page.add((  "\n").getBytes());
			page.add((  "\n").getBytes());
			page.add((  "\n").getBytes());
			page.add((  "\n").getBytes());
			
		} catch (Exception e) {
		} 
		try{
			HardwareManager.getHM(ePOSApplication.context).writeSlowly(page,device);
		}catch(Exception e){
			
		}
	}
	
	
	/**
	 * EPSON-style void ticket: banner, tab, table, time, guests and server, then for each entry
	 * the reason centered and qty and name left; modifiers print without a quantity.
	 */
	public void printVoids(Order order, List<OrderVoidLog> orderitems, String device) {
		List<byte[]> page = new ArrayList<byte[]>();
		try {
			 
			page.add((  "").getBytes());
			page.add(  ESCUtil.boldOn());
			page.add(  ESCUtil.alignCenter());
			page.add(ESCUtil.alignCenter());
			page.add(("\n\n\n\n\n").getBytes());
			page.add(("***VOID TICKET***\n\n").getBytes());
			
			if(order.tabName!=null){
				if(order.tabName.length()>0){
					page.add(("Tab: "+order.tabName+"\n").getBytes());
				}
			}
			if(order.tableName!=null){
				if(order.tableName.length()>0){
					page.add(( "Table: "+order.tableName+"\n").getBytes());
				}
			}
			page.add((""+DFW.format(new Date())+"\n").getBytes());
			

			page.add((  "Guests: "+ order.guests+"\n").getBytes());
			page.add((  "Server:"+
			    ePOSApplication.employee.FirstName+" "+
			    (ePOSApplication.employee.LastName==null?"":ePOSApplication.employee.LastName)+
			    "\n").getBytes());

			page.add((StringUtil.leftAdjust("-", 20, "-")+"\n").getBytes());
			page.add(( ESCUtil.nextLine(1)));
			
			for (int i = 0; i < orderitems.size(); i++) {
				OrderVoidLog o = orderitems.get(i);
				DataSource.getItem(o.itemID);
				
				page.add(  ESCUtil.alignCenter());
				page.add((o.voidReason+"\n").getBytes());
				page.add( ESCUtil.alignLeft());
				if(o.modifierLevel == 0){
					page.add(StringUtil.rightAdjust((int) o.qty + " ", 4).getBytes());
				}
				
				 
				page.add(BytesUtil.setCusorPosition(56)); 
				page.add((o.name+"\n").getBytes(encoding));
				 
			}			
			
			page.add((StringUtil.centerAdjust("-", 20, "-")+"\n").getBytes());
			page.add(ESCUtil.boldOn());
			
			page.add((  "\n").getBytes());
			page.add((  "\n").getBytes());
			page.add((  "\n").getBytes());
			page.add((  "\n").getBytes());
			
		} catch (Exception e) {
		} 
		try{
			HardwareManager.getHM(ePOSApplication.context).writeSlowly(page,device);
		}catch(Exception e){
			
		}
	}
	
	/**
	 * Non-EPSON kitchen ticket with size-4 tab and table lines and size-3 rules. With
	 * PRINT_CALL_NO the call number is fetched or allocated here, which also suppresses the guests
	 * and server line because callNo is then non-empty.
	 */
	public void printWONonEPSON(Order order, List<Orderitem> orderitems, String device){
		List<byte[]> page = new ArrayList<byte[]>();
		try {
			page.add(ESCUtil.init_printer());
			page.add(  ESCUtil.boldOn());
			page.add(  ESCUtil.alignCenter());
			page.add(("").getBytes());
			page.add("".getBytes());
			page.add(("").getBytes());
			page.add(ESCUtil.alignCenter());
			page.add(("\n\n\n\n\n").getBytes());
			if(order.tabName!=null){
				if(order.tabName.length()>0){
					page.add(ESCUtil.fontSizeSetBig(4));
					page.add(("Tab: "+order.tabName+"\n").getBytes());
					page.add(ESCUtil.fontSizeSetBig(1));
				}
			}
			if(order.tableName!=null){
				if(order.tableName.length()>0){
					page.add(ESCUtil.fontSizeSetBig(4));
					page.add(( "Table: "+order.tableName+"\n").getBytes());
					page.add(ESCUtil.fontSizeSetBig(1));
				}
			}
			
			page.add(("").getBytes());
			page.add((""+DFW.format(new Date())+"\n").getBytes());
			if(ePOSApplication.PRINT_CALL_NO){
				page.add((""+getCallNO(order)+"\n").getBytes());
			}else{
				page.add((""+order.id+"\n").getBytes());
			}
			
			if(order.callNo.length()==0){
				page.add(("" + order.guests + ""+
						ePOSApplication.employee.FirstName+" "+
						(ePOSApplication.employee.LastName==null?"":ePOSApplication.employee.LastName)+
						"\n").getBytes(encoding));
			}
			
			page.add(ESCUtil.alignLeft());
			page.add(ESCUtil.underlineWithTwoDotWidthOn());
			page.add(ESCUtil.underlineOff());
			page.add(ESCUtil.boldOn());
			page.add(ESCUtil.fontSizeSetBig(3));
			page.add(StringUtil.leftAdjust("-", 21, "-").getBytes());
			page.add(ESCUtil.nextLine(1));
			
			page.add("".getBytes());
			for (int i = 0; i < orderitems.size(); i++) {
				Orderitem o = orderitems.get(i);
				DataSource.getItem(o.itemID);
				
				page.add(  ESCUtil.alignLeft());
				if(o.modifierLevel == 0){
					page.add((""+(int)o.qty).getBytes());
					page.add(BytesUtil.setCusorPosition(56));
					// Item names are HTML-unescaped, so an entity such as &amp; prints as &.
					page.add((StringEscapeUtils.unescapeHtml4(o.name)+"\n").getBytes(encoding));
					
					List<Orderitem> items = o.getSubitem();
					for(int k=0;k<items.size();k++){
						Orderitem oo = items.get(k);
						page.add((  "  "+StringUtil.rightAdjust((int) oo.qty + "", 3) + " " + oo.name+"\n").getBytes(encoding));
					}
				}
			 
				 
			}
			
			page.add(ESCUtil.fontSizeSetBig(3));
			page.add(StringUtil.centerAdjust("-", 21, "-").getBytes());
			page.add(ESCUtil.boldOn());
			
			page.add(ESCUtil.nextLine(1));
			
		} catch (Exception e) {
		} 
		try{
			HardwareManager.getHM(ePOSApplication.context).writeSlowly(page,device);
		}catch(Exception e){
			
		}
	}
	 

	/**
	 * Formats a quantity, dropping the fraction when it is whole: 3.0 gives 3, 0.25 gives 0.25.
	 */
	protected String getQty(double qty) {
		int xx = (int) qty;
		String wgt = ""+qty;
		if(qty == xx){
			wgt = xx+"";
		}
		return wgt;
	}

	/**
	 * Non-EPSON void ticket with the same content as the EPSON one, plus size-4 tab and table
	 * lines and dashed rules.
	 */
	public void printVoidsNonEPSON(Order order, List<OrderVoidLog> orderitems,
			String device) {
		List<byte[]> page = new ArrayList<byte[]>();
		try {
			 
			 
			page.add(  ESCUtil.boldOn());
			page.add(  ESCUtil.alignCenter());
			page.add(("").getBytes());
			page.add("".getBytes());
			page.add(("").getBytes());
			page.add(ESCUtil.alignCenter());
			page.add(("\n\n\n\n\n").getBytes());
			page.add(("").getBytes());
			page.add(("***VOID TICKET***\n\n").getBytes());
			if(order.tabName!=null){
				if(order.tabName.length()>0){
					page.add(ESCUtil.fontSizeSetBig(4));
					page.add(("Tab: "+order.tabName+"\n").getBytes());
					page.add(ESCUtil.fontSizeSetBig(1));
				}
			}
			if(order.tableName!=null){
				if(order.tableName.length()>0){
					page.add(ESCUtil.fontSizeSetBig(4));
					page.add(( "Table: "+order.tableName+"\n").getBytes());
					page.add(ESCUtil.fontSizeSetBig(1));
				}
			}
			
			page.add(("").getBytes());
			page.add((""+DFW.format(new Date())+"\n").getBytes());
			
			page.add((  "Guests: "+ order.guests+"\n").getBytes());
			page.add((  "Server:"+
			    ePOSApplication.employee.FirstName+" "+
			    (ePOSApplication.employee.LastName==null?"":ePOSApplication.employee.LastName)+
			    "\n").getBytes());
			
			
			page.add(ESCUtil.alignLeft());
			page.add(ESCUtil.underlineWithTwoDotWidthOn());
			page.add(ESCUtil.underlineOff());
			page.add(ESCUtil.boldOn());
			page.add(ESCUtil.fontSizeSetBig(3));
			page.add(StringUtil.leftAdjust("-", 21, "-").getBytes());
			page.add(ESCUtil.nextLine(1));
			
			page.add("".getBytes());
			for (int i = 0; i < orderitems.size(); i++) {
				OrderVoidLog o = orderitems.get(i);
				DataSource.getItem(o.itemID);
				
				page.add(  ESCUtil.alignCenter());
				page.add((o.voidReason+"\n").getBytes());
				page.add( ESCUtil.alignLeft());
				if(o.modifierLevel == 0){
					page.add((""+(int)o.qty).getBytes());
				}
				page.add(BytesUtil.setCusorPosition(56));
				page.add((o.name+"\n").getBytes(encoding));
				
				 
			}
			page.add(ESCUtil.fontSizeSetBig(3));
			page.add(StringUtil.centerAdjust("-", 21, "-").getBytes());
			page.add(ESCUtil.boldOn());
			
			page.add(ESCUtil.nextLine(1));
			
		} catch (Exception e) {
		} 
		try{
			HardwareManager.getHM(ePOSApplication.context).writeSlowly(page,device);
		}catch(Exception e){
			
		}
	}
	

	/**
	 * Hook called before the standard, gift and narrow receipts are built; it does nothing here
	 * and a subclass can override it.
	 */
	protected void setPrintStatus(Order order){
		
	}
}
