/*
 * Turns an Order into printed output, either as rendered HTML images or as lists of printer
 * command and text byte arrays passed to HardwareManager.writeSlowly. handle() takes the image
 * path: getHtmlPrint and getFooterHtmL build two HTML documents, getBitmap renders each one with
 * Html2Bitmap, and the inherited compressPic and draw2PxPoint turn the bitmaps into raster bytes.
 * The byte-list builders (printOrderB, printGift, printOrder58, printCallNO) write receipts line
 * by line. printWO and printVoids instead split items or void logs by the PLU device flags and
 * send one ticket per device key. The constructor loads settings into static fields that every
 * instance shares. Each item loop expects the combined map to have been filled by combineItem, and
 * it uses the map up by marking each printed itemID with -1.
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
import me.torvilix.epos.db.DAO;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.esc.BytesUtil;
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
 * draw2PxPoint and compressPic are not declared here, so they are inherited from
 * AbstractPrintHandler. handle is its entry point, and setPrintStatus and isCombinable are hooks
 * that subclasses can override.
 */
public class ToPrintFC2Handler extends AbstractPrintHandler {

	/**
	 * Logo bytes cached across all instances. A zero length means nothing has been loaded yet.
	 * Once the field holds either raster bytes or the "Logo Too BIG" text, printOrderB and
	 * printGift reuse it and never read the file again, so a replaced logo file only takes effect
	 * after this field is reset to an empty array.
	 */
	public static byte[] logobyte= new byte[0];
	/**
	 * Pattern day/month/year hours:minutes, used for receipt and void-log dates. The field is
	 * static, so when the constructor swaps in the month-first pattern, every handler sees the new
	 * pattern from then on.
	 */
	public static DateFormat DF = new SimpleDateFormat("dd/MM/yyyy HH:mm");
	public static DateFormat DFW = new SimpleDateFormat("");
	/**
	 * Both void flags are reloaded from settings (PRINTQVOID default false, PRINTVOID default
	 * true) each time a handler is constructed. printOrderB reads them to decide whether the voids
	 * section appears.
	 */
	public static boolean PRINT_QUICK_VOID=false;
	public static boolean PRINT_VOID=false;

	/**
	 * Offset added to a device key in isPrinterEnabled when an area is active; for example, key
	 * "3" becomes printer_id 51.
	 */
	public static int FIRST_AREA_PRINTER_ID = 48;
	 
	/**
	 * Dot position where item prices start. printOrderB and printCallNO set it to 360, and
	 * printOrder58 sets it to 300. Totals are then placed relative to it: 360 - 140 = 220 in
	 * printOrderB and 300 - 180 = 120 in printOrder58. If printOrderB finds no items to print, the
	 * value left by the previous call (initially 400, which gives 260) decides where its totals
	 * go.
	 */
	private int PRICE_POSITION = 400;
	/**
	 * Static printer type. The constructor forces it to 1 when HardwareManager.USB is set, and it
	 * then stays 1 for every later instance. A value of 2 makes the constructor switch encoding to
	 * utf8.
	 */
	public static int PRINTER_TYPE = 0;
	public static DecimalFormat EF = new DecimalFormat("");
	public static boolean ORDER_BY_COURSE = false;
	/**
	 * When true, a sub item or modifier whose amount is zero is left off the receipt. The
	 * constructor loads it from SKIPZEROITEM with default true.
	 */
	public static boolean SKIP_ZERO_ITEM = false;
	/**
	 * When true, printGift and printOrder58 return before building anything if order.getSubTotal()
	 * is exactly zero.
	 */
	public static boolean SKIP_ZERO_INVOICE = true;
	/**
	 * Width in characters that StringUtil.rightAdjust pads each price and total to, so amounts
	 * line up on the right.
	 */
	private final int PRICE_DIGIT =11; 
	/**
	 * When set, printWO leaves out the init/blank-line header, prints only order.id as the
	 * identifier and drops the per-line left-align commands.
	 */
	public boolean KVS = false;
	/**
	 * Set to true in printOrderB when a tender's Media has OpenDrawer set and skipDrawer is false.
	 * It is cleared only when a media lookup throws, so within one instance it can carry over into
	 * a later call.
	 */
	public boolean needKickDrawer = false;
	/**
	 * Comparator built on first use in printWO, and only when ORDER_BY_COURSE is on, then reused
	 * for later sorts.
	 */
	private Comparator<Orderitem> cbycourse=null;
	/**
	 * Charset name used by getBytes(encoding) and Charset.forName(encoding); the constructor
	 * chooses it. An unknown name makes those calls throw. Inside a print method, that throw ends
	 * the build at that point, but the bytes already collected are still written. Lines built with
	 * plain getBytes() use the platform default charset instead.
	 */
	private String encoding = "SHIFT_JIS";
	/**
	 * Maps itemID to the summed quantity of every combinable line with that ID. After the first
	 * line for an ID prints the total, the value becomes -1 so later lines are skipped. Example:
	 * two lines for itemID 7 with qty 2 and 3 give 5; the first line prints 5 and the second is
	 * not printed.
	 */
	protected HashMap<Long, Double> combined = new HashMap<Long, Double>();
	
	/**
	 * Three-column HTML row. The stylesheet in getHtmlPrint positions t1 at 50px and t2 at 400px,
	 * so the quantity, name and amount stay in fixed columns whatever their length. The values are
	 * inserted unescaped.
	 */
	public String getLine(String qty, String name, String amount){
		return "<p><span class='f1 right'>" + qty + "</span><span class='f1 t1'>" + name +"</span><span class='f1 t2 right'>" + amount+ "</span></p>";
	}
	String TAG = "";
	boolean PICTURE_MODE = false;
	/**
	 * Printer record with id 1, loaded once in the constructor. It stays null if the load throws,
	 * which is why every top and bottom message check tests it for null first.
	 */
	SystemPrinter sysPrinter=null;
	/**
	 * The order inside matters: the platform and currency branches choose a base encoding, then
	 * the USB or type-1 check may replace it, and finally type 2 overrides both with utf8.
	 */
	public ToPrintFC2Handler(){

		try {
			// A failed lookup is only logged, so the handler still works without header or footer
			// messages.
			sysPrinter = (SystemPrinter) DAO.getInstance().getDao(SystemPrinter.class).queryForId(1);
		}catch(Exception e) {
			LogUtils.e(TAG, e.getMessage());

		}
		// The is3288 platform check comes first and wins over any currency-based choice. After it,
		// the branches are tested in order against the currency code and the HK flag, and only the
		// first match sets the encoding.
		if(ePOSApplication.is3288()){
			encoding = "";
		}else if(ePOSApplication.currency.getCode().equalsIgnoreCase("")){
			encoding = "SHIFT_JIS";
		}else if(ePOSApplication.isHK() || ePOSApplication.currency.getCode().equalsIgnoreCase("") || ePOSApplication.currency.getCode().equalsIgnoreCase("")){
			encoding = "";
		}else if(ePOSApplication.currency.getCode().equalsIgnoreCase("")){
			encoding = "";
		}else if(ePOSApplication.currency.getCode().equalsIgnoreCase("")){
			encoding = "";
		}else{
			encoding = "";
		}
		
		// Runs after the currency branches, so a USB printer or an earlier type-1 setting replaces
		// whatever encoding they picked. The static PRINTER_TYPE is set to 1 for good.
		if(PRINTER_TYPE==1 || HardwareManager.USB){
			PRINTER_TYPE = 1;
			encoding = "";
		}
		
		// The last override, so type 2 prints with utf8 even on USB or platform paths.
		if(PRINTER_TYPE==2){
			encoding = "utf8";
		}
		PICTURE_MODE = false;
		
        // Each construction rereads these settings into static fields, so a new handler changes
        // the behaviour of every existing one. Defaults are: order by course off, skip zero items
        // on, skip zero invoices on.
        ORDER_BY_COURSE=SettingsUtils.getValue("WOORDERBYCOURSE", false);
	    SKIP_ZERO_ITEM=SettingsUtils.getValue("SKIPZEROITEM", true);
        SKIP_ZERO_INVOICE=SettingsUtils.getValue("SKIPZEROINVOICE", true);
        // The PRINTQR value is the QR payload and PRINTQRSHOW is the caption text. printQRCode
        // prints the caption only when a payload is also present.
        qrcode=SettingsUtils.getString("PRINTQR", "");
        qrcode2=SettingsUtils.getString("PRINTQRSHOW", "");
        // Swaps the static date format to month-first for one currency. Because DF is shared,
        // receipts from any instance change from then on.
        if(ePOSApplication.currency.getCode().equalsIgnoreCase("")){
			DF = new SimpleDateFormat("MM/dd/yyyy HH:mm");
			DFW = new SimpleDateFormat("");
		}
        // Reread here so that a settings change is picked up the next time a handler is created.
        PRINT_QUICK_VOID = SettingsUtils.getValue("PRINTQVOID", false);
        PRINT_VOID = SettingsUtils.getValue("PRINTVOID", true);
        
	}

	public String centerString(String str){
		return centerString("", str);
	}	
	/**
	 * Wraps str in an element of the given tag with class center, which the receipt stylesheet
	 * maps to text-align center. The text is inserted unescaped.
	 */
	public String centerString(String type,String str){
		return "<" + type +" class='center'>" + str + "</" + type + ">";
	}
	
	
	public String normalString(String str){
		return normalString("", str);
	}	
	
	/**
	 * Same wrapper as centerString, but with class left; the header info lines (tab, table, store,
	 * date, check, server) all use it.
	 */
	public String normalString(String type,String str){
		return "<" + type +" class='left'>" + str + "</" + type + ">";
	}

	/**
	 * Two-column row used for totals, financials, tenders and discounts. The label sits at the
	 * start and the amount is pushed to the 400px t2 column.
	 */
	public String getLine(String qty, String amount){
		return "<p><span class='f1'>" + qty + "</span><span class='f1 t2 right'>" + amount+ "</span></p>";
	}
	/**
	 * Centered heading in the f1 size. The footer uses it for its confirmation paragraph, where
	 * the footer stylesheet sets h1 to 30px.
	 */
	public String getML(String str){
		return "<h1 class='center f1'>" + str + "";
	}
	/**
	 * Paragraph with the topleft and boxed classes, which the footer stylesheet positions
	 * absolutely at the top right.
	 */
	public String getBOX(String str){
		return "<p class='topleft boxed'>" + str + "";
	}

	
	private String qrcode="";
	private String qrcode2="";

	/**
	 * Builds a second, separate HTML document with its own stylesheet and one fixed confirmation
	 * paragraph. printOrderP renders it as its own bitmap under the receipt. Any exception is
	 * swallowed, and whatever parts were added before it are joined and returned.
	 */
	private String getFooterHtmL(){
		List<String> list = new ArrayList<>();
		try {
			list.add("<html><head><style>" +	
					"h1 {color:black;font-size:30px}" +
					"h2 {color:black;line-height:60%;}" +
					"p {color:black;line-height:60%;font-size:26px}" +
					".f1 {font-size:26px}"  +
					".t1 {position:absolute;left:50px;}"  +
					".t2 {position:absolute;left:400px;}" +		
					".center {text-align:center;}" +
					".break {word-break:break-all;line-height:100%}" +
					".topleft { position: absolute; top: 5px; right: 5px; text-align: right; }" +
					".bottomright { position: absolute; bottom: 5px; right: 5px; text-align: right;}" +
					".boxed { border: 2px solid black ;]" +
					".right {text-align:right;}" +					
					"</style><body>" );
			list.add(getML("I CONFIRM THAT THE PRINTING DETAILS SET OUT AS ABOVE ARE CORRECT AND THAT I HAVE READ AND FULLY UNDERSTAND THE CUSTOM SHIRT PRINTING POLICY AS PRINTED BELOW."));
			list.add("</body></html>");
		} catch (Exception ex) {

		}
		String html="";
		for(int i=0;i<list.size();i++) {
			html+=list.get(i);
		}
		
		return html;
	}
	
	/**
	 * Builds the receipt as HTML in this order: refund marker, top messages, tab and table, store,
	 * date, guests, check and server, a rule, the items, the subtotal, financials and total,
	 * tenders, the VAT block, and the bottom messages. It calls combineItem first so the combined
	 * map matches this order. If anything throws, the remaining sections are dropped, and the
	 * partial list is still joined and returned.
	 */
	public String getHtmlPrint(Order order){
		String html="";
		combineItem(order);
		List<String> list = new ArrayList<>();
		int i =0;
		try {
			list.add("<html><head><style>" +	
					"h1 {color:black;}" +
					"h2 {color:black;line-height:60%;}" +
					"p {color:black;line-height:60%;font-size:26px}" +
					".f1 {font-size:26px}"  +
					".t1 {position:absolute;left:50px;}"  +
					".t2 {position:absolute;left:400px;}" +		
					".center {text-align:center;}" +
					".right {text-align:right;}" +					
					"</style><body>" );

			// A refund gets two blank lines and then a centered REFUND heading above the normal
			// header.
			if (order.is_refund) {
				list.add(getEmptyLine());
				list.add(getEmptyLine());
				list.add(centerString("", "REFUND"));
			}
			list.add(getEmptyLine());

			// Each of the nine top messages appears only when the printer record exists and the
			// text is non-null and non-empty. The one-argument centerString used for messages 2 to
			// 9 delegates to the same two-argument form used for message 1.
			if (sysPrinter!=null && sysPrinter.topMess1Text!=null && sysPrinter.topMess1Text.length()>0) 
				list.add(centerString("", sysPrinter.topMess1Text));
			if (sysPrinter!=null && sysPrinter.topMess2Text!=null && sysPrinter.topMess2Text.length()>0) 
				list.add(centerString( sysPrinter.topMess2Text));
			if (sysPrinter!=null && sysPrinter.topMess3Text!=null && sysPrinter.topMess3Text.length()>0) 
				list.add(centerString(sysPrinter.topMess3Text));
			if (sysPrinter!=null && sysPrinter.topMess4Text!=null && sysPrinter.topMess4Text.length()>0) 
				list.add(centerString(sysPrinter.topMess4Text));
			if (sysPrinter!=null && sysPrinter.topMess5Text!=null && sysPrinter.topMess5Text.length()>0) 
				list.add(centerString(sysPrinter.topMess5Text));
			if (sysPrinter!=null && sysPrinter.topMess6Text!=null && sysPrinter.topMess6Text.length()>0) 
				list.add(centerString(sysPrinter.topMess6Text));
			if (sysPrinter!=null && sysPrinter.topMess7Text!=null && sysPrinter.topMess7Text.length()>0) 
				list.add(centerString(sysPrinter.topMess7Text));
			if (sysPrinter!=null && sysPrinter.topMess8Text!=null && sysPrinter.topMess8Text.length()>0) 
				list.add(centerString(sysPrinter.topMess8Text));
			if (sysPrinter!=null && sysPrinter.topMess9Text!=null && sysPrinter.topMess9Text.length()>0) 
				list.add(centerString(sysPrinter.topMess9Text));
			if(order.tabName != null && order.tabName.length() > 0){
				list.add(normalString("Tab: " + order.tabName));
			}
			if(order.tableName != null && order.tableName.length() > 0){
				list.add(normalString("Table: " + order.tableName));
			}
			list.add(normalString("Store:" + ePOSApplication.WBO_SITE_NAME + " " + ePOSApplication.WBO_STORE_NUMBER + " Station:"+ ePOSApplication.termID));
			// An order that has not been closed shows the current time, so a reprint of an open
			// order shows when it was printed.
			if(order.closeTime!=null) {
				list.add(normalString( " Date:"+DF.format(order.closeTime)));
			}
			else
			list.add(normalString( " Date:"+DF.format(new Date())));
			
			// Guests appears when either name is merely non-null, even if it is empty. This is a
			// looser test than the tab and table lines above, which need length > 0.
			if(order.tableName != null || order.tabName != null) 
				list.add(normalString(" Guests: " + order.guests ));
			list.add(normalString(" Check:" + order.id));
			// The server shown is the employee currently logged in (ePOSApplication.employee), not
			// whoever created the order. A null last name prints as blank.
			list.add(normalString( " Server:"+ePOSApplication.employee.FirstName+" "+(ePOSApplication.employee.LastName==null?"":ePOSApplication.employee.LastName)));
			
			list.add(getLine());
			list.add(getEmptyLine());
			
			List<Orderitem> orderitems = order.orderitems;
			// A bar tab with every item removed still prints a body line, so the receipt does not
			// go straight from the header to the totals.
			if(order.orderType == Order.BAR_TAB_TYPE && orderitems.size()==0){
				list.add(normalString("Item(s) Voided!"));
			}
			
			for(i = 0 ; i < orderitems.size(); i++){
				Orderitem oi = orderitems.get(i);
				PLU plu = null;
	
				double qty = oi.qty;
				// With isCombinable returning false, as it does in this class, qty stays at oi.qty
				// and every line prints. A subclass that enables combining depends on combineItem
				// having run at the top of this method.
				if(isCombinable(oi)) {
					Double addedQty = combined.get(oi.itemID);
					if(addedQty>0){
				
						qty = addedQty;
						// Marking the itemID with -1 makes the else branch skip every later line
						// for the same item, so the merged quantity is printed once.
						combined.put(oi.itemID, -1D);
					}else {
						continue;
					}
				}		
				
				plu = DataSource.getItem(oi.itemID);
				String itemName = oi.name;
				// For an order with a non-zero language, the PLU's barCode field is printed as the
				// item name instead of oi.name, as long as the PLU exists.
				if(order.language!=0 && plu!=null){
					itemName = plu.barCode;
				}				
				
				// getQty drops a trailing .0, and the result is right-adjusted to width 3 plus a
				// space. So qty 2.0 gives "  2 " and qty 1.5 gives "1.5 ".
				String lineQty = StringUtil.rightAdjust(getQty(qty), 3) + " ";
				// The line amount is qty times unit price, formatted with the currency's
				// DecimalFormat. A combined qty of 5 at price 3.2 is formatted from 16.0.
				list.add(getLine(lineQty , itemName, ePOSApplication.currency.getDF().format(qty * oi.price)));
				if(plu!=null && plu.barCode!=null){
					// The barcode line is printed only for currencies that fail this code check. A
					// BarcodeMap.pluMap entry for the PLU id is preferred; otherwise the barCode
					// text before the first ':' is used, so "12345:ABC" prints as "12345".
					if(!ePOSApplication.currency.getCode().equalsIgnoreCase("")){
						try {
							if(BarcodeMap.pluMap.containsKey(plu.id)){
								list.add(normalString("  "+ BarcodeMap.pluMap.get(plu.id)));
							}
							else{
								list.add(normalString("  " + plu.barCode.split(":")[0]));
							}
						}catch(Exception ee){
							list.add(normalString("  "+ BarcodeMap.pluMap.get(plu.id)));
						}
					}
	
				}

				// A discount gets its own two-column row under the item, using the discount name
				// and amount stored on the order item.
				if(oi.discAmount != 0)	{
					list.add("");
					list.add(getLine(oi.discName, ePOSApplication.currency.getDF().format(oi.discAmount)));
				}

			}


			list.add(getLine());
			list.add(getLine("Sub Total: " , ePOSApplication.currency.getDF().format(order.getSubTotal())));

			
			List<OrderFinancial> oFinancial = order.orderFinancials;
			// Each financial line asks the OrderFinancial to calculate its own total against the
			// whole order, so these values depend on the subtotal and on any earlier financials
			// that calcTotal takes into account.
			for( i = 0 ; i < oFinancial.size(); i++)
			{
				OrderFinancial of = oFinancial.get(i);
				list.add(getLine(of.name, ePOSApplication.currency.getDF().format(of.calcTotal(order))));
			}

			// A Total row appears only when at least one financial exists. Without financials, the
			// subtotal line is the last amount shown.
			if(order.orderFinancials.size() != 0)
			{
				list.add(getLine("Total: "	, ePOSApplication.currency.getDF().format(order.getTotal())));
				list.add(getEmptyLine());
			}
			
			List<OrderTender> otList = order.orderTenders;
			for(i = 0 ; i < otList.size(); i++)	{
				OrderTender ot = otList.get(i);
				// Zero tenders are left out. Tenders with a serial string list each
				// comma-separated part as raw text right after the tender row.
				if(ot.total.doubleValue() == 0)
					continue ;
				
				byte[] bb = ot.name.getBytes(encoding);
				byte b = bb.length > 0 ? bb[0] : 0;
				list.add( getLine(ot.name, ePOSApplication.currency.getDF().format(ot.total)));
				if(ot.sn!=null&& ot.sn.length() > 0)	{
					String[] sn = ot.sn.split(",") ;
					for(int k=0 ; k < sn.length; k++)	{
						list.add(( sn[k]));
					}	
				}
			}
			
			list.add(getEmptyLine());
			

			// The VAT summary is shown only when PRINT_VAT_ON_BILL is on. The currency branch
			// changes only the first label, "Total" or "Vatable Amt". Each value is formatted with
			// EF and right-adjusted to width 7.
			if(ePOSApplication.PRINT_VAT_ON_BILL)	{
					if(ePOSApplication.currency.getCode().equalsIgnoreCase(""))	{					
						list.add(normalString("Total   :"	+ StringUtil.rightAdjust(EF.format(order.getVatable()), 7)));
						list.add(normalString("Net Total   :"	+ StringUtil.rightAdjust(EF.format( order.getNetTotal()), 7)));
						list.add(normalString( "" + StringUtil.rightAdjust(EF.format(order.getVATTotal()), 7)));
					}else {
						list.add(normalString("Vatable Amt :"	+ StringUtil.rightAdjust(EF.format(order.getVatable()), 7)));
						list.add(normalString("Net Total   :"	+ StringUtil.rightAdjust(EF.format( order.getNetTotal()), 7)));
						list.add(normalString( "" + StringUtil.rightAdjust(EF.format(order.getVATTotal()), 7)));
					}
					
					list.add(getEmptyLine());
			
			}
								
			list.add(getEmptyLine());
			list.add(getEmptyLine());

			list.add(getEmptyLine());

			// Bottom messages follow the same null and length checks as the top ones, placed after
			// three spacing entries.
			if (sysPrinter!=null && sysPrinter.botMess1Text!=null && sysPrinter.botMess1Text.length()>0) 
				list.add(centerString(sysPrinter.botMess1Text));
			if (sysPrinter!=null && sysPrinter.botMess2Text!=null && sysPrinter.botMess2Text.length()>0) 
				list.add(centerString( sysPrinter.botMess2Text));
			if (sysPrinter!=null && sysPrinter.botMess3Text!=null && sysPrinter.botMess3Text.length()>0) 
				list.add(centerString(sysPrinter.botMess3Text));
			if (sysPrinter!=null && sysPrinter.botMess4Text!=null && sysPrinter.botMess4Text.length()>0) 
				list.add(centerString(sysPrinter.botMess4Text));
			if (sysPrinter!=null && sysPrinter.botMess5Text!=null && sysPrinter.botMess5Text.length()>0) 
				list.add(centerString(sysPrinter.botMess5Text));
			if (sysPrinter!=null && sysPrinter.botMess6Text!=null && sysPrinter.botMess6Text.length()>0) 
				list.add(centerString(sysPrinter.botMess6Text));
			if (sysPrinter!=null && sysPrinter.botMess7Text!=null && sysPrinter.botMess7Text.length()>0) 
				list.add(centerString(sysPrinter.botMess7Text));
			if (sysPrinter!=null && sysPrinter.botMess8Text!=null && sysPrinter.botMess8Text.length()>0) 
				list.add(centerString(sysPrinter.botMess8Text));
			if (sysPrinter!=null && sysPrinter.botMess9Text!=null && sysPrinter.botMess9Text.length()>0) 
				list.add(centerString(sysPrinter.botMess9Text));

			// Closing tags are added only when every section succeeded. After an exception, the
			// returned document ends without them.
			list.add(("</body></html>") );
		} catch (Exception e) {

		}
		html="";
		for(i=0;i<list.size();i++) {
			html+=list.get(i);
		}
		return html;		

	}
	
	/**
	 * Renders the HTML string in an off-screen WebView through Html2Bitmap, using the application
	 * context, and returns the resulting bitmap for compressPic.
	 */
	private Bitmap getBitmap(String str) {
		Html2Bitmap h2b =new Html2Bitmap.Builder()
                   .setContext(ePOSApplication.context)
                   .setContent(WebViewContent.html(str))
                   .build();
		return h2b.getBitmap();
	}
	
	/**
	 * Casting to ToPrint throws for any other payload type. Only PRINT_BOTH and PRINT_INVOICE lead
	 * to output here, and both use the image path in printOrderP; every other mode does nothing.
	 */
	@Override
	public void handle(Object data) {
		ToPrint d = ((ToPrint)data);		
		Order order = d.order;
		PrintMode mode = d.mode;

		if(mode == PrintMode.PRINT_BOTH || mode == PrintMode.PRINT_INVOICE){
			printOrderP(order);
		}

	}
	
	/**
	 * Convenience form with no extra lines.
	 */
	protected void printOrderB(Order order, boolean skipDrawer){
		printOrderB(order, skipDrawer, null);
	}
	
	/**
	 * Builds the full text receipt as printer command bytes. Every call adds one to
	 * order.serviceRound, reprints included. If anything throws, the rest of the receipt is
	 * abandoned, but the bytes collected so far are still written. The drawer check at the end
	 * runs whether or not the build succeeded.
	 */
	protected void printOrderB(Order order, boolean skipDrawer, List<String> extraLines){
		order.serviceRound++;
		List<byte[]> lb = new ArrayList<byte[]>();
		PLU plu = null;
		try {
			// Hook that lets a subclass mark the order before printing; here it does nothing.
			setPrintStatus(order);
			lb.add(ESCUtil.init_printer());
			
			// Currency-specific code-page command, sent right after init so that the currency
			// symbol prints with the matching character set.
			if(ePOSApplication.currency.getCode().equalsIgnoreCase("")){
				lb.add(ESCUtil.SELECT_EURO_CODE);
			}else if(ePOSApplication.currency.getCode().equalsIgnoreCase("")){
				lb.add(ESCUtil.SELECT_POUND_CODE);
			}
			lb.add(ESCUtil.boldOff());
			lb.add(ESCUtil.nextLine(5));
			lb.add("".getBytes());
			lb.add(ESCUtil.alignCenter());

			// The logo is loaded only while the cache is empty. The main path is tried first, then
			// the alternate file. A bitmap wider than 500 pixels is replaced, once and for all, by
			// the text "Logo Too BIG". A file that fails to decode gives a null bitmap, which
			// leaves the cache empty, so the next receipt tries again.
			if(logobyte.length == 0){
				File file = new File("/sdcard/wbo/out/receiptlogo.jpg");
				File altFile = new File("");
				if(!file.exists()){
					if(altFile.exists()){
						file = altFile;
					}else{
						file = null;
					}
				}
				if(file != null && file.exists()){
					Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
					if (bitmap != null && bitmap.getWidth() > 500) {
						logobyte = "Logo Too BIG\n".getBytes();
					} else if (bitmap != null) {
						logobyte = draw2PxPoint(compressPic(bitmap));
					}
				}
			}

			lb.add(logobyte);

			if (order.is_refund) {
				lb.add("\n\nREFUND\n".getBytes(encoding));
			}

			// Headers are switched to size 1 before the top messages, so the refund marker above
			// keeps the size set by the init command.
			lb.add(ESCUtil.fontSizeSetBig(1));

			lb.add("\n".getBytes(encoding));
			
			lb.add(ESCUtil.alignCenter());
			
			if(sysPrinter!=null && sysPrinter.topMess1Text!=null && sysPrinter.topMess1Text.length()>0)
				lb.add((sysPrinter.topMess1Text+"\n").getBytes(encoding));
			if(sysPrinter!=null && sysPrinter.topMess2Text!=null && sysPrinter.topMess2Text.length()>0)
				lb.add((sysPrinter.topMess2Text+"\n").getBytes(encoding));
			if(sysPrinter!=null && sysPrinter.topMess3Text!=null && sysPrinter.topMess3Text.length()>0)
				lb.add((sysPrinter.topMess3Text+"\n").getBytes(encoding));
			if(sysPrinter!=null && sysPrinter.topMess4Text!=null && sysPrinter.topMess4Text.length()>0)
				lb.add((sysPrinter.topMess4Text+"\n").getBytes(encoding));
			if(sysPrinter!=null && sysPrinter.topMess5Text!=null && sysPrinter.topMess5Text.length()>0)
				lb.add((sysPrinter.topMess5Text+"\n").getBytes(encoding));
			if(sysPrinter!=null && sysPrinter.topMess6Text!=null && sysPrinter.topMess6Text.length()>0)
				lb.add((sysPrinter.topMess6Text+"\n").getBytes(encoding));
			if(sysPrinter!=null && sysPrinter.topMess7Text!=null && sysPrinter.topMess7Text.length()>0)
				lb.add((sysPrinter.topMess7Text+"\n").getBytes(encoding));
			if(sysPrinter!=null && sysPrinter.topMess8Text!=null && sysPrinter.topMess8Text.length()>0)
				lb.add((sysPrinter.topMess8Text+"\n").getBytes(encoding));
			if(sysPrinter!=null && sysPrinter.topMess9Text!=null && sysPrinter.topMess9Text.length()>0)
				lb.add((sysPrinter.topMess9Text+"\n").getBytes(encoding));
			lb.add(ESCUtil.alignCenter());

			// Uses the default charset, while the date and server lines use the configured
			// encoding.
			lb.add(("Store:" + ePOSApplication.WBO_SITE_NAME + " " + ePOSApplication.WBO_STORE_NUMBER + " Station:"+ ePOSApplication.termID +"\n").getBytes());
			if(order.closeTime!=null) {
				lb.add((" Date:"+DF.format(order.closeTime)+"\n").getBytes(encoding));
			}
			else
			lb.add((" Date:"+DF.format(new Date())+"\n").getBytes(encoding));

				// No newline is added here, so the Server text continues on the same printed line
				// as the check number.
				lb.add((" Check:" + order.getID()).getBytes());
				lb.add(( " Server:"+ ePOSApplication.employee.FirstName+" "+(ePOSApplication.employee.LastName==null?"":ePOSApplication.employee.LastName)+"\n").getBytes(encoding));



			lb.add("\n".getBytes());

			// Fixed titles that mark this copy; they come before the divider that opens the item
			// list.
			lb.add("*** PERSONALISATION ***\n".getBytes());
			lb.add("STORE COPY\n".getBytes());
			lb.add(ESCUtil.alignLeft());
			lb.add(ESCUtil.underlineWithTwoDotWidthOn());
			lb.add(ESCUtil.underlineOff());
			lb.add(ESCUtil.boldOn());
			lb.add(ESCUtil.fontSizeSetBig(3));
			lb.add(ESCUtil.boldOff());
			// 21 dashes at font size 3 make the divider; printOrder58 uses 16 for its narrower
			// layout.
			lb.add(StringUtil.leftAdjust("-", 21, "-").getBytes());
			lb.add(ESCUtil.nextLine(1));
			lb.add(ESCUtil.fontSizeSetBig(1));

			List<Orderitem> orderitems = order.orderitems;
			if(order.orderType == Order.BAR_TAB_TYPE && orderitems.size()==0){
				lb.add(ESCUtil.fontSizeSetBig(1));
				lb.add(ESCUtil.alignCenter());
				lb.add("Item(s) Voided!\n".getBytes(encoding));
				lb.add(ESCUtil.alignLeft());
			}
			for(int i = 0 ; i < orderitems.size(); i++){
				Orderitem oi = orderitems.get(i);
				// Outside kiosk mode, modifier lines are skipped here and appear only through
				// their parent's getSubitem loop further down. In kiosk mode they are also printed
				// as lines of their own.
				if(! ePOSApplication.KIOSK_MODE && oi.modifierLevel>0){
					continue;
				}
				// For one currency, any zero-priced line is left out completely, including its sub
				// items and remarks.
				if(ePOSApplication.currency.getCode().equalsIgnoreCase("")){
					if(oi.price==0.0)
						continue;
				}
				
				double qty = oi.qty;
				if(isCombinable(oi)) {
					Double addedQty = combined.get(oi.itemID);
					if(addedQty>0){
						qty = addedQty;
						combined.put(oi.itemID, -1D);
					}else {
						continue;
					}
				}			
				
				lb.add(ESCUtil.fontSizeSetBig(1));
				lb.add(ESCUtil.alignLeft());
				// Only top-level lines print a quantity. A modifier that reaches this point in
				// kiosk mode starts directly at the name column.
				if(oi.modifierLevel==0){
					lb.add(getQty(qty).getBytes());
				}
				

				// 8*7 = 56 dots is the left edge of the name column, and the follow-up lines
				// (weight, barcode, discount, remark) start there too.
				lb.add(BytesUtil.setCusorPosition(8*7));

				plu = DataSource.getItem(oi.itemID);
				String itemName = oi.name;
				if(order.language!=0 && plu!=null){
					itemName = plu.barCode;
				}
				// The name is padded to 28 characters and encoded with Charset.forName, which
				// throws on an unknown charset name instead of returning a default.
				lb.add(StringUtil.leftAdjust(itemName, 28).getBytes(Charset.forName(encoding)));
				// Set here so the price, the discount rows and the totals after the loop all line
				// up on 360 dots, whatever an earlier call left in the field.
				PRICE_POSITION = 360;
				
				
				// When promotions are active and retail prices are hidden, a promotion's main item
				// shows its item total instead of qty times price, so the bundle price is printed
				// on the parent.
				if (PromotionManager.getInstance().HAVE_PROMOTION && ! PromotionManager.getInstance().PRINT_PROMOTION_RETAIL && (oi.checkStatus(Orderitem.PROMOTION_MAIN))){
					lb.add(BytesUtil.setCusorPosition(PRICE_POSITION ));
					lb.add((StringUtil.rightAdjust( ePOSApplication.currency.getDF().format(oi.getItemTotal()), PRICE_DIGIT) + "\n").getBytes(encoding));	
				}else {
					lb.add(BytesUtil.setCusorPosition(PRICE_POSITION ));
					lb.add((StringUtil.rightAdjust( ePOSApplication.currency.getDF().format(qty * oi.price), PRICE_DIGIT) + "\n").getBytes(encoding));
				}
				
				// Sub item amount is unit price times sub quantity. A sub item line is printed
				// when that amount is non-zero or SKIP_ZERO_ITEM is off. A promotion-set sub item
				// has its amount forced to zero, so only its name is shown and the price column
				// gets a bare newline.
				List<Orderitem> ois = oi.getSubitem();
				for(int j = 0 ; j < ois.size() ; j++){
					Orderitem orderitem = ois.get(j);
					plu = DataSource.getItem(orderitem.itemID);
					double cost = orderitem.price;
					double subQty = orderitem.qty;
					double amount = cost * subQty;
					if(amount != 0 || !SKIP_ZERO_ITEM){
						String subName = orderitem.name;
						if(order.language!=0 && plu!=null){
							subName = plu.barCode;
						}
						// The sub quantity is cast to int, so a fractional 0.5 prints as "  0";
						// the 4-space indent sets sub items off from their parent.
						lb.add(("    "+StringUtil.rightAdjust(""+(int)orderitem.qty, 3)+ " " + subName).getBytes(Charset.forName(encoding)));
						
						if (PromotionManager.getInstance().HAVE_PROMOTION && ! PromotionManager.getInstance().PRINT_PROMOTION_RETAIL && (orderitem.checkStatus(Orderitem.PROMOTION_SET))){
							amount = 0;
						}
						
						if(amount != 0){
							PRICE_POSITION = 360;
							lb.add(BytesUtil.setCusorPosition(360));
							lb.add((StringUtil.rightAdjust( ePOSApplication.currency.getDF().format(amount), PRICE_DIGIT) + "\n").getBytes(encoding));						
						}else{
							lb.add("\n".getBytes(encoding));
						}
					}
					
					// Sub item barcodes start at 92 dots, indented past the name column. This
					// check does not depend on whether the sub item line above was printed.
					if(plu!=null && plu.barCode!=null && !ePOSApplication.currency.getCode().equalsIgnoreCase("")) {
						lb.add(BytesUtil.setCusorPosition(92));															
						try {
							if(BarcodeMap.pluMap.containsKey(plu.id))
								lb.add((""+BarcodeMap.pluMap.get(plu.id)+"\n").getBytes(encoding));
							else
								lb.add((""+(plu.barCode.split(":")[0])+"\n").getBytes(encoding));
						}catch(Exception ee){
							lb.add((""+(plu.barCode+"\n")).getBytes(encoding));
						}
					}
					
					
					Log.e("","discamt > "+oi.name+" "+oi.discAmount);
					// Sub item discounts go at 90 dots, with the amount back in the PRICE_POSITION
					// column.
					if(orderitem.discAmount != 0)	{
						lb.add(ESCUtil.fontSizeSetBig(1));
						lb.add(ESCUtil.alignLeft());
						lb.add("".getBytes());
						lb.add(BytesUtil.setCusorPosition(90));
						lb.add(orderitem.discName.getBytes(encoding));
						lb.add(BytesUtil.setCusorPosition(PRICE_POSITION ));
						lb.add((StringUtil.rightAdjust("" + ePOSApplication.currency.getDF().format(orderitem.discAmount), PRICE_DIGIT) + "\n").getBytes(encoding));
					}

					if(oi.remark!=null && oi.remark.length()>0){
						lb.add(BytesUtil.setCusorPosition(92));
						lb.add((oi.remark +"\n").getBytes(encoding));
					}

				}
				// Fetched again because the sub item loop reused plu for each child. The weight,
				// barcode and discount blocks below need the parent's PLU.
				plu = DataSource.getItem(oi.itemID);
				
				// For weighed items, the weight and the current price-level unit price are printed
				// together in brackets under the name.
				if(oi.weight>0) {
					lb.add(BytesUtil.setCusorPosition(8*7));
					String str="( "+oi.weight+""+ePOSApplication.currency.getDF().format(PriceLevelManager.getInstance().getPrice(plu))+")";
					lb.add((str+"\n").getBytes(encoding));
				}
				

				// A promotion's main line gets no barcode row; other lines follow the same
				// pluMap-then-split rule as the sub items, but at the name column.
				if(PromotionManager.getInstance().HAVE_PROMOTION && (oi.checkStatus(Orderitem.PROMOTION_MAIN))){
					System.out.println("skip bar code");
				}else{	
					if(plu!=null && plu.barCode!=null && !ePOSApplication.currency.getCode().equalsIgnoreCase("")) {
						lb.add(BytesUtil.setCusorPosition(8*7));
						try {
							if(BarcodeMap.pluMap.containsKey(plu.id))
								lb.add((""+BarcodeMap.pluMap.get(plu.id)+"\n").getBytes(encoding));
							else
								lb.add((""+(plu.barCode.split(":")[0])+"\n").getBytes(encoding));
						}catch(Exception ee){
							lb.add((""+(plu.barCode+"\n")).getBytes(encoding));
						}
					}	
				}
				
				
				if(oi.discAmount != 0)	{
					lb.add(ESCUtil.fontSizeSetBig(1));
					lb.add(ESCUtil.alignLeft());
					lb.add("".getBytes());
					lb.add(BytesUtil.setCusorPosition(8*7));
					lb.add(oi.discName.getBytes(encoding));
					lb.add(BytesUtil.setCusorPosition(PRICE_POSITION ));
					lb.add((StringUtil.rightAdjust("" + ePOSApplication.currency.getDF().format(oi.discAmount), PRICE_DIGIT) + "\n").getBytes(encoding));
				}
				if(oi.remark!=null && oi.remark.length()>0){
					lb.add(ESCUtil.fontSizeSetBig(1));
					lb.add(ESCUtil.alignLeft());									
					lb.add(BytesUtil.setCusorPosition(8*7));				
					lb.add((oi.remark +"\n").getBytes(encoding));
				}

				// Adds refund or exchange reason lines when the item's serviceRound falls in one
				// of the coded ranges.
				handleExchangeAndRefund(oi, lb, false);				
			}
			

			lb.add(ESCUtil.fontSizeSetBig(3));
			lb.add(StringUtil.centerAdjust("-", 21, "-").getBytes());
			lb.add(ESCUtil.boldOn());
			lb.add(ESCUtil.nextLine(1));

			lb.add(ESCUtil.fontSizeSetBig(3));
			// The currency check chooses the label. The value is order.getSubTotal() in both
			// cases, printed at PRICE_POSITION - 140 dots, which is 220 after the item loop.
			if(ePOSApplication.currency.getCode().equalsIgnoreCase(""))
				lb.add(StringUtil.leftAdjust("Total: ", 12).getBytes());
			else 
				lb.add(StringUtil.leftAdjust("Sub Total: ", 12).getBytes());
			
			lb.add(BytesUtil.setCusorPosition(PRICE_POSITION - 140));
			lb.add((StringUtil.rightAdjust("" + ePOSApplication.currency.getDF().format(order.getSubTotal()), PRICE_DIGIT) + "\n").getBytes());


			List<OrderFinancial> oFinancial = order.orderFinancials;
			for(int i = 0 ; i < oFinancial.size(); i++) 	{
				OrderFinancial of = oFinancial.get(i);
					// Names of up to 10 characters get ": ", longer ones " : ". Both are padded to
					// 30 at size 2, and then the cursor jumps to the amount column.
					if(of.name.length()<=10)
					{
						lb.add(ESCUtil.fontSizeSetBig(2));
						lb.add(StringUtil.leftAdjust(of.name + ": "	, 30).getBytes(encoding));
					}
					else  {
						lb.add(ESCUtil.fontSizeSetBig(2));
						lb.add(StringUtil.leftAdjust(of.name + " : "	, 30).getBytes(encoding));
					}
				lb.add(ESCUtil.fontSizeSetBig(3));
				lb.add(BytesUtil.setCusorPosition(PRICE_POSITION - 140));

				lb.add((StringUtil.rightAdjust("" +ePOSApplication.currency.getDF().format(of.calcTotal(order)), PRICE_DIGIT) + "\n").getBytes());

				// A financial's serial text, if any, is printed unformatted on its own line under
				// the amount.
				if(of.sn != null && of.sn.length() > 0)	{
					lb.add((of.sn + "\n").getBytes());
				}
			}
			
			List<OrderTax> otax = order.ordertaxs;

			// Adds up every OrderTax total. The Total Tax line is printed only when the sum is
			// above zero, so a zero or negative sum, as on a refund, prints nothing.
			double totaltax = 0D; 
			for(int i = 0 ; i < otax.size(); i++) {
				OrderTax ot = otax.get(i);
				totaltax += ot.getCalcTotal();
			}
			Log.e("USTAX","totaltax "+totaltax);
			
			if(totaltax>0){
				lb.add(ESCUtil.fontSizeSetBig(2));
				lb.add(StringUtil.leftAdjust("Total Tax: "	, 30).getBytes(encoding));
				lb.add(ESCUtil.fontSizeSetBig(3));
				lb.add(BytesUtil.setCusorPosition(PRICE_POSITION - 140));
				lb.add((StringUtil.rightAdjust("" +ePOSApplication.currency.getDF().format(totaltax), PRICE_DIGIT) + "\n").getBytes());				
			}

			
			// As in the HTML receipt, a grand total line appears only when financials exist.
			if(order.orderFinancials.size() != 0)
			{
				lb.add("".getBytes());

					lb.add(StringUtil.leftAdjust("Total: "	, 12).getBytes(encoding));
					lb.add(BytesUtil.setCusorPosition(PRICE_POSITION - 140));
				lb.add((StringUtil.rightAdjust("" +ePOSApplication.currency.getDF().format(order.getTotal()), PRICE_DIGIT) + "\n").getBytes());
				lb.add("".getBytes(encoding));
				lb.add("\n".getBytes());
			}
			
			List<OrderTender> otList = order.orderTenders;
			for(int i = 0 ; i < otList.size(); i++)	{
				OrderTender ot = otList.get(i);
				// The drawer flag is checked before the zero-total skip, so a zero tender whose
				// media opens the drawer still sets needKickDrawer.
				try{
					Media m = DataSource.getMedia(ot.payID);
					if(skipDrawer==false && m !=null && m.OpenDrawer!=null && m.OpenDrawer==true)
						needKickDrawer =true;
				}catch(Exception ex){
					needKickDrawer =false;
				}
				if(ot.total.doubleValue() == 0)
					continue ;
				 
				lb.add(ESCUtil.fontSizeSetBig(3));
				byte[] bb = ot.name.getBytes();
				byte b = bb.length > 0 ? bb[0] : 0;
				lb.add(StringUtil.leftAdjust(ot.name + ": "	, 12).getBytes(encoding));
				lb.add(BytesUtil.setCusorPosition(PRICE_POSITION - 140));
				lb.add((StringUtil.rightAdjust("" + ePOSApplication.currency.getDF().format(ot.total), PRICE_DIGIT) + "\n").getBytes());
				
				if(ot.sn != null && ot.sn.length() > 0)	{
					// Only the part of the serial before the first ';' is printed. The HTML
					// receipt splits on commas instead and prints every part.
					String sp[]=ot.sn.split(";");
					lb.add(( sp[0] + "\n").getBytes());
					
				}
				
				// The threshold of 0.0000001 treats tiny rounding leftovers as no value. Only a
				// real secondary value gets the EURO line, padded to width 16.
				if(ot.value != null && ot.value > 0.0000001 ) {    
					lb.add((StringUtil.rightAdjust( "EURO:" + (EF.format(ot.value)), 16)  + "\n").getBytes());
				}

			}
			

			double balance = order.getBalance();
			// A balance is printed only when it exceeds 0.00001, so an order that is paid off, or
			// rounds to fully paid, shows no balance row.
			if(balance>0.00001){
				lb.add("\n".getBytes());
				lb.add("".getBytes());
				lb.add(StringUtil.leftAdjust("Balance: ", 12).getBytes(encoding));
				lb.add(BytesUtil.setCusorPosition(PRICE_POSITION - 140));
				lb.add((StringUtil.rightAdjust("" + ePOSApplication.currency.getDF().format(order.getBalance()), PRICE_DIGIT) + "\n").getBytes());
				lb.add("".getBytes(encoding));
				lb.add("\n".getBytes());
			}

			lb.add("\n".getBytes());
			// Included-tax line for one currency. It needs a GST record with a rate above zero.
			// The rate is shown as intValue, so 7.5 prints as 7, and the amount comes from
			// SGPUtils.
			if(ePOSApplication.currency.getCode().equalsIgnoreCase("")){
				if(DataSource.GST!=null && DataSource.GST.Rate != null && DataSource.GST.Rate.doubleValue()>0) {
					lb.add(("\n").getBytes());
					lb.add(ESCUtil.fontSizeSetBig(1)); 
					lb.add((DataSource.GST.Name + "(" + DataSource.GST.Rate.intValue()+ "%) Included"  ).getBytes());  
					lb.add(ESCUtil.fontSizeSetBig(3));
					lb.add(BytesUtil.setCusorPosition(PRICE_POSITION - 140));
					lb.add((StringUtil.rightAdjust("" + SGPUtils.getTaxString(order, DataSource.GST), PRICE_DIGIT) + "\n").getBytes()  ); 
					lb.add(("\n").getBytes()); 
				}
			}
 
			// Splits the order's VAT total between GST and QST in proportion to their rates. For
			// example, VAT 15 with GST 5 and QST 10 gives gst = 15*5/15 = 5 and qst = 15*10/15 =
			// 10, before BeeScale.getValue. A missing record counts as rate 0 in the other's
			// denominator.
			if(ePOSApplication.currency.getCode().equalsIgnoreCase("")){
				lb.add("".getBytes());
				lb.add(ESCUtil.alignLeft());
				lb.add(ESCUtil.boldOn());
				
				double gst = 0;
				double qst =0;
				
				if(DataSource.GST!=null)
					gst =  BeeScale.getValue(order.getVATTotal() * DataSource.GST.Rate.doubleValue() / ((DataSource.QST != null ? DataSource.QST.Rate.doubleValue() : 0) + DataSource.GST.Rate.doubleValue()));
				if(DataSource.QST!=null)
					qst = BeeScale.getValue(order.getVATTotal() * DataSource.QST.Rate.doubleValue() / (DataSource.QST.Rate.doubleValue() + (DataSource.GST != null ? DataSource.GST.Rate.doubleValue() : 0)));
				lb.add((""  +StringUtil.rightAdjust(EF.format(gst),9)  + "\n").getBytes());
				lb.add(("" + StringUtil.rightAdjust(EF.format( qst), 9) + "\n").getBytes());
				lb.add("\n".getBytes());
				lb.add(ESCUtil.boldOff());
			}

			
			
			// Shown only when VAT printing is on. The first currency branch works out the VAT
			// included in the total as total*vat/(vat+100); for example, total 110 with vat 10
			// gives 110*10/110 = 10. The other branches print the vatable, net and VAT totals.
			if(ePOSApplication.PRINT_VAT_ON_BILL)	{
					if(ePOSApplication.currency.getCode().equalsIgnoreCase(""))	{
						lb.add("".getBytes());
						lb.add(ESCUtil.alignLeft());
						lb.add((""+(int)(ePOSApplication.vat)+"% :").getBytes());
						lb.add(BytesUtil.setCusorPosition(PRICE_POSITION - 140));
						lb.add(("" ).getBytes());
						lb.add((StringUtil.rightAdjust(ePOSApplication.currency.getDF().format(BeeScale.getValue((order.getTotal() * ePOSApplication.vat) / (ePOSApplication.vat+100D))), 11) + "\n").getBytes());
					}else if(ePOSApplication.currency.getCode().equalsIgnoreCase(""))	{					
						lb.add("".getBytes());
						lb.add(ESCUtil.alignLeft());
						lb.add(ESCUtil.boldOn());					
						lb.add(("Total       :"	+ StringUtil.rightAdjust(EF.format(order.getVatable()), 7) + "\n").getBytes());
						
						lb.add(("Net Total   :"	+ StringUtil.rightAdjust(EF.format( order.getNetTotal()), 7) + "\n").getBytes());
						lb.add(( "" + StringUtil.rightAdjust(EF.format(order.getVATTotal()), 7)  + "\n").getBytes());
						
						lb.add("\n".getBytes());
						lb.add(ESCUtil.boldOff());
					}else {
						lb.add("".getBytes());
						lb.add(ESCUtil.alignLeft());
						lb.add(ESCUtil.boldOn());					
						lb.add(("Vatable Amt :"	+ StringUtil.rightAdjust(EF.format(order.getVatable()), 7) + "\n").getBytes());
						
						lb.add(("Net Total   :"	+ StringUtil.rightAdjust(EF.format( order.getNetTotal()), 7) + "\n").getBytes());
						lb.add(( "" + StringUtil.rightAdjust(EF.format(order.getVATTotal()), 7)  + "\n").getBytes());
						
						lb.add("\n".getBytes());
						lb.add(ESCUtil.boldOff());
					}
			
			}
			
			Log.e("VOIDVOID",""+PRINT_QUICK_VOID+" "+order.voids.size());
			// The voids section appears when quick voids are enabled and at least one exists, or
			// when normal voids are enabled and at least one exists. The loop below then filters
			// each entry separately.
			if((PRINT_QUICK_VOID && order.getVoidCount(true)>0) || (PRINT_VOID && order.getVoidCount(false)>0))
			{
				lb.add(ESCUtil.alignCenter());
				lb.add("*** VOIDS ***\n".getBytes());
				lb.add(ESCUtil.fontSizeSetBig(1));
				List<OrderVoidLog> orderVoids = order.voids;
				
				Log.e("VOIDVOID","total void "+order.voids.size());
				
				lb.add(ESCUtil.alignLeft());
				for(int k= 0 ; k < orderVoids.size(); k++)	{
					try {
						OrderVoidLog ov = orderVoids.get(k);
						Log.e("VOIDVOID",""+ov.voidType+" "+ov.name);
						// Entries with voidType 0 are printed only when PRINT_QUICK_VOID is on.
						// Every other entry prints three lines: its reason, who voided it and
						// when, and the name with quantity and line total.
						if(ov.voidType==0 && !PRINT_QUICK_VOID) {
							continue;
						}
						lb.add((ov.voidReason+"\n").getBytes());
						lb.add(("Void By:"+ov.voidByName+" "+DF.format(ov.voidTime)+"\n").getBytes());
						lb.add((ov.name + "" + (int)ov.qty+" "+ ePOSApplication.currency.getDF().format(ov.linetotal)+"\n").getBytes());						
					}catch(Exception ex){
						ex.printStackTrace();
					}
				}
			}
			lb.add(ESCUtil.fontSizeSetBig(1));
			lb.add("".getBytes());
			lb.add(ESCUtil.alignCenter());

			// Caller-supplied lines go after the voids and before the bottom messages,
			// left-aligned and encoded with the default charset.
			if(extraLines != null && extraLines.size() > 0){
				lb.add(ESCUtil.fontSizeSetBig(1));
				lb.add(ESCUtil.nextLine(1));
				lb.add(ESCUtil.alignLeft());
				for(int i = 0; i < extraLines.size(); i++){
					lb.add((extraLines.get(i) + "\n").getBytes());
				}
				lb.add(ESCUtil.nextLine(1));
			}

			lb.add(ESCUtil.fontSizeSetBig(1));
			lb.add(ESCUtil.nextLine(1));
			lb.add(ESCUtil.alignCenter());
			    
			lb.add(ESCUtil.fontSizeSetBig(1));
			lb.add(ESCUtil.alignCenter());
			
			if(sysPrinter!=null && sysPrinter.botMess1Text!=null && sysPrinter.botMess1Text.length()>0)
				lb.add((sysPrinter.botMess1Text+"\n").getBytes(encoding));
			if(sysPrinter!=null && sysPrinter.botMess2Text!=null && sysPrinter.botMess2Text.length()>0)
				lb.add((sysPrinter.botMess2Text+"\n").getBytes(encoding));
			if(sysPrinter!=null && sysPrinter.botMess3Text!=null && sysPrinter.botMess3Text.length()>0)
				lb.add((sysPrinter.botMess3Text+"\n").getBytes(encoding));
			if(sysPrinter!=null && sysPrinter.botMess4Text!=null && sysPrinter.botMess4Text.length()>0)
				lb.add((sysPrinter.botMess4Text+"\n").getBytes(encoding));
			if(sysPrinter!=null && sysPrinter.botMess5Text!=null && sysPrinter.botMess5Text.length()>0)
				lb.add((sysPrinter.botMess5Text+"\n").getBytes(encoding));
			if(sysPrinter!=null && sysPrinter.botMess6Text!=null && sysPrinter.botMess6Text.length()>0)
				lb.add((sysPrinter.botMess6Text+"\n").getBytes(encoding));
			if(sysPrinter!=null && sysPrinter.botMess7Text!=null && sysPrinter.botMess7Text.length()>0)
				lb.add((sysPrinter.botMess7Text+"\n").getBytes(encoding));
			if(sysPrinter!=null && sysPrinter.botMess8Text!=null && sysPrinter.botMess8Text.length()>0)
				lb.add((sysPrinter.botMess8Text+"\n").getBytes(encoding));
			if(sysPrinter!=null && sysPrinter.botMess9Text!=null && sysPrinter.botMess9Text.length()>0)
				lb.add((sysPrinter.botMess9Text+"\n").getBytes(encoding));
			
			// The QR block is the last thing added, after the bottom messages.
			printQRCode(qrcode, qrcode2, lb);

		} catch (Exception e) {

		}
		// The whole byte list goes out in one writeSlowly call; the per-device ticket methods pass
		// their device key instead.
		HardwareManager.getHM(ePOSApplication.context).writeSlowly(lb, "");

		// The drawer opens only when all of these hold: the order is not a reprint, no fiscal
		// device is present, the caller did not ask to skip, a tender's media set the flag, and
		// the order total is non-zero. The check runs after writing, even if the receipt build
		// failed partway.
		if( (!order.isReprint)&& ePOSApplication.hasFiscal==false && skipDrawer==false && needKickDrawer==true && order.orderTotal.doubleValue()!=0) {
			HardwareManager.getHM(ePOSApplication.context).kickDrawer();
		}
	}


	/**
	 * Gift receipt with the same header and item structure as printOrderB but without any prices,
	 * totals or tenders. PrintConfig flags control whether the table, guest count, check number
	 * and server are printed. It does not change needKickDrawer or open the drawer.
	 */
	protected void printGift(Order order){
		
		if(SKIP_ZERO_INVOICE && order.getSubTotal()==0)
			return;
		
		order.serviceRound++;
		List<byte[]> lb = new ArrayList<byte[]>();
		PLU plu = null;
		try {
			setPrintStatus(order);
			// Fills the combined map for this order before the item loop reads it.
			combineItem(order);
			lb.add(ESCUtil.init_printer());
			
			
			if(ePOSApplication.currency.getCode().equalsIgnoreCase("")){
				lb.add(ESCUtil.SELECT_EURO_CODE);
			}else if(ePOSApplication.currency.getCode().equalsIgnoreCase("")){
				lb.add(ESCUtil.SELECT_POUND_CODE);
			}
			lb.add(ESCUtil.boldOff());
			lb.add(ESCUtil.nextLine(5));
			lb.add("".getBytes());
			lb.add(ESCUtil.alignCenter());

			if(logobyte.length == 0){
				File file = new File("/sdcard/wbo/out/receiptlogo.jpg");
				File altFile = new File("");
				if(!file.exists()){
					if(altFile.exists()){
						file = altFile;
					}else{
						file = null;
					}
				}
				if(file != null && file.exists()){
					Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
					if (bitmap != null && bitmap.getWidth() > 500) {
						logobyte = "Logo Too BIG\n".getBytes();
					} else if (bitmap != null) {
						logobyte = draw2PxPoint(compressPic(bitmap));
					}
				}
			}

			lb.add(logobyte);

			lb.add("\n".getBytes(encoding));
			

			lb.add(ESCUtil.alignCenter());
			lb.add("".getBytes());
			lb.add("GIFT RECEIPT\n".getBytes());
			lb.add(ESCUtil.fontSizeSetBig(1));
			lb.add("\n".getBytes(encoding));
			
			lb.add(ESCUtil.alignCenter());
			
			if(sysPrinter!=null && sysPrinter.topMess1Text!=null && sysPrinter.topMess1Text.length()>0)
				lb.add((sysPrinter.topMess1Text+"\n").getBytes(encoding));
			if(sysPrinter!=null && sysPrinter.topMess2Text!=null && sysPrinter.topMess2Text.length()>0)
				lb.add((sysPrinter.topMess2Text+"\n").getBytes(encoding));
			if(sysPrinter!=null && sysPrinter.topMess3Text!=null && sysPrinter.topMess3Text.length()>0)
				lb.add((sysPrinter.topMess3Text+"\n").getBytes(encoding));
			if(sysPrinter!=null && sysPrinter.topMess4Text!=null && sysPrinter.topMess4Text.length()>0)
				lb.add((sysPrinter.topMess4Text+"\n").getBytes(encoding));
			if(sysPrinter!=null && sysPrinter.topMess5Text!=null && sysPrinter.topMess5Text.length()>0)
				lb.add((sysPrinter.topMess5Text+"\n").getBytes(encoding));
			if(sysPrinter!=null && sysPrinter.topMess6Text!=null && sysPrinter.topMess6Text.length()>0)
				lb.add((sysPrinter.topMess6Text+"\n").getBytes(encoding));
			if(sysPrinter!=null && sysPrinter.topMess7Text!=null && sysPrinter.topMess7Text.length()>0)
				lb.add((sysPrinter.topMess7Text+"\n").getBytes(encoding));
			if(sysPrinter!=null && sysPrinter.topMess8Text!=null && sysPrinter.topMess8Text.length()>0)
				lb.add((sysPrinter.topMess8Text+"\n").getBytes(encoding));
			if(sysPrinter!=null && sysPrinter.topMess9Text!=null && sysPrinter.topMess9Text.length()>0)
				lb.add((sysPrinter.topMess9Text+"\n").getBytes(encoding));
			lb.add(ESCUtil.alignCenter());			

			if(order.tabName != null && order.tabName.length() > 0){
				// Size 4 is used for the tab and table names, then the size goes back to 1 for the
				// lines that follow.
				lb.add(ESCUtil.fontSizeSetBig(4));
				lb.add(("Tab: " + order.tabName +"\n").getBytes(encoding));
				lb.add(ESCUtil.fontSizeSetBig(1));
			}
			if(order.tableName != null && order.tableName.length() > 0 && PrintConfig.PRINT_TABLE_NUMBER){
				lb.add(ESCUtil.fontSizeSetBig(4));
				lb.add(("Table: " + order.tableName +"\n").getBytes(encoding));
				lb.add(ESCUtil.fontSizeSetBig(1));
			}			
		
			lb.add(("Store:" + ePOSApplication.WBO_SITE_NAME + " " + ePOSApplication.WBO_STORE_NUMBER + " Station:"+ ePOSApplication.termID +"\n").getBytes());
			if(order.closeTime!=null) {
				lb.add((" Date:"+DF.format(order.closeTime)+"\n").getBytes(encoding));
			}
			else
			lb.add((" Date:"+DF.format(new Date())+"\n").getBytes(encoding));


			// The guest count needs a non-null table or tab name and PRINT_GUEST_NUMBER. The check
			// number below likewise depends on PRINT_CHECK_NUMBER.
			if((order.tableName != null || order.tabName != null) && PrintConfig.PRINT_GUEST_NUMBER) 
				lb.add((" Guests: " + order.guests +"\n").getBytes(encoding));
			
			if(PrintConfig.PRINT_CHECK_NUMBER){
				lb.add((" Check:" + order.getID()).getBytes());
			}

			if(PrintConfig.PRINT_USER_NAME){
				lb.add(( " Server:"+ ePOSApplication.employee.FirstName+" "+(ePOSApplication.employee.LastName==null?"":ePOSApplication.employee.LastName)+"\n").getBytes(encoding));
			}
			lb.add(ESCUtil.alignLeft());
			lb.add(ESCUtil.underlineWithTwoDotWidthOn());
			lb.add(ESCUtil.underlineOff());
			lb.add(ESCUtil.boldOn());
			lb.add(ESCUtil.fontSizeSetBig(3));
			lb.add(ESCUtil.boldOff());
			lb.add(StringUtil.leftAdjust("-", 21, "-").getBytes());
			lb.add(ESCUtil.nextLine(1));
			lb.add(ESCUtil.fontSizeSetBig(1));

			List<Orderitem> orderitems = order.orderitems;
			for(int i = 0 ; i < orderitems.size(); i++)	{
				Orderitem oi = orderitems.get(i);
				if(! ePOSApplication.KIOSK_MODE && oi.modifierLevel>0){					
					continue;
				}
				if(ePOSApplication.currency.getCode().equalsIgnoreCase("")){
					if(oi.price==0.0)
						continue;
				}
				
				
				double qty = oi.qty;
				if(isCombinable(oi)) {
					Double addedQty = combined.get(oi.itemID);
					if(addedQty>0){
						qty = addedQty;
						combined.put(oi.itemID, -1D);
					}else {
						continue;
					}
				}	
				
				lb.add(ESCUtil.fontSizeSetBig(1));
				lb.add(ESCUtil.alignLeft());
				if(oi.modifierLevel==0){
					lb.add(getQty(qty).getBytes());
				}
				lb.add(BytesUtil.setCusorPosition(8*7));
				plu = DataSource.getItem(oi.itemID);
				// Only the name is printed (or the barcode text for a non-zero language), followed
				// by a newline, with no price column.
				lb.add((((order.language!=0 && plu!=null)?plu.barCode
						:oi.name)+"\n").getBytes(Charset.forName(encoding)));

				
				PRICE_POSITION = 360;
				
				List<Orderitem> ois = oi.getSubitem();
				for(int j = 0 ; j < ois.size() ; j++){
					Orderitem orderitem = ois.get(j);
					plu = DataSource.getItem(orderitem.itemID);
					double cost = orderitem.price;
					double subQty = orderitem.qty;
					double amount = cost * subQty;
					// Even without prices, SKIP_ZERO_ITEM still hides zero-amount sub items, so
					// the gift receipt lists the same sub items as the priced one.
					if(amount != 0 || !SKIP_ZERO_ITEM){
						String itemName = orderitem.name;
						if(order.language!=0 && plu!=null){
							itemName = plu.barCode;
						}
						
						lb.add(("    "+StringUtil.rightAdjust(""+(int)orderitem.qty, 3)+ " " + itemName).getBytes(Charset.forName(encoding)));
						
						if (PromotionManager.getInstance().HAVE_PROMOTION && ! PromotionManager.getInstance().PRINT_PROMOTION_RETAIL){
							orderitem.checkStatus(Orderitem.PROMOTION_SET);
						}
						lb.add("\n".getBytes(encoding));
					}
					
					
					if(plu!=null && plu.barCode!=null && !ePOSApplication.currency.getCode().equalsIgnoreCase("")) {
						lb.add(BytesUtil.setCusorPosition(92));	
						try {
							if(BarcodeMap.pluMap.containsKey(plu.id))
								lb.add((""+BarcodeMap.pluMap.get(plu.id)+"\n").getBytes(encoding));
							else
								lb.add((""+(plu.barCode.split(":")[0])+"\n").getBytes(encoding));
						}catch(Exception ee){
							lb.add((""+(plu.barCode+"\n")).getBytes(encoding));
						}
					}	

					if(oi.remark!=null && oi.remark.length()>0){
						lb.add(BytesUtil.setCusorPosition(92));
						lb.add((oi.remark +"\n").getBytes(encoding));
					}
				
				}
				plu = DataSource.getItem(oi.itemID);
				
				
				if(PromotionManager.getInstance().HAVE_PROMOTION && (oi.checkStatus(Orderitem.PROMOTION_MAIN))){
					System.out.println("skip bar code");
				}else{	
					if(plu!=null && plu.barCode!=null && !ePOSApplication.currency.getCode().equalsIgnoreCase("")) {
						lb.add(BytesUtil.setCusorPosition(8*7));
						try {
							if(BarcodeMap.pluMap.containsKey(plu.id))
								lb.add((""+BarcodeMap.pluMap.get(plu.id)+"\n").getBytes(encoding));
							else
								lb.add((""+(plu.barCode.split(":")[0])+"\n").getBytes(encoding));
						}catch(Exception ee){
							lb.add((""+(plu.barCode+"\n")).getBytes(encoding));
						}
					}	
				}
				
				// The parent's remark is printed after its sub items and barcode, at the name
				// column.
				if(oi.remark!=null && oi.remark.length()>0){
					lb.add(ESCUtil.fontSizeSetBig(1));
					lb.add(ESCUtil.alignLeft());									
					lb.add(BytesUtil.setCusorPosition(8*7));				
					lb.add((oi.remark +"\n").getBytes(encoding));
				}				
				
			}
			

			lb.add(ESCUtil.fontSizeSetBig(3));
			lb.add(StringUtil.centerAdjust("-", 21, "-").getBytes());
			lb.add(ESCUtil.boldOn());
			lb.add(ESCUtil.nextLine(1));
			
			lb.add(ESCUtil.fontSizeSetBig(1));
			
			lb.add(ESCUtil.nextLine(1));
			lb.add(ESCUtil.alignCenter());
			lb.add(ESCUtil.fontSizeSetBig(1));

			if(sysPrinter!=null && sysPrinter.botMess1Text!=null && sysPrinter.botMess1Text.length()>0)
				lb.add((sysPrinter.botMess1Text+"\n").getBytes(encoding));
			if(sysPrinter!=null && sysPrinter.botMess2Text!=null && sysPrinter.botMess2Text.length()>0)
				lb.add((sysPrinter.botMess2Text+"\n").getBytes(encoding));
			if(sysPrinter!=null && sysPrinter.botMess3Text!=null && sysPrinter.botMess3Text.length()>0)
				lb.add((sysPrinter.botMess3Text+"\n").getBytes(encoding));
			if(sysPrinter!=null && sysPrinter.botMess4Text!=null && sysPrinter.botMess4Text.length()>0)
				lb.add((sysPrinter.botMess4Text+"\n").getBytes(encoding));
			if(sysPrinter!=null && sysPrinter.botMess5Text!=null && sysPrinter.botMess5Text.length()>0)
				lb.add((sysPrinter.botMess5Text+"\n").getBytes(encoding));
			if(sysPrinter!=null && sysPrinter.botMess6Text!=null && sysPrinter.botMess6Text.length()>0)
				lb.add((sysPrinter.botMess6Text+"\n").getBytes(encoding));
			if(sysPrinter!=null && sysPrinter.botMess7Text!=null && sysPrinter.botMess7Text.length()>0)
				lb.add((sysPrinter.botMess7Text+"\n").getBytes(encoding));
			if(sysPrinter!=null && sysPrinter.botMess8Text!=null && sysPrinter.botMess8Text.length()>0)
				lb.add((sysPrinter.botMess8Text+"\n").getBytes(encoding));
			if(sysPrinter!=null && sysPrinter.botMess9Text!=null && sysPrinter.botMess9Text.length()>0)
				lb.add((sysPrinter.botMess9Text+"\n").getBytes(encoding));

			printQRCode(qrcode, qrcode2, lb);
			
		} catch (Exception e) {

		}
		HardwareManager.getHM(ePOSApplication.context).writeSlowly(lb, "");
	}

	// service rounds 2311-2320 carry a refund reason, 2351-2360 an exchange reason
	private void handleExchangeAndRefund(Orderitem oi,
			List<byte[]> lb, boolean lineSpace) {		
		// A zero serviceRound means the item has no reason code, so nothing is added.
		if(oi.serviceRound!=0) {						
			if(oi.serviceRound>=2311 && oi.serviceRound<=2320)	{
				 lb.add(BytesUtil.setCusorPosition(8*7));
				 // The reason number is counted from 1 within its range: serviceRound 2313 prints
				 // "Refund Reason :3" and 2355 prints "Exchange Reason :5". The approver line
				 // follows only when void_by_id is positive.
				 lb.add(("Refund Reason :" + (oi.serviceRound  - 2311 + 1)+ "\n").getBytes());
				if(oi.void_by_id>0) {						
					 lb.add(BytesUtil.setCusorPosition(8*7));
					 lb.add(("Approved By :" + oi.void_by_name+ "\n").getBytes());					
				}
			}
			if(oi.serviceRound>=2351 && oi.serviceRound<=2360)	{
				lb.add(BytesUtil.setCusorPosition(8*7));
				lb.add(("Exchange Reason :" + (oi.serviceRound  - 2351 + 1)+ "\n").getBytes());
				if(oi.void_by_id>0) {						
					lb.add(BytesUtil.setCusorPosition(8*7));
					lb.add(("Approved By :" + oi.void_by_name+ "\n").getBytes());					
				}
			}																	
		}
	}
	
	/**
	 * Without a payload, nothing is added, not even the caption. With a payload, the code is
	 * centered between newlines and the caption, if present, is printed under it at size 1.
	 */
	private void printQRCode(String qrcode, String qrcode2, List<byte[]> lb){
		if(qrcode.length() > 0){
			lb.add(ESCUtil.alignCenter());			
			lb.add("\n".getBytes());
			lb.add(me.torvilix.epos.BytesUtil.getQrCodeCmd(qrcode));
			lb.add("\n".getBytes());
			if(qrcode2.length() > 0){
				lb.add("\n".getBytes());
				lb.add(ESCUtil.fontSizeSetBig(1));
				lb.add(ESCUtil.alignCenter());
				lb.add((qrcode2 +"\n").getBytes());
			}
		}
	}
	
	/**
	 * Narrower text receipt. It uses 16-dash dividers and a 450-pixel logo limit, and it decodes
	 * the logo on every call instead of using the cache. Most text is encoded with the default
	 * charset. Item amounts are right-aligned with alignRight, and totals start at 120 dots. It
	 * skips zero-subtotal orders when SKIP_ZERO_INVOICE is set, and it neither increments
	 * serviceRound nor touches the drawer.
	 */
	private void printOrder58(Order order) {
		
		if(SKIP_ZERO_INVOICE && order.getSubTotal()==0)
			return;
		
		List<byte[]> lb = new ArrayList<byte[]>();
		try {
			Log.e("","58 mode "+PRINTER_TYPE+" " + encoding);
			setPrintStatus(order);
			combineItem(order);
			lb.add(ESCUtil.init_printer());
			
			if(PRINTER_TYPE==1){
				lb.add("".getBytes());
			}else if(PRINTER_TYPE==2){
				lb.add("".getBytes());
			}
			
			lb.add(ESCUtil.boldOn());
			lb.add(ESCUtil.nextLine(5));
			lb.add(ESCUtil.alignCenter());

			// Unlike printOrderB, the logo is read again here each time and never stored in
			// logobyte.
			File file = new File("/sdcard/wbo/out/receiptlogo.jpg");
			File altFile = new File("");
			if (!file.exists()) { 
				if(altFile.exists()){
					file = altFile;
				}else{
					file = null;
				}
			}
			
			PLU plu = ePOSApplication.plu;
			
			if (file != null && file.exists()) {
				Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
				if (bitmap != null && bitmap.getWidth() > 450) {
					lb.add("Logo Too BIG\n".getBytes());
				} else if (bitmap != null) {
					lb.add(draw2PxPoint(compressPic(bitmap)));
				}				
			}	


			lb.add("\n".getBytes(encoding));

			if(order.is_refund) {
				lb.add("REFUND\n".getBytes());
			}
			
			lb.add(ESCUtil.fontSizeSetBig(1));
			lb.add(ESCUtil.alignCenter());
			
			
			if(sysPrinter!=null && sysPrinter.topMess1Text!=null && sysPrinter.topMess1Text.length()>0)
				lb.add((sysPrinter.topMess1Text+"\n").getBytes());
			if(sysPrinter!=null && sysPrinter.topMess2Text!=null && sysPrinter.topMess2Text.length()>0)
				lb.add((sysPrinter.topMess2Text+"\n").getBytes());
			if(sysPrinter!=null && sysPrinter.topMess3Text!=null && sysPrinter.topMess3Text.length()>0)
				lb.add((sysPrinter.topMess3Text+"\n").getBytes());
			if(sysPrinter!=null && sysPrinter.topMess4Text!=null && sysPrinter.topMess4Text.length()>0)
				lb.add((sysPrinter.topMess4Text+"\n").getBytes());
			if(sysPrinter!=null && sysPrinter.topMess5Text!=null && sysPrinter.topMess5Text.length()>0)
				lb.add((sysPrinter.topMess5Text+"\n").getBytes());
			if(sysPrinter!=null && sysPrinter.topMess6Text!=null && sysPrinter.topMess6Text.length()>0)
				lb.add((sysPrinter.topMess6Text+"\n").getBytes());
			if(sysPrinter!=null && sysPrinter.topMess7Text!=null && sysPrinter.topMess7Text.length()>0)
				lb.add((sysPrinter.topMess7Text+"\n").getBytes());
			if(sysPrinter!=null && sysPrinter.topMess8Text!=null && sysPrinter.topMess8Text.length()>0)
				lb.add((sysPrinter.topMess8Text+"\n").getBytes());
			if(sysPrinter!=null && sysPrinter.topMess9Text!=null && sysPrinter.topMess9Text.length()>0)
				lb.add((sysPrinter.topMess9Text+"\n").getBytes());
			lb.add(ESCUtil.alignCenter());


			if(order.tabName != null && order.tabName.length() > 0){
				lb.add(ESCUtil.fontSizeSetBig(4));
				lb.add(("Tab: " + order.tabName +"\n").getBytes());
				lb.add(ESCUtil.fontSizeSetBig(1));
			}
			if(order.tableName != null && order.tableName.length() > 0){
				lb.add(ESCUtil.fontSizeSetBig(4));
				lb.add(("Table: " + order.tableName +"\n").getBytes());
				lb.add(ESCUtil.fontSizeSetBig(1));
			}
			
			lb.add(("Store:" + ePOSApplication.WBO_SITE_NAME + " " + ePOSApplication.WBO_STORE_NUMBER + " Station:"+ ePOSApplication.termID +"\n").getBytes());
			try {
			// The date comes from startTime rather than closeTime. Formatting a null date throws,
			// and the local catch drops only the date line.
			lb.add((" Date:"+DF.format(order.startTime)+"\n").getBytes());
			}catch(Exception e){}
			lb.add((" Check:" + order.getID() +"\n").getBytes());
			lb.add((" Server:"+ ePOSApplication.employee.FirstName+" "+(ePOSApplication.employee.LastName==null?"":ePOSApplication.employee.LastName)+ "\n").getBytes());

			lb.add(ESCUtil.alignLeft());
			lb.add(ESCUtil.underlineWithTwoDotWidthOn());
			lb.add(ESCUtil.underlineOff());
			lb.add(ESCUtil.boldOn());
			lb.add(ESCUtil.fontSizeSetBig(3));
			lb.add(ESCUtil.boldOn());
			lb.add(StringUtil.leftAdjust("-", 16, "-").getBytes());
			lb.add(ESCUtil.nextLine(1));
			lb.add(ESCUtil.fontSizeSetBig(1));
			List<Orderitem> orderitems = order.orderitems;
			if(order.orderType == Order.BAR_TAB_TYPE && orderitems.size()==0){
				lb.add(ESCUtil.fontSizeSetBig(1));
				lb.add(ESCUtil.alignCenter());
				lb.add("Item(s) Voided!\n".getBytes());
				lb.add(ESCUtil.alignLeft());
			}
			for(int i = 0 ; i < orderitems.size(); i++)	{
				Orderitem oi = orderitems.get(i);
				// The condition reduces to modifierLevel > 0 && price == 0 && SKIP_ZERO_ITEM.
				// Zero-priced modifiers are dropped, while priced modifiers appear as lines of
				// their own, without a quantity.
				if( oi.modifierLevel>0 && !(oi.price!=0 || !SKIP_ZERO_ITEM))	{
					continue;
				}
				
				double qty = oi.qty;
				if(isCombinable(oi)) {
					Double addedQty = combined.get(oi.itemID);
					if(addedQty>0){
						qty = addedQty;
						combined.put(oi.itemID, -1D);
					}else {
						continue;
					}
				}		
				
				lb.add(ESCUtil.fontSizeSetBig(1));
				lb.add(ESCUtil.alignLeft());
				if(oi.modifierLevel==0){
					lb.add(getQty(qty).getBytes());
				}

				lb.add(BytesUtil.setCusorPosition(8*7));
				String itemName=oi.name;
				lb.add((itemName+"\n").getBytes(encoding));
				plu = DataSource.getItem(oi.itemID);		
				
				
				if(oi.weight>0) {
					lb.add(BytesUtil.setCusorPosition(8*7));
					String str="( "+oi.weight+""+ePOSApplication.currency.getDF().format(PriceLevelManager.getInstance().getPrice(plu))+")";
					lb.add((str+"\n").getBytes(encoding));
				}
				
				// 300 dots is this layout's price column. It sets the totals cursor at 300 - 180 =
				// 120 and the GST amount at 300 - 140 = 160.
				PRICE_POSITION = 300;				
				
				if(plu!=null && plu.barCode!=null) {											
					lb.add(BytesUtil.setCusorPosition(8*7));
					try {
						if(BarcodeMap.pluMap.containsKey(plu.id))
							lb.add((""+BarcodeMap.pluMap.get(plu.id)+"\n").getBytes(encoding));
						else
							lb.add((""+(plu.barCode.split(":")[0])+"\n").getBytes(encoding));
					}catch(Exception ee){
						lb.add((""+(plu.barCode+"\n")).getBytes(encoding));
					}					
				}				
				// The price goes on its own right-aligned line under the name and barcode, padded
				// to 12, rather than at a cursor position.
				lb.add(ESCUtil.alignRight());
				lb.add((StringUtil.rightAdjust(ePOSApplication.currency.getDF().format( oi.price * qty), 12) + "\n").getBytes());
				
				if(oi.discAmount!=0) {
					lb.add(ESCUtil.fontSizeSetBig(1));
					lb.add(ESCUtil.alignLeft());
					lb.add("".getBytes());
					lb.add(BytesUtil.setCusorPosition(8*7));
					lb.add(oi.discName.getBytes(encoding));
					// 8*35 = 280 dots puts the discount amount near the right edge, padded to 8
					// instead of PRICE_DIGIT.
					lb.add(BytesUtil.setCusorPosition(8*35));
					lb.add((StringUtil.rightAdjust("" + ePOSApplication.currency.getDF().format(oi.discAmount), 8) + "\n").getBytes());
				}
			}
			lb.add(ESCUtil.alignLeft());
			lb.add(ESCUtil.fontSizeSetBig(3));
			lb.add(StringUtil.centerAdjust("-", 16, "-").getBytes());
			lb.add(ESCUtil.boldOn());
			lb.add(ESCUtil.nextLine(1));
			lb.add(ESCUtil.fontSizeSetBig(1));
			
			PRICE_POSITION = 300;			
			
			if(ePOSApplication.currency.getCode().equalsIgnoreCase(""))
				lb.add(StringUtil.leftAdjust("Total: ", 12).getBytes());
			else 
				lb.add(StringUtil.leftAdjust("Sub Total: ", 12).getBytes());
			
			// The cursor moves before the size change, so the label stays at size 1 and only the
			// amount is enlarged.
			lb.add(BytesUtil.setCusorPosition(PRICE_POSITION - 180));
			
			lb.add(ESCUtil.fontSizeSetBig(3));
			
			lb.add((StringUtil.rightAdjust("" + ePOSApplication.currency.getDF().format(order.getSubTotal()), PRICE_DIGIT) + "\n").getBytes());
			

			List<OrderFinancial> oFinancial = order.orderFinancials;
			for(int i = 0 ; i < oFinancial.size(); i++) 	{
				OrderFinancial of = oFinancial.get(i);
				
					if(of.name.length()<=10)
					{
						lb.add(ESCUtil.fontSizeSetBig(1));
						lb.add(StringUtil.leftAdjust(of.name + ": "	, 30).getBytes());
					}
					else  {
						lb.add(ESCUtil.fontSizeSetBig(1));
						lb.add(StringUtil.leftAdjust(of.name + " : "	, 30).getBytes());
					}
				lb.add(ESCUtil.fontSizeSetBig(3));
				lb.add(BytesUtil.setCusorPosition(PRICE_POSITION - 180));

				lb.add((StringUtil.rightAdjust("" +ePOSApplication.currency.getDF().format(of.calcTotal(order)), PRICE_DIGIT) + "\n").getBytes());

			}

			if(order.orderFinancials.size() != 0)
			{
				lb.add("".getBytes());

					lb.add(StringUtil.leftAdjust("Total: "	, 12).getBytes());
					lb.add(BytesUtil.setCusorPosition(PRICE_POSITION - 180));
				lb.add((StringUtil.rightAdjust("" +ePOSApplication.currency.getDF().format(order.getTotal()), PRICE_DIGIT) + "\n").getBytes());
				lb.add("".getBytes());
				lb.add("\n".getBytes());
			}
			
			List<OrderTender> otList = order.orderTenders;
			
			for(int i = 0 ; i < otList.size(); i++)	{
				OrderTender ot = otList.get(i);
				if(ot.total.doubleValue() == 0)
					continue ;
				
				lb.add(ESCUtil.fontSizeSetBig(1));
				byte[] bb = ot.name.getBytes();
				byte b = bb.length > 0 ? bb[0] : 0;
				lb.add(StringUtil.leftAdjust(ot.name + ": "	, 12).getBytes());
				lb.add(ESCUtil.fontSizeSetBig(3));
				lb.add(BytesUtil.setCusorPosition(PRICE_POSITION - 180));
				lb.add((StringUtil.rightAdjust("" + ePOSApplication.currency.getDF().format(ot.total), PRICE_DIGIT) + "\n").getBytes());
				// Unlike printOrderB, the whole serial string is printed here without splitting.
				if(ot.sn != null && ot.sn.length() > 0)	{
					lb.add((ot.sn + "\n").getBytes());
					
				}
				
				if(ot.value != null && ot.value > 0.0000001 ) {    
					lb.add((StringUtil.rightAdjust( "EURO:" + (EF.format(ot.value)), 16)  + "\n").getBytes());
				}

			}

			lb.add("\n".getBytes());
			if(ePOSApplication.currency.getCode().equalsIgnoreCase("")){
				if(DataSource.GST!=null && DataSource.GST.Rate != null && DataSource.GST.Rate.doubleValue()>0) {
					lb.add(("\n").getBytes());
					lb.add(ESCUtil.fontSizeSetBig(1)); 
					lb.add((DataSource.GST.Name + "(" + DataSource.GST.Rate.intValue()+ "%) Included"  ).getBytes());  
					lb.add(ESCUtil.fontSizeSetBig(3));
					lb.add(BytesUtil.setCusorPosition(PRICE_POSITION - 140));
					lb.add((StringUtil.rightAdjust("" + SGPUtils.getTaxString(order, DataSource.GST), PRICE_DIGIT) + "\n").getBytes()  );
					lb.add(("\n").getBytes()); 
				}
			} 
			
			if(ePOSApplication.currency.getCode().equalsIgnoreCase("")){
				lb.add("".getBytes());
				lb.add(ESCUtil.alignLeft());
				lb.add(ESCUtil.boldOn());
				double gst =0.0 ;
				double qst =0.0 ;
				if(DataSource.GST!=null)
					gst =  BeeScale.getValue(order.getVATTotal() * DataSource.GST.Rate.doubleValue() / ((DataSource.QST != null ? DataSource.QST.Rate.doubleValue() : 0) + DataSource.GST.Rate.doubleValue()));
				if(DataSource.QST!=null)
					qst = BeeScale.getValue(order.getVATTotal() * DataSource.QST.Rate.doubleValue() / (DataSource.QST.Rate.doubleValue() + (DataSource.GST != null ? DataSource.GST.Rate.doubleValue() : 0)));
				lb.add((""  +StringUtil.rightAdjust(EF.format(gst),9)  + "\n").getBytes());
				lb.add(("" + StringUtil.rightAdjust(EF.format( qst), 9) + "\n").getBytes());
				lb.add("\n".getBytes());
				lb.add(ESCUtil.boldOff());
			}
			
			if(ePOSApplication.PRINT_VAT_ON_BILL)	{
				if(ePOSApplication.currency.getCode().equalsIgnoreCase(""))	{
					lb.add("".getBytes());
					lb.add(ESCUtil.alignLeft());
					// The same inclusive-VAT formula as printOrderB, total*vat/(vat+100), but the
					// label and the amount are printed on one line.
					lb.add((""+(int)(ePOSApplication.vat)+"% :"+ePOSApplication.currency.getDF().format(BeeScale.getValue((order.getTotal() * ePOSApplication.vat) / (ePOSApplication.vat+100D))) + "\n").getBytes());
				}else if(ePOSApplication.currency.getCode().equalsIgnoreCase(""))	{
					lb.add("".getBytes());
					lb.add(ESCUtil.alignLeft());
					lb.add(ESCUtil.boldOn());
					lb.add(("Total       :"	+ StringUtil.rightAdjust(EF.format(order.getVatable()), 7) + "\n").getBytes());

					lb.add(("Net Total   :"	+ StringUtil.rightAdjust(EF.format( order.getNetTotal()), 7) + "\n").getBytes());
					lb.add(( "" + StringUtil.rightAdjust(EF.format(order.getVATTotal()), 7)  + "\n").getBytes());

					lb.add("\n".getBytes());
					lb.add(ESCUtil.boldOff());
				}else {
					lb.add("".getBytes());
					lb.add(ESCUtil.alignLeft());
					lb.add(ESCUtil.boldOn());
					lb.add(("Vatable Amt :"	+ StringUtil.rightAdjust(EF.format(order.getVatable()), 7) + "\n").getBytes());

					lb.add(("Net Total   :"	+ StringUtil.rightAdjust(EF.format( order.getNetTotal()), 7) + "\n").getBytes());
					lb.add(( "" + StringUtil.rightAdjust(EF.format(order.getVATTotal()), 7)  + "\n").getBytes());

					lb.add("\n".getBytes());
					lb.add(ESCUtil.boldOff());
				}

			}
			
			lb.add(ESCUtil.fontSizeSetBig(1));
			lb.add("".getBytes());
			lb.add(ESCUtil.alignCenter());
			lb.add(ESCUtil.fontSizeSetBig(1));

			lb.add(ESCUtil.nextLine(1));

			lb.add(ESCUtil.alignCenter());
			lb.add(ESCUtil.fontSizeSetBig(1));
			
			if(sysPrinter!=null && sysPrinter.botMess1Text!=null && sysPrinter.botMess1Text.length()>0)
				lb.add((sysPrinter.botMess1Text+"\n").getBytes());
			if(sysPrinter!=null && sysPrinter.botMess2Text!=null && sysPrinter.botMess2Text.length()>0)
				lb.add((sysPrinter.botMess2Text+"\n").getBytes());
			if(sysPrinter!=null && sysPrinter.botMess3Text!=null && sysPrinter.botMess3Text.length()>0)
				lb.add((sysPrinter.botMess3Text+"\n").getBytes());
			if(sysPrinter!=null && sysPrinter.botMess4Text!=null && sysPrinter.botMess4Text.length()>0)
				lb.add((sysPrinter.botMess4Text+"\n").getBytes());
			if(sysPrinter!=null && sysPrinter.botMess5Text!=null && sysPrinter.botMess5Text.length()>0)
				lb.add((sysPrinter.botMess5Text+"\n").getBytes());
			if(sysPrinter!=null && sysPrinter.botMess6Text!=null && sysPrinter.botMess6Text.length()>0)
				lb.add((sysPrinter.botMess6Text+"\n").getBytes());
			if(sysPrinter!=null && sysPrinter.botMess7Text!=null && sysPrinter.botMess7Text.length()>0)
				lb.add((sysPrinter.botMess7Text+"\n").getBytes());
			if(sysPrinter!=null && sysPrinter.botMess8Text!=null && sysPrinter.botMess8Text.length()>0)
				lb.add((sysPrinter.botMess8Text+"\n").getBytes());
			if(sysPrinter!=null && sysPrinter.botMess9Text!=null && sysPrinter.botMess9Text.length()>0)
				lb.add((sysPrinter.botMess9Text+"\n").getBytes());
			
			lb.add(("\n").getBytes());
			printQRCode(qrcode, qrcode2, lb);

		} catch (Exception e) {

		} 
		HardwareManager.getHM(ePOSApplication.context).writeSlowly(lb, "");
	}
	
	
	/**
	 * Sends one void ticket per kitchen device. Void logs whose voidType is 0 are ignored, and so
	 * are logs whose item has no PLU. A log goes to every device key from "2" to "8" whose
	 * printerDeviceN flag is 1, so one void can print on several devices.
	 */
	public void printVoids(Order order, List<OrderVoidLog> vlist) {
		HashMap<String, List<OrderVoidLog>> map = new HashMap<>();
		for(int i =0;i<vlist.size();i++){
			OrderVoidLog log = vlist.get(i);
			if(log.voidType!=0) {
				PLU plu = DataSource.getItem(log.itemID);
				if(plu==null) continue;
				String reason_id=log.voidReasonID+"";
				if(plu.printerDevice2==1) {
					handleQueue(map,log, "2",reason_id);
				}
				if(plu.printerDevice3==1) {
					handleQueue(map,log, "3",reason_id);
				}
				if(plu.printerDevice4==1) {
					handleQueue(map,log, "4",reason_id);
				}
				if(plu.printerDevice5==1) {
					handleQueue(map,log, "5",reason_id);
				}
				if(plu.printerDevice6==1) {
					handleQueue(map,log, "6",reason_id);
				}
				if(plu.printerDevice7==1) {
					handleQueue(map,log, "7",reason_id);
				}
				if(plu.printerDevice8==1) {
					handleQueue(map,log, "8",reason_id);
				}
			}
		}
		
		
		// HashMap iteration order is unspecified, so the device tickets are sent in no fixed
		// order. Each key picks its layout from the hardware-mode flag.
		for(String key : map.keySet()) {
			if(map.get(key) !=null) {
				List<OrderVoidLog> olist = map.get(key);
				if(olist!=null) {
					if(HardwareManager.IS_EPSON_MODE) {
						printVoids(order,olist,key+"");
					}else {
						printVoidsNonEPSON(order,olist,key+"");
					}
				}
			}
		}
		
	}
	
	/**
	 * Returns the call number the order already has. Otherwise it takes the next CALLNO id and
	 * prefixes it with the terminal id, zero-padding the id to 3; for example, terminal "2" and id
	 * 7 give "2007". The result is stored on the order, so later calls reuse it. order.callNo must
	 * be non-null, because its length is read first.
	 */
	private String getCallNO(Order order){
		if(order.callNo.length()>0)
			return order.callNo;
		long id=SPIDUtils.getInstance().nextIDForTag(IDType.CALLNO);		
		order.callNo=ePOSApplication.termID+StringUtil.rightAdjust(""+id, 3,"0");
		return order.callNo;
	}
	

	/**
	 * Prints the call number in bold between dashes, then the items with prices and barcodes, then
	 * a footer with the order id, the time, the terminal and the closing staff member. No init
	 * command is sent first, and any failure, in building or in writing, is swallowed.
	 */
	public void printCallNO(Order order) {
		List<byte[]> lb = new ArrayList<byte[]>();
		PLU plu = null;
		try {
			lb.add(ESCUtil.boldOff());
			lb.add(ESCUtil.alignCenter());
			lb.add("".getBytes());
			lb.add("".getBytes());
			
			lb.add((StringUtil.leftAdjust("-", 21, "-") + "\n").getBytes());
			lb.add("".getBytes());
			lb.add(ESCUtil.boldOn());
			lb.add((getCallNO(order)+"\n").getBytes());
			lb.add("".getBytes());
			lb.add(ESCUtil.boldOff());						
			lb.add((StringUtil.leftAdjust("-", 21, "-") + "\n").getBytes());
			List<Orderitem> orderitems = order.orderitems;
			if(order.orderType == Order.BAR_TAB_TYPE && orderitems.size()==0){
				lb.add(ESCUtil.fontSizeSetBig(1));
				lb.add(ESCUtil.alignCenter());
				lb.add("Item(s) Voided!\n".getBytes());
				lb.add(ESCUtil.alignLeft());
			}
			for(int i = 0 ; i < orderitems.size(); i++)	{
				Orderitem oi = orderitems.get(i);
				plu = DataSource.getItem(oi.itemID);
				// A zero-priced modifier is dropped only when its PLU exists, is neither spellIt
				// nor openPrice, and SKIP_ZERO_ITEM is on. A zero-priced modifier with no PLU is
				// still printed.
				if( oi.modifierLevel>0  && oi.price==0 && plu!= null && !Boolean.TRUE.equals(plu.spellIt) && !Boolean.TRUE.equals(plu.openPrice) && SKIP_ZERO_ITEM)	{
					continue;
				}
				double qty = oi.qty;
				lb.add(ESCUtil.fontSizeSetBig(1));
				lb.add(ESCUtil.alignLeft());
				if(oi.modifierLevel==0){
					lb.add(getQty(qty).getBytes());
				}

				lb.add(BytesUtil.setCusorPosition(8*7));
				lb.add(StringUtil.leftAdjust(oi.name, 20).getBytes(Charset.forName(encoding)));
				PRICE_POSITION = 360;
				lb.add(BytesUtil.setCusorPosition(360));
				lb.add((StringUtil.rightAdjust( ePOSApplication.currency.getDF().format( qty * oi.price), PRICE_DIGIT) + "\n").getBytes());	
				if(plu!=null && plu.barCode!=null) {
					lb.add(BytesUtil.setCusorPosition(8*7));
					try {
						if(BarcodeMap.pluMap.containsKey(plu.id))
							lb.add((""+BarcodeMap.pluMap.get(plu.id)+"\n").getBytes(encoding));
						else
							lb.add((""+(plu.barCode.split(":")[0])+"\n").getBytes(encoding));
					}catch(Exception ee){
						lb.add((""+(plu.barCode+"\n")).getBytes(encoding));
					}					
				}
				
				if(oi.discAmount != 0)	{
					lb.add(ESCUtil.fontSizeSetBig(1));
					lb.add(ESCUtil.alignLeft());
					lb.add("".getBytes());
					lb.add(BytesUtil.setCusorPosition(8*7));
					lb.add(oi.discName.getBytes(encoding));
					lb.add(BytesUtil.setCusorPosition(PRICE_POSITION ));
					lb.add((StringUtil.rightAdjust("" + ePOSApplication.currency.getDF().format(oi.discAmount), PRICE_DIGIT) + "\n").getBytes());
				}
				
			}

			lb.add(ESCUtil.fontSizeSetBig(3));
			lb.add(StringUtil.centerAdjust("-", 21, "-").getBytes());
			lb.add(ESCUtil.boldOn());
			lb.add(ESCUtil.nextLine(2));
			lb.add("".getBytes());
			lb.add(ESCUtil.boldOff());
			lb.add((order.id+" "+DFW.format(new Date() )+""+ePOSApplication.termID+" "+order.closeByStaffName+ "\n").getBytes());
			lb.add("\n".getBytes());
			lb.add("\n".getBytes());
		} catch (Exception e) {

		}
		try{
			HardwareManager.getHM(ePOSApplication.context).writeSlowly(lb, "");
		}catch(Exception	ex){

		}
	}
	

	/**
	 * Routes order items to kitchen devices using the PLU device flags. A modifier is routed by
	 * its parent's PLU, so it follows its parent to the same devices. Each device's list is then
	 * checked with isPrinterEnabled, consolidated, optionally sorted by course, and printed if
	 * anything is left.
	 */
	public void printWO(Order order, List<Orderitem> olist){
		HashMap<String, List<Orderitem>> map = new HashMap<>();
		for(int i =0;i<olist.size();i++){
			Orderitem oi = olist.get(i);
			PLU plu = DataSource.getItem(oi.itemID);
			if(oi.modifierLevel>0) {
				// getParent() must return a non-null parent for any item with modifierLevel > 0;
				// the parent's itemID decides the routing.
				plu = DataSource.getItem(oi.getParent().itemID);
			}
			if(plu==null) continue;
			if(plu.printerDevice2==1) {
				handleQueue(map,oi, "2");
			}
			if(plu.printerDevice3==1) {
				handleQueue(map,oi, "3");
			}
			if(plu.printerDevice4==1) {
				handleQueue(map,oi, "4");
			}
			if(plu.printerDevice5==1) {
				handleQueue(map,oi, "5");
			}
			if(plu.printerDevice6==1) {
				handleQueue(map,oi, "6");
			}
			if(plu.printerDevice7==1) {
				handleQueue(map,oi, "7");
			}
			if(plu.printerDevice8==1) {
				handleQueue(map,oi, "8");
			}
		}
			for(String key : map.keySet()) {
				if(map.get(key) !=null) {
					// Disabled devices are skipped before any consolidation or sorting is done for
					// them.
					if(!isPrinterEnabled(key))
						continue;
					List<Orderitem> olist2 = map.get(key);	
					List<Orderitem>consolidated = new ArrayList<>();
					// consolidate works on copies, so merging quantities for a ticket does not
					// change the Orderitem objects on the order.
					consolidated.addAll(consolidate(olist2));
					
					if(ORDER_BY_COURSE) {
						try {
							if(cbycourse==null)
								cbycourse = new OrderByCourse();
							// If the course sort throws, the stack trace is printed and the ticket
							// prints in the consolidated order.
							Collections.sort(consolidated,cbycourse);
						}catch(Exception ex) {
							ex.printStackTrace();
						}
					}
						
					
					if(olist2!=null){
						// A device whose consolidated list is empty gets no ticket at all.
						if(consolidated.size()>0){
							if(HardwareManager.IS_EPSON_MODE) {
								printWO(order,consolidated,key+"");
							}else {
								printWONonEPSON(order,consolidated,key+"");
							}
						}
					}
				}
			}


	}	
	/**
	 * With an area active, the device key plus FIRST_AREA_PRINTER_ID is looked up as the area's
	 * printer_id; key "2" checks "50". Without an area, the result depends only on the setting
	 * stored under the key string itself. Integer.parseInt throws on a non-numeric key, but the
	 * keys built in this class are "2" to "8".
	 */
	private boolean isPrinterEnabled(String  key) {
		if(AreaConfig.currentArea!=null) {
			int printerID =Integer.parseInt(key) + FIRST_AREA_PRINTER_ID;
			return AreaConfig.currentArea.exists("printer_id", ""+printerID);
		}
		return !SettingsUtils.getString((""+key), "").equalsIgnoreCase("");
	}

	/**
	 * Each input item is copied into a new Orderitem. Combinable items with an itemID already seen
	 * add their qty to the first copy and do not get an entry of their own. The list keeps the
	 * order of first appearance; for example, qty 1, 2 and 1 for itemID 9 become one entry with
	 * qty 4. With isCombinable returning false, one copy per input comes back.
	 */
	private List<Orderitem> consolidate(List<Orderitem> orderitems) {
		List<Orderitem> list = new ArrayList<>();
		
		HashMap<Long,Orderitem> map = new HashMap<>();
		
		for(Orderitem o : orderitems)
		{
			Orderitem obj = new Orderitem();
			ObjectUtils.fieldCopy(o, obj);
			if(isCombinable(o)){
				if(map.containsKey(obj.itemID)) {
					Orderitem consol = map.get(obj.itemID);
					consol.qty+=obj.qty;
				}else {
					map.put(obj.itemID, obj);
					list.add(obj);
				}					
			}else {
				list.add(obj);
			}
		}
		return list;
	}


	/**
	 * Creates a device's list the first time a key is seen and appends after that, so each device
	 * keeps its items in input order.
	 */
	private void handleQueue(HashMap<String, List<Orderitem>> map,
			Orderitem oi, String printerID) {
		if(map.get(printerID) == null) {
			List<Orderitem> ois = new ArrayList<Orderitem>();
			ois.add(oi);
			map.put(printerID, ois);
		}else {
			map.get(printerID).add(oi);
		}
	}
	
	private void handleQueue(HashMap<String, List<OrderVoidLog>> map,
			OrderVoidLog oi, String printerID, String reason_id) {
		if(map.get(printerID) == null) {
			List<OrderVoidLog> ois = new ArrayList<OrderVoidLog>();
			ois.add(oi);
			map.put(printerID, ois);
		}else {
			map.get(printerID).add(oi);
		}
	}

	/**
	 * Kitchen ticket for one device. In kiosk or KVS mode it leaves out the init header and shows
	 * only the order id. Otherwise it shows the call number, or the id when there is none, and
	 * adds guests and server only when no call number exists. Lines with modifierLevel > 0 are not
	 * printed here; modifiers appear indented under their parent through getSubitem.
	 */
	public void printWO(Order order, List<Orderitem> orderitems, String printerID)
	{
		List<byte[]> lb = new ArrayList<byte[]>();
		try {
			if(!ePOSApplication.KIOSK_MODE && !KVS) {
				lb.add(ESCUtil.init_printer());
				lb.add(ESCUtil.boldOn());
				lb.add(ESCUtil.alignCenter());
				lb.add("".getBytes());
				lb.add(ESCUtil.alignCenter());
				lb.add("\n\n\n\n\n".getBytes());
			 }
			
			if(order.tabName != null && order.tabName.length() > 0){
				lb.add(("Tab: " + order.tabName +"\n").getBytes(encoding));
			}

			if(order.tableName != null && order.tableName.length() > 0){
				lb.add(("Table: " + order.tableName +"\n").getBytes(encoding));
			}
			
			// The time is printed with DFW, the static format kept separate from the receipt date
			// format.
			lb.add((DFW.format(new Date()) + "\n").getBytes(encoding));
			if(ePOSApplication.KIOSK_MODE || KVS){				
				lb.add((order.id + "\n").getBytes());
			}else{
				
				if(order.callNo.length() >0)
					lb.add((order.callNo + "\n").getBytes(encoding));
				else 
					lb.add((""+order.id+"\n").getBytes(encoding));
				
				if(order.callNo.length() == 0)
					lb.add(( ""+order.guests+""+(ePOSApplication.employee.FirstName+" "+(ePOSApplication.employee.LastName==null?"":ePOSApplication.employee.LastName)+"\n")).getBytes(encoding));
				lb.add(ESCUtil.alignLeft());
				lb.add("".getBytes());
			}
			lb.add((StringUtil.leftAdjust("-", 20, "-") + "\n").getBytes());
			for (int i=0; i< orderitems.size(); i++) {
				Orderitem oi = orderitems.get(i);
				DataSource.getItem(oi.itemID);
				if(!ePOSApplication.KIOSK_MODE && !KVS){
					lb.add(ESCUtil.alignLeft());
				}
				if(oi.modifierLevel==0){
					// The quantity is cast to int and right-adjusted with its trailing space to
					// width 4; qty 2 prints as "  2 " ahead of the name.
					lb.add(StringUtil.rightAdjust((int)oi.qty+" ", 4).getBytes());
					lb.add((oi.name+"\n").getBytes(encoding));
					
					List<Orderitem> ois = oi.getSubitem();
					for(int j =0; j< ois.size();j++){
						Orderitem oj = ois.get(j);
						lb.add(("  " + StringUtil.rightAdjust("" + (int)oj.qty, 3 )+ " " + oj.name + "\n").getBytes(encoding));
					}				
				}
			}
			
			lb.add((StringUtil.centerAdjust("-", 20, "-") + "\n").getBytes());
			lb.add("\n".getBytes());
			lb.add("\n".getBytes());
			lb.add("\n".getBytes());
			lb.add("\n".getBytes());
		} catch (Exception e) {

		}
		try{
			// The bytes are written to this device's key rather than the default printer, and any
			// write failure is swallowed.
			HardwareManager.getHM(ePOSApplication.context).writeSlowly(lb, printerID);
		}catch(Exception	ex){

		}
	}
	
	/**
	 * Void ticket for one device: a heading, the table or tab, the time, guests and server, and
	 * then, for each log, its reason centered above the quantity and name. Only top-level logs
	 * (modifierLevel 0) show a quantity.
	 */
	public void printVoids(Order order, List<OrderVoidLog> orderVoids, String printerID)
	{
		List<byte[]> lb = new ArrayList<byte[]>();
		try {
			lb.add("".getBytes());
			lb.add(ESCUtil.boldOn());
			lb.add(ESCUtil.alignCenter());
			lb.add(ESCUtil.alignCenter());
			lb.add("\n\n\n\n\n".getBytes());
			lb.add("***VOID TICKET***\n\n".getBytes());

			if(order.tabName != null && order.tabName.length() > 0){
				lb.add(("Tab: " + order.tabName +"\n").getBytes());
			}

			if(order.tableName != null && order.tableName.length() > 0){
				lb.add(("Table: " + order.tableName +"\n").getBytes());
			}
			
			lb.add((DFW.format(new Date() )+ "\n").getBytes());
			lb.add(("Guests: " + order.guests +"\n").getBytes());
			lb.add(("Server:"+ePOSApplication.employee.FirstName+" "+(ePOSApplication.employee.LastName==null?"":ePOSApplication.employee.LastName)+"\n").getBytes());
			lb.add((StringUtil.leftAdjust("-", 20, "-") + "\n").getBytes());
			lb.add(ESCUtil.nextLine(1));
			
			for (int i=0; i< orderVoids.size(); i++) {
				OrderVoidLog oi = orderVoids.get(i);
				DataSource.getItem(oi.itemID);
				lb.add(ESCUtil.alignCenter());
				
				lb.add((oi.voidReason+"\n").getBytes());
				lb.add(ESCUtil.alignLeft());
				if(oi.modifierLevel==0){
					lb.add(StringUtil.rightAdjust((int)oi.qty+" ", 4).getBytes());
				}				
				lb.add(BytesUtil.setCusorPosition(8*7));
				lb.add((oi.name+"\n").getBytes(encoding));
			}		
			lb.add((StringUtil.centerAdjust("-", 20, "-") + "\n").getBytes());
			lb.add(ESCUtil.boldOn());			
			lb.add("\n".getBytes());
			lb.add("\n".getBytes());
			lb.add("\n".getBytes());
			lb.add("\n".getBytes());
		} catch (Exception e) {

		}
		try{
			HardwareManager.getHM(ePOSApplication.context).writeSlowly(lb, printerID);
		}catch(Exception	ex){

		}
	}
	
	/**
	 * Kitchen ticket in the other layout. It uses larger type for tab and table, the name column
	 * at 56 dots, and names passed through commons-lang3 unescapeHtml4, so "&amp;" prints as "&".
	 * Unlike printWO, it also lists modifier-level lines, but without a quantity, and it always
	 * sends init.
	 */
	public void printWONonEPSON(Order order, List<Orderitem> orderitems, String printerID)
	{
		List<byte[]> lb = new ArrayList<byte[]>();
		try {

			lb.add(ESCUtil.init_printer());
			lb.add(ESCUtil.boldOn());
			lb.add(ESCUtil.alignCenter());
			lb.add("".getBytes());
			lb.add("".getBytes());
			lb.add("".getBytes());
			lb.add(ESCUtil.alignCenter());
			lb.add("\n\n\n\n\n".getBytes());
			
			if(order.tabName != null && order.tabName.length() > 0){
				lb.add(ESCUtil.fontSizeSetBig(4));
				lb.add(("Tab: " + order.tabName +"\n").getBytes());
				lb.add(ESCUtil.fontSizeSetBig(1));
			}

			if(order.tableName != null && order.tableName.length() > 0){
				lb.add(ESCUtil.fontSizeSetBig(4));
				lb.add(("Table: " + order.tableName +"\n").getBytes());
				lb.add(ESCUtil.fontSizeSetBig(1));
			}
			
			lb.add(("").getBytes());
			lb.add((DFW.format(new Date() )+ "\n").getBytes());
			// With PRINT_CALL_NO on, getCallNO assigns a call number if the order has none. The
			// callNo check below then finds it set, so the guests and server line is left out.
			if(ePOSApplication.PRINT_CALL_NO==true)
				lb.add((getCallNO(order)+ "\n").getBytes());
			else 
				lb.add((""+order.id+ "\n").getBytes());
			if(order.callNo.length() == 0)
				lb.add(( ""+order.guests+""+(ePOSApplication.employee.FirstName+" "+(ePOSApplication.employee.LastName==null?"":ePOSApplication.employee.LastName)+"\n")).getBytes(encoding));
			lb.add(ESCUtil.alignLeft());
			lb.add(ESCUtil.underlineWithTwoDotWidthOn());
			lb.add(ESCUtil.underlineOff());
			lb.add(ESCUtil.boldOn());
			lb.add(ESCUtil.fontSizeSetBig(3));
			lb.add(StringUtil.leftAdjust("-", 21, "-").getBytes());
			lb.add(ESCUtil.nextLine(1));
			lb.add("".getBytes());
			for (int i=0; i< orderitems.size(); i++) {
				Orderitem oi = orderitems.get(i);
				DataSource.getItem(oi.itemID);
					lb.add(ESCUtil.alignLeft());
				
				if(oi.modifierLevel==0){
					lb.add((""+(int)oi.qty).getBytes());
					lb.add(BytesUtil.setCusorPosition(8*7));
					lb.add((StringEscapeUtils.unescapeHtml4(oi.name)+"\n").getBytes(encoding));
					List<Orderitem> ois = oi.getSubitem();
					for(int j =0; j< ois.size();j++){
						Orderitem oj = ois.get(j);
						lb.add(("  " + StringUtil.rightAdjust("" + (int)oj.qty, 3 )+ " " + oj.name + "\n").getBytes(encoding));					
					}
				}			
			}
			lb.add(ESCUtil.fontSizeSetBig(3));
			lb.add(StringUtil.centerAdjust("-", 21, "-").getBytes());
			lb.add(ESCUtil.boldOn());
			lb.add(ESCUtil.nextLine(1));
		} catch (Exception e) {

		}
		try{
			HardwareManager.getHM(ePOSApplication.context).writeSlowly(lb, printerID);
		}catch(Exception	ex){

		}
	}
	/**
	 * Drops the decimal part only for whole numbers: 3.0 gives "3" and 2.5 gives "2.5". A value
	 * beyond int range does not match its int cast, so it keeps Double.toString form, such as
	 * "1.0E10".
	 */
	protected String getQty(double qty){
		int iv = (int)qty;
		if(qty == iv){
			return "" + iv;
		}
		return "" + qty;
	}
	/**
	 * Void ticket in the other layout. It sends no init command and uses size 4 for tab and table
	 * and size 3 for the dividers. The rest follows printVoids: the reason centered, then the
	 * quantity for top-level logs and the name at 56 dots.
	 */
	public void printVoidsNonEPSON(Order order, List<OrderVoidLog> orderVoids, String printerID)
	{
		List<byte[]> lb = new ArrayList<byte[]>();
		try {
			lb.add(ESCUtil.boldOn());
			lb.add(ESCUtil.alignCenter());
			lb.add("".getBytes());
			lb.add("".getBytes());
			lb.add("".getBytes());
			lb.add(ESCUtil.alignCenter());
			lb.add("\n\n\n\n\n".getBytes());
			
			lb.add("".getBytes());
			lb.add("***VOID TICKET***\n\n".getBytes());
						
			if(order.tabName != null && order.tabName.length() > 0){
				lb.add(ESCUtil.fontSizeSetBig(4));
				lb.add(("Tab: " + order.tabName +"\n").getBytes());
				lb.add(ESCUtil.fontSizeSetBig(1));
			}

			if(order.tableName != null && order.tableName.length() > 0){
				lb.add(ESCUtil.fontSizeSetBig(4));
				lb.add(("Table: " + order.tableName +"\n").getBytes());
				lb.add(ESCUtil.fontSizeSetBig(1));
			}
			
			lb.add("".getBytes());
			lb.add((DFW.format(new Date() )+ "\n").getBytes());
			lb.add(("Guests: " + order.guests+"\n").getBytes());
			lb.add(("Server:"+ePOSApplication.employee.FirstName+" "+(ePOSApplication.employee.LastName==null?"":ePOSApplication.employee.LastName)+"\n").getBytes());

			lb.add(ESCUtil.alignLeft());
			lb.add(ESCUtil.underlineWithTwoDotWidthOn());
			lb.add(ESCUtil.underlineOff());
			lb.add(ESCUtil.boldOn());
			lb.add(ESCUtil.fontSizeSetBig(3));
			lb.add(StringUtil.leftAdjust("-", 21, "-").getBytes());
			lb.add(ESCUtil.nextLine(1));
			lb.add("".getBytes());
			for (int i=0; i< orderVoids.size(); i++) {
				OrderVoidLog oi = orderVoids.get(i);
				DataSource.getItem(oi.itemID);
				lb.add(ESCUtil.alignCenter());
				lb.add((oi.voidReason+"\n").getBytes());
				lb.add(ESCUtil.alignLeft());
				if(oi.modifierLevel==0){
					lb.add((""+(int)oi.qty).getBytes());
				}	
				lb.add(BytesUtil.setCusorPosition(8*7));
				lb.add((oi.name+"\n").getBytes(encoding));
			
			}		
			lb.add(ESCUtil.fontSizeSetBig(3));
			lb.add(StringUtil.centerAdjust("-", 21, "-").getBytes());
			lb.add(ESCUtil.boldOn());
			lb.add(ESCUtil.nextLine(1));	
			
		} catch (Exception e) {

		}
		try{
			HardwareManager.getHM(ePOSApplication.context).writeSlowly(lb, printerID);
		}catch(Exception	ex){

		}
	}
	
	public String getEmptyLine(){
		return "";
	}
	/**
	 * Horizontal rule between the header, item and total sections of the HTML receipt.
	 */
	public String getLine(){
		return "<hr class='border: 1px solid black;line-height:50%;'/>";
	}

	
	
	/**
	 * Sends the receipt and the footer as two raster images after an init, bold and feed header.
	 * The write happens inside the try, so any failure in HTML building, rendering or rasterizing
	 * sends nothing at all rather than a partial receipt.
	 */
	private void printOrderP(Order order){
		 
		try {			
			List<byte[]> lb = new ArrayList<>();
			lb.add(ESCUtil.init_printer());
			lb.add(ESCUtil.boldOn()); 
			lb.add(ESCUtil.nextLine(5));
			lb.add(ESCUtil.alignCenter());	
			
			lb.add(draw2PxPoint(compressPic(getBitmap(getHtmlPrint(order)))));

			lb.add(draw2PxPoint(compressPic(getBitmap(getFooterHtmL()))));
			
			HardwareManager.getHM(ePOSApplication.context).writeSlowly(lb, "");
		} catch (Exception e) {

		}		
	}
	

	/**
	 * Rebuilds the combined map from scratch for this order by summing the quantities of
	 * combinable lines per itemID. Clearing it first stops -1 markers or totals from a previous
	 * order from leaking in. With isCombinable returning false, the map stays empty.
	 */
	protected void combineItem(Order order) {
		combined.clear();
		List<Orderitem> olist = order.orderitems;
		for(int i=0;i<olist.size();i++){
			Orderitem oi = olist.get(i);
			if(isCombinable(oi)) {
				Double qty = combined.get(oi.itemID);
				if(qty==null) {
					combined.put(oi.itemID, oi.qty);
				}else {
					combined.put(oi.itemID, oi.qty + qty);
				}
			}
		}	
		
	}
	

	/**
	 * Called at the start of printOrderB and printGift, and right after the first log line in
	 * printOrder58. It does nothing here, so any status change belongs in an override.
	 */
	protected void setPrintStatus(Order order) {
		
	}

	/**
	 * Returns false here, so combineItem, the item loops and consolidate never merge lines unless
	 * a subclass overrides it.
	 */
	protected boolean isCombinable(Orderitem orderitem) {
		return false;
	}	
	
}
