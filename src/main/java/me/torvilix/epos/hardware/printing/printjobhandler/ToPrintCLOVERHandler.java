/*
 * Builds printer command lists for a point-of-sale order and sends them to the printer through
 * HardwareManager. handle() receives a ToPrint task, loads printer and receipt settings once per
 * instance, and then, depending on the task's PrintMode and the USB and BT flags, prints customer
 * and store receipts, a gift receipt, a narrow receipt, a call-number ticket, or kitchen work
 * orders and void tickets grouped by the printer-device flags on each PLU. Every receipt method
 * fills a List<byte[]> of ESC/POS-style control bytes and text, then passes the whole list to
 * writeSlowly. Repeated item lines are merged first: combineItem sums quantities into the shared
 * `combined` map, and each item loop reads that map and marks entries as printed, so combineItem
 * has to run right before each loop. Some blocks are rendered as HTML, turned into a bitmap by
 * Html2Bitmap, and sent as raster bytes.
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
import me.torvilix.epos.area.Area;
import me.torvilix.epos.area.AreaConfig;
import me.torvilix.epos.area.AreaManager;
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
 * Each instance holds per-print state (combined, PRICE_POSITION, needKickDrawer, sysPrinter). Most
 * settings are static fields written by loadSetting, so values loaded by one instance are seen by
 * every other instance.
 */
public class ToPrintCLOVERHandler extends AbstractPrintHandler {

	/**
	 * Cached logo raster shared by printOrderB and printGift. An empty array means nothing is
	 * cached yet. The first receipt that finds a readable logo file fills the cache, and the file
	 * is not read again while the array is non-empty. A logo wider than 500 pixels is cached as
	 * the text line "Logo Too BIG" in place of an image.
	 */
	public static byte[] logobyte = new byte[]{};
	/**
	 * Date pattern for receipt dates and void times. It is static, so when loadSetting switches it
	 * to month-first order for one currency branch, every instance uses the new pattern.
	 */
	public static DateFormat DF = new SimpleDateFormat("dd/MM/yyyy HH:mm");
	/**
	 * Timestamp format for work orders, void tickets and the call-number ticket footer. Like DF,
	 * loadSetting may replace it.
	 */
	public static DateFormat DFW = new SimpleDateFormat("");
	
	/**
	 * Loaded from the PRINTQVOID setting. In the voids section of printOrderB it decides whether
	 * void logs with voidType 0 are listed, and whether their count alone is enough to print the
	 * section.
	 */
	public static boolean PRINT_QUICK_VOID = false;
	/**
	 * Loaded from the PRINTVOID setting. It enables the receipt voids section when
	 * order.getVoidCount(false) is positive.
	 */
	public static boolean PRINT_VOID = false;
	/**
	 * Offset added to a kitchen device number when an area is active. Device "3" is looked up as
	 * printer_id 51 (3 + 48) in isPrinterEnabled.
	 */
	public static int FIRST_AREA_PRINTER_ID = 48;
	/**
	 * Static printer type. loadSetting forces it to 1 when HardwareManager.USB is set, and type 2
	 * selects utf8. printOrder58 uses it to choose the bytes it sends after init.
	 */
	public static int PRINTER_TYPE = 0;
	/**
	 * Formatter for the VAT breakdown figures and for a tender's secondary value.
	 */
	public static DecimalFormat EF = new DecimalFormat("");
	/**
	 * When true, printWO sorts each printer's item list with an OrderByCourse comparator before
	 * printing.
	 */
	public static boolean ORDER_BY_COURSE = false;
	/**
	 * When true, zero-total subitems and zero-price modifier lines are left off receipts and call
	 * tickets. The field starts false, but loadSetting defaults the setting to true.
	 */
	public static boolean SKIP_ZERO_ITEM = false;
	/**
	 * When true, an order whose calcSubTotal() is exactly 0 produces no receipt at all.
	 */
	public static boolean SKIP_ZERO_INVOICE = true;
	/**
	 * Width that receipt prices are right-padded to before they are printed at PRICE_POSITION.
	 */
	private final int PRICE_DIGIT = 11;
	/**
	 * When true, printWO drops the printer init and header block, as in kiosk mode, and prints the
	 * order id in place of the call number.
	 */
	public boolean KVS = false;
	/**
	 * Set by printOrderB's tender loop when a tender's media has OpenDrawer. handle() clears it
	 * before the wide-printer receipts. Nothing clears it between the customer copy and the store
	 * copy, so once set it stays set for the rest of that handle() call.
	 */
	public boolean needKickDrawer = false;
	/**
	 * Created the first time printWO needs to sort by course, then reused.
	 */
	private Comparator<Orderitem> cbycourse = null;
	/**
	 * Data for the QR code printed at the end of printOrderB and printGift. An empty string means
	 * no QR block is printed.
	 */
	private String qrcode = "";
	/**
	 * Text printed under the QR code. It is printed only when qrcode is also non-empty.
	 */
	private String qrcode2 = "";
	
	String TAG = "TPCLOVER";
	boolean PICTURE_MODE = false;
	
	SystemPrinter sysPrinter = null;
	
	/**
	 * Charset name passed to String.getBytes for most receipt text. loadSetting chooses it from
	 * the board type, the currency code, the HK flag and PRINTER_TYPE. Lines that call getBytes()
	 * with no argument use the platform default charset instead.
	 */
	private String encoding = "SHIFT_JIS";
	
	
	/**
	 * Horizontal cursor position of the price column, in printer dots. Each method that uses it
	 * sets it first: 360 on wide receipts and call tickets, 300 in printOrder58. Totals print at
	 * an offset from it, for example 360 - 140 = 220.
	 */
	private int PRICE_POSITION = 400;
	
	
	/**
	 * Runs its body only while sysPrinter is null. It loads SystemPrinter row 1, then sets the
	 * encoding, the date formats and the flags from settings. If the row cannot be read,
	 * sysPrinter stays null: the whole block runs again on the next handle(), and every header and
	 * footer message check fails, so those lines are not printed.
	 */
	private void loadSetting(){
		if(sysPrinter == null){
			try {
				// Any query failure is only logged. Callers cope with a null sysPrinter because
				// every message line tests sysPrinter != null first.
				sysPrinter = (SystemPrinter) DAO.getInstance().getDao(SystemPrinter.class).queryForId(1);
			} catch (Exception e) {
				LogUtils.e(TAG, e.getMessage());
			}

			
			// The branches are tried in order, so the board check takes precedence over any
			// currency-based choice.
			if(ePOSApplication.is3288()){
				encoding = "";
			}else if(ePOSApplication.currency.getCode().equalsIgnoreCase("")){
				encoding = "SHIFT_JIS";
			}else if(!ePOSApplication.isHK()
					&& !ePOSApplication.currency.getCode().equalsIgnoreCase("")
					&& !ePOSApplication.currency.getCode().equalsIgnoreCase("")){
				if(ePOSApplication.currency.getCode().equalsIgnoreCase("")){
					encoding = "";
				}else if(ePOSApplication.currency.getCode().equalsIgnoreCase("")){
					encoding = "";
				}else{
					encoding = "";
				}
			}else{
				encoding = "";
			}
			// Once USB is seen, the static PRINTER_TYPE becomes 1 for every later handler, and it
			// overrides the encoding chosen above.
			if(PRINTER_TYPE ==1 || HardwareManager.USB){
				PRINTER_TYPE  =1;
				encoding = "";
			}
			// Tested after the USB block. When USB is set, PRINTER_TYPE is already 1 here, so utf8
			// applies only to a type-2 printer without USB.
			if(PRINTER_TYPE ==2 ){
				encoding = "utf8";
			}
			
			PICTURE_MODE = false;
			// The second argument of each SettingsUtils call is the default used when the key is
			// absent.
			ORDER_BY_COURSE = SettingsUtils.getValue("WOORDERBYCOURSE", false);
			SKIP_ZERO_ITEM = SettingsUtils.getValue("SKIPZEROITEM", true);
			SKIP_ZERO_INVOICE = SettingsUtils.getValue("SKIPZEROINVOICE", true);
			qrcode = SettingsUtils.getString("PRINTQR", "");
			qrcode2 = SettingsUtils.getString("PRINTQRSHOW", "");
			
			// DF and DFW are static, so this change reaches all receipt, void and ticket dates.
			if(ePOSApplication.currency.getCode().equalsIgnoreCase("")){
				DF = new SimpleDateFormat("MM/dd/yyyy HH:mm");
				DFW = new SimpleDateFormat("");
			}
			
			// Read only while sysPrinter is null, so changing these settings later has no effect
			// on an instance that has already loaded a printer row.
			PRINT_QUICK_VOID = SettingsUtils.getValue("PRINTQVOID", false);
			PRINT_VOID = SettingsUtils.getValue("PRINTVOID", true);
						
		}
	}
	
	/**
	 * Maps itemID to the total quantity of that item's combinable lines. A positive value means
	 * the merged line has not been printed yet. After the first matching line prints the total,
	 * the entry becomes -1.0 and later lines for the same item are skipped. Example: item 7 on two
	 * lines with qty 1 and 2 gives 3.0; the first line prints qty 3 and the second is skipped.
	 */
	protected HashMap<Long,Double> combined = new HashMap<Long,Double>();
	
	public	ToPrintCLOVERHandler(){
		
	}
	
	/**
	 * Three-column HTML row. The left span is right-aligned, the middle span sits at the .t1
	 * offset (50px) and the right span at .t2 (400px), as defined in getHtmlPrint's stylesheet.
	 */
	public String getLine(String left, String mid, String rt){
		return "<p><span class='f1 right'>"+left+"</span><span class='f1 t1'>"+mid+"</span><span class='f1 t2 right'>"+rt+"</span></p>";								
	}
	
	/**
	 * Entry point for one print job. data must be a ToPrint, otherwise the cast fails. Receipts
	 * are printed first, then the call number, then work orders and voids. PRINT_BOTH therefore
	 * produces both the receipts and the kitchen tickets, in that order.
	 */
	@Override
	public void handle(Object data) {
		
		// A settings failure is only printed; printing continues with whatever values the fields
		// already hold.
		try {
			loadSetting();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		ToPrint task = (ToPrint)data;
		Order order = task.order;
		
		
		PrintMode pMode = task.mode;
		
		if(pMode == PrintMode.PRINT_BOTH || pMode == PrintMode.PRINT_INVOICE){
			// Without a USB or Bluetooth connection the wide receipt is printed; otherwise
			// printOrder58 is used. The 58 path prints 1 + EXTRA_COPY receipts, so EXTRA_COPY = 2
			// prints three.
			if(!HardwareManager.USB && !HardwareManager.BT){
				needKickDrawer = false;
				
				if(PICTURE_MODE){
					printOrderP(order);
				}
				else{
					// A gift receipt replaces both priced copies. No drawer kick is attempted on
					// this path.
					if(task.isGiftMode)
						printGift(order);
					else{ 
						// Customer copy first (showCheck true), then store copy. Only the store
						// copy gets printFooter. Both pass prnName false, so either copy can kick
						// the drawer.
						printOrderB(order, false, true);
						printOrderB(order, false, false);
					}
				}	
			}else{
				Log.e("","print58");
				printOrder58(order);
				
				if(ePOSApplication.EXTRA_COPY > 0){
					for(int i=0;i<ePOSApplication.EXTRA_COPY;i++){
						printOrder58(order);
					}	
				}
				
			}
		}	
		
		// When no ticket is wanted, getCallNO still assigns and stores a number in order.callNo,
		// so later work orders show it.
		if(task.mode == PrintMode.PRINT_CALLNO){
			if(ePOSApplication.PRINT_CALL_NO_TICKET)
				printCallNO(order);
			else
				getCallNO(order);
		}
		
		// task.orderitems and task.orderVoids are the lines to route to kitchen printers. They are
		// read from the task, not from the whole order.
		if(pMode == PrintMode.PRINT_BOTH || pMode == PrintMode.PRINT_WORK_ORDER){
			printWO(order, task.orderitems);
			printVoids(order, task.orderVoids);
		}
		
	}
	
	/**
	 * Picture-mode receipt: getHtmlPrint produces HTML, which is rendered to a bitmap, compressed,
	 * converted to raster bytes and sent as one command list. Any exception drops the whole
	 * receipt silently.
	 */
	private void printOrderP(Order order){
		try {
			List<byte[]> command = new ArrayList<byte[]>();
			command.add(ESCUtil.init_printer());
			command.add(ESCUtil.boldOn());
			command.add(ESCUtil.nextLine(5));
			command.add(ESCUtil.alignCenter());
			
			command.add(draw2PxPoint(compressPic(getBitmap(getHtmlPrint(order)))));
			
			// writeSlowly gets the whole list at once; nothing reaches the printer until the list
			// is complete.
			HardwareManager.getHM(ePOSApplication.context).writeSlowly(command, "");
		} catch (Exception e) {
			
		}
		
	}
	
	public String centerString(String str){
		return centerString("",str);
	}
	
	/**
	 * The fontsize argument is used as the element's tag name. For example, "h1" gives <h1
	 * class='center '>text</h1>. The one-argument overloads pass an empty tag.
	 */
	public String centerString(String fontsize, String str){
		return "<"+fontsize+" class='center '>"+str+"</"+fontsize+">";
	}
	
	/**
	 * Same tag scheme as centerString, but uses the boxed class, which getNotesHtmL styles with a
	 * border and padding.
	 */
	public String boxedString(String fontsize, String str){
		return "<"+fontsize+" class='boxed '>"+str+"</"+fontsize+">";
	}
	
	public String normalString(String str){
		return normalString("",str);
	}
	
	public String normalString(String fontsize, String str){
		return "<"+fontsize+" class='left'>"+str+"</"+fontsize+">";
	}
	
	
	/**
	 * Two-column HTML row: label on the left, value right-aligned at the .t2 offset.
	 */
	public String getLine(String left, String right){
		return "<p><span class='f1'>"+left+"</span><span class='f1 t2 right'>"+right+"</span></p>";								
	}
	
	public String getEmptyLine(){
		return "";								
	}
	/**
	 * Horizontal rule used as a separator in the HTML receipt.
	 */
	public String getLine(){
		return "<hr style='border: 1px solid black;line-height:50%;'/>";								
	}
	
	
	/**
	 * HTML version of the receipt, in the same order as printOrderB: header messages, order
	 * details, items, subtotal, financials, tenders, VAT and footer messages. combineItem runs
	 * first because the item loop uses up the combined map. If an exception is thrown part-way,
	 * the fragments built so far are still joined and returned, without closing tags.
	 */
	public String getHtmlPrint(Order order){
		combineItem(order);
		
		List<String> html = new ArrayList<String>();
		
		try {
			
			// Absolute positioning in .t1 and .t2 lines the columns up, since the bitmap width is
			// set by the renderer rather than by printer dots.
			html.add("<html><head><style>"
					+ "h1 {color:black;}"
					+ "h2 {color:black;line-height:60%;}"
					+ "p {color:black;line-height:60%;font-size:26px}"
					+ ".f1 {font-size:26px}"
					+ ".t1 {position:absolute;left:50px;}"
					+ ".t2 {position:absolute;left:400px;}"
					+ ".center {text-align:center;}"
					+ ".right {text-align:right;}"
					+ "</style><body>");
			
			if(order.is_refund){
				html.add(getEmptyLine());
				html.add(getEmptyLine());
				html.add(centerString("","REFUND"));
			}
			
			html.add(getEmptyLine());
			//this is to print header
			if(sysPrinter!=null && sysPrinter.topMess1Text!=null&& sysPrinter.topMess1Text.length()>0)
				html.add(centerString("",sysPrinter.topMess1Text));
			if(sysPrinter!=null && sysPrinter.topMess2Text!=null&& sysPrinter.topMess2Text.length()>0){
				html.add(centerString(sysPrinter.topMess2Text));
			}
				if(sysPrinter!=null && sysPrinter.topMess3Text!=null&& sysPrinter.topMess3Text.length()>0){
					html.add(centerString(sysPrinter.topMess3Text));
				}
				if(sysPrinter!=null && sysPrinter.topMess4Text!=null&& sysPrinter.topMess4Text.length()>0){
					html.add(centerString(sysPrinter.topMess4Text));
				}
				if(sysPrinter!=null && sysPrinter.topMess5Text!=null&& sysPrinter.topMess5Text.length()>0){
					html.add(centerString(sysPrinter.topMess5Text));
				}
				if(sysPrinter!=null && sysPrinter.topMess6Text!=null&& sysPrinter.topMess6Text.length()>0){
					html.add(centerString(sysPrinter.topMess6Text));
				}
				if(sysPrinter!=null && sysPrinter.topMess7Text!=null&& sysPrinter.topMess7Text.length()>0){
					html.add(centerString(sysPrinter.topMess7Text));
				}
				if(sysPrinter!=null && sysPrinter.topMess8Text!=null&& sysPrinter.topMess8Text.length()>0){
					html.add(centerString(sysPrinter.topMess8Text));
				}
				if(sysPrinter!=null && sysPrinter.topMess9Text!=null&& sysPrinter.topMess9Text.length()>0){
					html.add(centerString(sysPrinter.topMess9Text));
				}
												
				if(order.tabName!=null && order.tabName.length()>0)
					html.add(normalString("Tab: "+order.tabName));
				if(order.tableName!=null && order.tableName.length()>0)
					html.add(normalString("Table: "+order.tableName));
				html.add(normalString("Store:"+ePOSApplication.WBO_SITE_NAME+" "+ePOSApplication.WBO_STORE_NUMBER+" Station:"+ePOSApplication.termID));
				if(order.closeTime!=null)
					html.add(normalString(" Date:"+DF.format(order.closeTime)));
				else
					html.add(normalString(" Date:"+DF.format(new Date())));
				
				// Guests are listed when either name is non-null, even if it is empty, because
				// only null is tested here.
				if(order.tableName != null || order.tabName != null){
					html.add(normalString(" Guests: "+order.guests));
				}
				html.add(normalString(" Check:"+order.id));
				String lastName = ePOSApplication.employee.LastName;
				html.add(normalString(" Server:"+ePOSApplication.employee.FirstName+" "+(lastName==null?"":lastName)));
			
				html.add(getLine());
				html.add(getEmptyLine());
				
								// Print Order items
								List<Orderitem> orderitems = order.orderitems;
								
								// An order of type 11 with no items prints a single notice in
								// place of item lines.
								if (order.orderType.longValue() == 11L
										&& orderitems.size() == 0) {
									
									html.add(normalString("Item(s) Voided!"));
									
								}
								
								for (int i = 0; i < orderitems.size(); i++) {
									Orderitem orderitem = orderitems.get(i);
									
									double qty = orderitem.qty;
									// The local `combined` hides the field, so the write-back
									// below goes through this.combined. An entry of -1.0 fails the
									// > 0.0 test, which is what skips duplicate lines.
									if(isCombinable(orderitem)){
										Double combined = this.combined.get(orderitem.itemID);
										if(!(combined > 0.0)){
											continue;
										}
										qty = combined;
										this.combined.put(orderitem.itemID, -1.0);
									}
									
									PLU item = DataSource.getItem(orderitem.itemID);
									
									// Language 0 uses the order line's name. Any other language
									// uses the PLU's barCode field as the display name, falling
									// back to the line name when the PLU is missing.
									String itemName = order.language == 0 ? orderitem.name : ((item!=null) ? item.barCode:orderitem.name);
									
									// Quantity is right-adjusted to 3 characters and the amount is
									// qty * unit price. With a merged qty of 3 and a price of
									// 2.50, the amount formats 7.50 in the currency's format.
									html.add(getLine((StringUtil.rightAdjust(getQty(qty), 3)+" "),(itemName),(ePOSApplication.currency.getDF().format(qty * orderitem.price))));
									
									if (item != null && item.barCode != null && !ePOSApplication.currency.getCode().equalsIgnoreCase("")) {
										
										try {
											// A BarcodeMap entry takes precedence. Otherwise only
											// the text before the first ':' is printed, so
											// "123:ABC" prints "123". If an exception is thrown,
											// the map value is printed.
											if(BarcodeMap.pluMap.containsKey(item.id)){
												html.add(normalString("  " + BarcodeMap.pluMap.get(item.id)));
											}else{
												html.add(normalString("  " + item.barCode.split(":")[0]));
											}
										} catch (Exception e) {
											html.add(normalString("  " + BarcodeMap.pluMap.get(item.id)));
										}
									}
									
									if(orderitem.discAmount != 0){
										html.add("");
										html.add(getLine(orderitem.discName,ePOSApplication.currency.getDF().format(orderitem.discAmount)));
									}
									
					}
								
								html.add(getLine());
								html.add(getLine("Sub Total: ",ePOSApplication.currency.getDF().format(order.calcSubTotal())));
								List<OrderFinancial> ofs = order.orderFinancials;
								// One line per financial item, each totalled against the order by
								// calcTotal(order).
								for(int j=0;j<ofs.size();j++){
									OrderFinancial of = ofs.get(j);
									html.add(getLine(of.name,ePOSApplication.currency.getDF().format(of.calcTotal(order))));
								}
								// The grand total is shown only when financial items exist;
								// otherwise the subtotal is the last amount.
								if(order.orderFinancials.size()!=0){
									
									html.add(getLine("Total: ",ePOSApplication.currency.getDF().format(order.calcTotal())));
									html.add(getEmptyLine());
								}
								// Order Tender item
								List<OrderTender> ots = order.orderTenders;
								for (int i = 0; i < ots.size(); i++) {
									OrderTender ot = ots.get(i);
									// Zero-amount tenders are skipped.
									if(ot.total==0.0){
										continue;
									}
									byte code = ot.name.length() > 0 ? ot.name.getBytes(encoding)[0] : 0;
									html.add(getLine(ot.name,ePOSApplication.currency.getDF().format(ot.total)));
									
									if (ot.sn != null && ot.sn.length()>0) {
										// break into lines
										String[] sn = ot.sn.split(",");
										for (int j = 0; j < sn.length; j++) {
											html.add(sn[j]);
										}
									}

								}
								
								html.add(getEmptyLine());
								// The VAT summary uses EF with width 7, not the currency
								// formatter.
								if (ePOSApplication.PRINT_VAT_ON_BILL) {
									
									if(ePOSApplication.currency.getCode().equalsIgnoreCase("")){
										html.add(normalString("Total   :"+StringUtil.rightAdjust(EF.format(order.getVatable()), 7)));
									}else{
										html.add(normalString("Vatable Amt :"+StringUtil.rightAdjust(EF.format(order.getVatable()), 7)));
									}
									
									html.add(normalString("Net Total   :"+StringUtil.rightAdjust(EF.format(order.getNetTotal()), 7)));
									html.add(normalString("" + StringUtil.rightAdjust(EF.format(order.getVATTotal()), 7)));
									html.add(getEmptyLine());
								}
								
								html.add(getEmptyLine());
								html.add(getEmptyLine());
								html.add(getEmptyLine());
					
								if(sysPrinter!=null && sysPrinter.botMess1Text!=null && sysPrinter.botMess1Text.length()>0)
									html.add(centerString("",sysPrinter.botMess1Text));
								if(sysPrinter!=null && sysPrinter.botMess2Text!=null&& sysPrinter.botMess2Text.length()>0)
									html.add(centerString(sysPrinter.botMess2Text));
								if(sysPrinter!=null && sysPrinter.botMess3Text!=null && sysPrinter.botMess3Text.length()>0)
									html.add(centerString(sysPrinter.botMess3Text));
								if(sysPrinter!=null && sysPrinter.botMess4Text!=null && sysPrinter.botMess4Text.length()>0)
									html.add(centerString(sysPrinter.botMess4Text));
								if(sysPrinter!=null && sysPrinter.botMess5Text!=null && sysPrinter.botMess5Text.length()>0)
									html.add(centerString(sysPrinter.botMess5Text));
								if(sysPrinter!=null && sysPrinter.botMess6Text!=null && sysPrinter.botMess6Text.length()>0)
									html.add(centerString(sysPrinter.botMess6Text));
								if(sysPrinter!=null && sysPrinter.botMess7Text!=null && sysPrinter.botMess7Text.length()>0)
									html.add(centerString(sysPrinter.botMess7Text));
								if(sysPrinter!=null && sysPrinter.botMess8Text!=null && sysPrinter.botMess8Text.length()>0)
									html.add(centerString(sysPrinter.botMess8Text));
								if(sysPrinter!=null && sysPrinter.botMess9Text!=null && sysPrinter.botMess9Text.length()>0)
									html.add(centerString(sysPrinter.botMess9Text));
				
							html.add("</body></html>");
		} catch (Exception e) {
			
		}
		
		String h = "";
		// String concatenation in a loop rebuilds the string on each append; the result is one
		// HTML document string.
		for(int i=0;i<html.size();i++){
			h += html.get(i);
		}
		
		return h;
	}
	
	/**
	 * Renders the HTML through a WebView built from the application context and returns the bitmap
	 * that Html2Bitmap produces.
	 */
	public Bitmap getBitmap(String content){
		return new Html2Bitmap.Builder().setContext(ePOSApplication.context).setContent(WebViewContent
	        .html(content)).build().getBitmap();
	}
	
	/**
	 * Clears the map, then sums qty per itemID over the combinable lines. Example: lines A qty 1,
	 * B qty 2 (a modifier, not combinable) and A qty 2 leave only A -> 3.0. Every receipt item
	 * loop depends on running this first.
	 */
	protected void combineItem(Order order){
		combined.clear();
		List<Orderitem> orderitems = order.orderitems;
		for(int i=0;i<orderitems.size();i++){
			Orderitem orderitem = orderitems.get(i);

			if(isCombinable(orderitem)){
				Double v = combined.get(orderitem.itemID);
				if(v == null){
					combined.put(orderitem.itemID, orderitem.qty);
				}else{
					combined.put(orderitem.itemID, orderitem.qty + v);
				}
			}
		}
	}
	
	
	/**
	 * Checks run in order and the first failing one returns false. Merging is off in kiosk mode
	 * and for open-price PLUs, modifiers, discounted lines, zero or negative quantities, negative
	 * line totals, weighted lines, promotion main or set lines, and lines with subitems. Any line
	 * that carries extra detail therefore prints on its own.
	 */
	protected boolean isCombinable(Orderitem orderitem){
		
		if(ePOSApplication.KIOSK_MODE)
			return false;
			
		PLU item = DataSource.getItem(orderitem.itemID);
		if(item != null && item.openPrice != null && item.openPrice == true){
			return false;
		}
		
		if(orderitem.modifierLevel != 0){
			return false;
		}
		
		if(orderitem.discAmount != 0){
			return false;
		}
		
		// Refund and negative lines are never merged, so their sign and reason lines stay on their
		// own rows.
		if(orderitem.qty <= 0 || orderitem.linetotal < 0)
			return false;
		
		if(orderitem.weight != 0 || orderitem.modifierLevel != (byte)0)
			return false;
		
		if(orderitem.checkStatus(Orderitem.PROMOTION_MAIN)){
			return false;
		}
		if(orderitem.checkStatus(Orderitem.PROMOTION_SET)){
			return false;
		}
		if(orderitem.getSubitem().size() > 0){
			return false;
		}
		return true;
	}
	
	/**
	 * Same receipt with no extra trailing text lines.
	 */
	protected void printOrderB(Order order, boolean prnName, boolean showCheck){
		printOrderB(order, prnName, null, showCheck);
	}
	
	/**
	 * Wide receipt builder. Steps: skip zero invoices, bump serviceRound, call the setPrintStatus
	 * hook, combine items, build the byte list, write it, then possibly kick the drawer.
	 * Exceptions while building are swallowed, and the partial list is still written. commands,
	 * when non-empty, adds plain text lines before the footer messages.
	 */
	protected void printOrderB(Order order, boolean prnName, List<String> commands, boolean showCheck){
		
		
		// Returns before serviceRound is incremented, so a skipped zero invoice leaves the order
		// untouched and cannot open the drawer.
		if(this.SKIP_ZERO_INVOICE && order.calcSubTotal() == 0)
			return;
		
		// Incremented once per printed copy, so handle's customer and store copies add 2 in total.
		order.serviceRound ++;


		List<byte[]> command = new ArrayList<byte[]>();
		try{
		
		// Hook called before the receipt content is built. It is empty in this class.
		setPrintStatus(order);

		combineItem(order);
		
		command.add(ESCUtil.init_printer());
		
		// Selects a currency-specific code page before any text is sent.
		if(ePOSApplication.currency.getCode().equalsIgnoreCase("")){
			command.add(ESCUtil.SELECT_EURO_CODE);
		}else if(ePOSApplication.currency.getCode().equalsIgnoreCase("")){
			command.add(ESCUtil.SELECT_POUND_CODE);
		}
		command.add(ESCUtil.boldOff());
		command.add(ESCUtil.nextLine(5));
		
		command.add("".getBytes());
		command.add(ESCUtil.alignCenter());
		// getCallNO may assign a new number here, taking the next value from the CALLNO sequence.
		// A failure only loses the call-number line.
		if (ePOSApplication.PRINT_CALL_NO) {
          try {
				command.add("".getBytes());
				command.add((getCallNO(order) + "\n").getBytes(encoding));
				command.add("".getBytes());
		    } catch (Exception e) {
				e.printStackTrace();
		    }
		}
			// The logo file is read only while the static cache is empty, and the result is shared
			// with printGift.
			if(logobyte.length == 0){
			File logo = new File("/sdcard/wbo/out/receiptlogo.jpg");
			if(!logo.exists()){
				logo = new File("");
				if(!logo.exists()){
					logo = null;
				}
			}
			
			if(logo!=null && logo.exists()){
				Bitmap bmap = BitmapFactory.decodeFile(logo.getAbsolutePath());
				// A logo wider than 500 pixels is replaced by a warning line, and that text is
				// cached in place of the image.
				if(bmap != null && bmap.getWidth() > 500){
					logobyte = "Logo Too BIG\n".getBytes();
					
				}else if(bmap != null){
					logobyte = draw2PxPoint(compressPic(bmap));
					
				}
				
				
			}
		}
		
		command.add(logobyte);
		
		if (order.is_refund) {
			
			command.add(("\n\nREFUND\n").getBytes(encoding));
		}
		command.add(ESCUtil.fontSizeSetBig(1));
		command.add(("\n").getBytes(encoding));
		
		command.add(ESCUtil.alignCenter());
		
			if(sysPrinter!=null && sysPrinter.topMess1Text!=null&& sysPrinter.topMess1Text.length()>0)
				command.add((sysPrinter.topMess1Text + "\n").getBytes(encoding));
			if(sysPrinter!=null && sysPrinter.topMess2Text!=null&& sysPrinter.topMess2Text.length()>0)
				command.add((sysPrinter.topMess2Text + "\n").getBytes(encoding));
			if(sysPrinter!=null && sysPrinter.topMess3Text!=null&& sysPrinter.topMess3Text.length()>0)
				command.add((sysPrinter.topMess3Text + "\n").getBytes(encoding));
			if(sysPrinter!=null && sysPrinter.topMess4Text!=null&& sysPrinter.topMess4Text.length()>0)
				command.add((sysPrinter.topMess4Text + "\n").getBytes(encoding));
			if(sysPrinter!=null && sysPrinter.topMess5Text!=null&& sysPrinter.topMess5Text.length()>0)
				command.add((sysPrinter.topMess5Text + "\n").getBytes(encoding));
			if(sysPrinter!=null && sysPrinter.topMess6Text!=null&& sysPrinter.topMess6Text.length()>0)
				command.add((sysPrinter.topMess6Text + "\n").getBytes(encoding));
			if(sysPrinter!=null && sysPrinter.topMess7Text!=null&& sysPrinter.topMess7Text.length()>0)
				command.add((sysPrinter.topMess7Text + "\n").getBytes(encoding));
			if(sysPrinter!=null && sysPrinter.topMess8Text!=null&& sysPrinter.topMess8Text.length()>0)
				command.add((sysPrinter.topMess8Text + "\n").getBytes(encoding));
			if(sysPrinter!=null && sysPrinter.topMess9Text!=null&& sysPrinter.topMess9Text.length()>0)
				command.add((sysPrinter.topMess9Text + "\n").getBytes(encoding));				
				
		command.add(ESCUtil.alignCenter());
		if(order.tabName!=null && order.tabName.length()>0){
			command.add(ESCUtil.fontSizeSetBig(4));
			command.add(("Tab: "+order.tabName+"\n").getBytes(encoding));
			command.add(ESCUtil.fontSizeSetBig(1));
		
		}
		
		// The tab name prints unconditionally, while the table name also needs PRINT_TABLE_NUMBER.
		if(order.tableName!=null && order.tableName.length()>0 && PrintConfig.PRINT_TABLE_NUMBER){
			command.add(ESCUtil.fontSizeSetBig(4));
			command.add(("Table: "+order.tableName+"\n").getBytes(encoding));
			command.add(ESCUtil.fontSizeSetBig(1));
		}
		
		
		// Encoded with the platform default charset, unlike the neighbouring lines, which use
		// encoding.
		command.add(("Store:"+ePOSApplication.WBO_SITE_NAME+" "+ePOSApplication.WBO_STORE_NUMBER+" Station:"+ePOSApplication.termID+"\n").getBytes());
		

		if(order.closeTime!=null)
			command.add((" Date:"+DF.format(order.closeTime)+"\n").getBytes(encoding));
		else
			command.add((" Date:"+DF.format(new Date())+"\n").getBytes(encoding));
		
		if(order.tableName != null || order.tabName != null){
			if(PrintConfig.PRINT_GUEST_NUMBER){
				command.add((" Guests: "+order.guests+"\n").getBytes(encoding));
			}
		}
		
		
		if(PrintConfig.PRINT_CHECK_NUMBER){
			// No newline follows the check number, so with PRINT_USER_NAME on, the Server text
			// continues on the same printed line.
			command.add((" Check:"+order.getID()).getBytes());
		}
		if(PrintConfig.PRINT_USER_NAME){
			String username = ePOSApplication.employee.LastName;
			command.add((" Server:"+ePOSApplication.employee.FirstName+" "+(username==null?"":username)+"\n").getBytes(encoding));
		}
		command.add(ESCUtil.alignLeft());
		command.add(ESCUtil.underlineWithTwoDotWidthOn());
		command.add(ESCUtil.underlineOff());
		command.add("".getBytes());
		command.add(ESCUtil.alignCenter());
		
		
		command.add("\n\n*** PERSONALISATION ***\n".getBytes());
		command.add(ESCUtil.INVERTED_COLOR_ON	);
		
		// showCheck picks the copy label, centered in 22 characters between the inverted-colour
		// commands.
		if(showCheck){
			command.add((StringUtil.centerAdjust("CUSTOMER COPY", 22)+"\n").getBytes());
		}else{
			command.add((StringUtil.centerAdjust("STORE COPY", 22)+"\n").getBytes());
		}
		
		
		
		command.add(ESCUtil.INVERTED_COLOR_OFF);

		command.add("".getBytes());
		
		command.add(ESCUtil.alignLeft());
		
		command.add("\n".getBytes());
		command.add(ESCUtil.boldOn());
		command.add(ESCUtil.fontSizeSetBig(3));
		command.add(ESCUtil.boldOff());
		// Dashed separator, 21 characters wide, printed in the larger font set just before it.
		command.add(StringUtil.leftAdjust("-", 21,"-").getBytes());
		command.add(ESCUtil.nextLine(1));
		command.add(ESCUtil.fontSizeSetBig(1));
		
		// Print Order items
		List<Orderitem> orderitems = order.orderitems;
		
		if (order.orderType.longValue() == 11L
				&& orderitems.size() == 0) {
			
			command.add(ESCUtil.fontSizeSetBig(1));
			command.add(ESCUtil.alignCenter());
			command.add("Item(s) Voided!\n".getBytes(encoding));
			command.add(ESCUtil.alignLeft());
		}
		
		//this for loop is to print item
		for (int i = 0; i < orderitems.size(); i++) {
			Orderitem orderitem = orderitems.get(i);
			
			// Under one currency code, zero-price lines are left out entirely, including their
			// subitems and remarks.
			if (ePOSApplication.currency.getCode().equalsIgnoreCase("")) {
				if(orderitem.price == 0.0){
					continue;
				}
			}

			// modifiers are not shown on the receipt outside kiosk mode
			if (!ePOSApplication.KIOSK_MODE && orderitem.modifierLevel > 0) {
				
				continue;
			}
			
			// Merged lines print the summed quantity once. Later lines for the same item find -1.0
			// and are skipped together with their discounts and remarks, which is safe because
			// isCombinable rejects any line that has them.
			double qty = orderitem.qty;
			if(isCombinable(orderitem)){
				
				Double v = combined.get(orderitem.itemID);
				if(!(v > 0.0)){
					continue;
				}else{
					qty = v;
					combined.put(orderitem.itemID, -1.0);
				}
			}
			command.add(ESCUtil.fontSizeSetBig(1));
			command.add(ESCUtil.alignLeft());
			// Only top-level lines print a quantity; in kiosk mode, modifier lines start straight
			// at the name column.
			if(orderitem.modifierLevel == (byte)0)
				command.add(getQty(qty).getBytes());
			command.add(BytesUtil.setCusorPosition(56));
			
			PLU item = DataSource.getItem(orderitem.itemID);
			
			
			// The name is padded to 28 characters, starting at cursor 56, and encoded with the
			// configured charset.
			command.add(StringUtil.leftAdjust(order.language == 0 ? orderitem.name : ((item!=null) ? item.barCode:orderitem.name), 28).getBytes(Charset.forName(encoding)));

			PRICE_POSITION = 360;
			// With promotions active and retail prices hidden, a promotion main line shows
			// getItemTotal() in place of qty * price. Otherwise 2 at 3.00 shows 6.00.
			if(PromotionManager.getInstance().HAVE_PROMOTION && !PromotionManager.getInstance().PRINT_PROMOTION_RETAIL && orderitem.checkStatus(Orderitem.PROMOTION_MAIN)){
			
				command.add(BytesUtil.setCusorPosition(PRICE_POSITION));
				command.add((StringUtil.rightAdjust(ePOSApplication.currency.getDF().format(orderitem.getItemTotal()), PRICE_DIGIT)+"\n").getBytes(encoding));
				
			}else{

				command.add(BytesUtil.setCusorPosition(PRICE_POSITION));
				command.add((StringUtil.rightAdjust(ePOSApplication.currency.getDF().format(qty * orderitem.price), PRICE_DIGIT)+"\n").getBytes(encoding));
				
			}
			
			
			// Subitems print indented under their parent, with their own quantity cast to int and
			// a price only when it is non-zero.
			List<Orderitem> submodifiers = orderitem.getSubitem();
			for (int j = 0; j < submodifiers.size(); j++) {
				Orderitem submodifier = submodifiers.get(j);
				
				item = DataSource.getItem(submodifier.itemID);
				double total = submodifier.price * submodifier.qty;
				
				// Only the name and price line is skipped here. The barcode, discount and remark
				// blocks below still run for a zero-total subitem.
				if(total == 0 && SKIP_ZERO_ITEM){
					//ignore it
				}else{
				
					String text = order.language == 0 ? submodifier.name : ((item!=null) ? item.barCode:submodifier.name);
					
					command.add(("    "+StringUtil.rightAdjust(""+(int)submodifier.qty, 3) + " " +  StringUtil.leftAdjust(text, 28)).getBytes(Charset.forName(encoding)));
					
					// Promotion set subitems have their price blanked to 0 so that no price
					// prints, when retail prices are hidden.
					if(PromotionManager.getInstance().HAVE_PROMOTION && !PromotionManager.getInstance().PRINT_PROMOTION_RETAIL && submodifier.checkStatus(Orderitem.PROMOTION_SET)){
						total = 0.0;
					}
					
					if(total != 0){
						PRICE_POSITION = 360;
						command.add(BytesUtil.setCusorPosition(PRICE_POSITION));
						command.add((StringUtil.rightAdjust(ePOSApplication.currency.getDF().format(total), 11)+"\n").getBytes(encoding));
						
						
					}else{
						command.add("\n".getBytes(encoding));
					}
				}
				
				// The subitem barcode is indented further, to cursor 92, than the parent's barcode
				// at 56.
				if(item!=null && item.barCode!=null && !ePOSApplication.currency.getCode().equalsIgnoreCase("")){
					
					command.add(BytesUtil.setCusorPosition(92));
					
					try {
						if(BarcodeMap.pluMap.containsKey(item.id)){
							command.add((BarcodeMap.pluMap.get(item.id)+"\n").getBytes(encoding));
						}else{
							command.add((item.barCode.split(":")[0]+"\n").getBytes(encoding));
						}
					} catch (Exception e) {
						command.add((item.barCode+"\n").getBytes(encoding));
					}

				}
				
				Log.e("","discamt > "+orderitem.name +" "+orderitem.discAmount);
				
				// A subitem discount prints its name at cursor 90 and its amount at the price
				// column.
				if(submodifier.discAmount != 0){
					command.add(ESCUtil.fontSizeSetBig(1));
					command.add(ESCUtil.alignLeft());
					command.add("".getBytes());
					command.add(BytesUtil.setCusorPosition(90));
					command.add(submodifier.discName.getBytes(encoding));
					command.add(BytesUtil.setCusorPosition(PRICE_POSITION));
					command.add((StringUtil.rightAdjust(""+ePOSApplication.currency.getDF().format(submodifier.discAmount), 11)+"\n").getBytes(encoding));
				}
				
				if(orderitem.remark != null && orderitem.remark.length() > 0){
					command.add(BytesUtil.setCusorPosition(92));
					command.add((orderitem.remark+"\n").getBytes(encoding));
				}

			}
			// item was overwritten by the subitem lookups, so the parent's PLU is fetched again
			// before the weight and barcode lines.
			item = DataSource.getItem(orderitem.itemID);
			
			// Weighted lines add the weight next to the unit price that PriceLevelManager returns
			// for the PLU.
			if(orderitem.weight > 0){
				command.add(BytesUtil.setCusorPosition(56));
				String text = "( "+orderitem.weight + "" + ePOSApplication.currency.getDF().format(PriceLevelManager.getInstance().getPrice(item)) + ")";
			
				
				command.add((""+text+"\n").getBytes(encoding));
				
			}
			// Promotion main lines get no barcode line.
			if(PromotionManager.getInstance().HAVE_PROMOTION && orderitem.checkStatus(Orderitem.PROMOTION_MAIN)){
				System.out.println("skip bar code");
			}else{
				if (item != null && item.barCode != null && !ePOSApplication.currency.getCode().equalsIgnoreCase("")) {
					
					command.add(BytesUtil.setCusorPosition(56));
					
					try {
						if(BarcodeMap.pluMap.containsKey(item.id)){
							command.add((BarcodeMap.pluMap.get(item.id)+"\n").getBytes(encoding));
						}else{
							command.add((item.barCode.split(":")[0]+"\n").getBytes(encoding));
						}
					} catch (Exception e) {
						command.add((item.barCode+"\n").getBytes(encoding));
					}
				}

			}
			// The line discount prints after the barcode, with its amount at the price column,
			// right-adjusted to 11 characters.
			if(orderitem.discAmount != 0){
				command.add(ESCUtil.fontSizeSetBig(1));
				command.add(ESCUtil.alignLeft());
				command.add("".getBytes());
				command.add(BytesUtil.setCusorPosition(56));
				
				command.add(orderitem.discName.getBytes(encoding));
				
				command.add(BytesUtil.setCusorPosition(PRICE_POSITION));
				command.add((StringUtil.rightAdjust(""+ePOSApplication.currency.getDF().format(orderitem.discAmount), 11)+"\n").getBytes(encoding));
				
			}
			
			//this is to print item remark
			if(orderitem.remark != null && orderitem.remark.length() > 0){
				command.add(ESCUtil.fontSizeSetBig(1));
				command.add(ESCUtil.alignLeft());
				command.add(BytesUtil.setCusorPosition(56));
				command.add((""+orderitem.remark+"\n").getBytes(encoding));
			}
			
			// Adds refund or exchange reason lines when the line's serviceRound falls in one of
			// the reason ranges.
			handleExchangeAndRefund(orderitem, command, false);

		}

		
		
		//this is to print sub total
		command.add(ESCUtil.fontSizeSetBig(3));	command.add(StringUtil.centerAdjust("-", 21,"-").getBytes());
		command.add(ESCUtil.boldOn());
		command.add(ESCUtil.nextLine(1));
		command.add(ESCUtil.fontSizeSetBig(3));	

		
		if(ePOSApplication.currency.getCode().equalsIgnoreCase("")){
			command.add(StringUtil.leftAdjust("Total: ", 12).getBytes());
		}else{
			command.add(StringUtil.leftAdjust("Sub Total: ", 12).getBytes());
		}
		// Totals sit 140 dots left of the price column (360 - 140 = 220) because they are printed
		// in the larger font.
		command.add(BytesUtil.setCusorPosition(PRICE_POSITION - 140));
		
		command.add((StringUtil.rightAdjust(ePOSApplication.currency.getDF().format(order.calcSubTotal()), 11)+"\n").getBytes());

		
		// Order financial items

		List<OrderFinancial> ofs = order.orderFinancials;
		for(int j=0;j<ofs.size();j++){
			OrderFinancial of = ofs.get(j);
			// Names of 10 characters or fewer get ": " and longer ones " : ". Both are padded to
			// 30 characters before the amount.
			if(of.name.length() <= 10){
				command.add(ESCUtil.fontSizeSetBig(2));
				command.add(StringUtil.leftAdjust(of.name +": ", 30).getBytes(encoding));
			}else{
				command.add(ESCUtil.fontSizeSetBig(2));
				command.add(StringUtil.leftAdjust(of.name +" : ", 30).getBytes(encoding));
				
			}
			command.add(ESCUtil.fontSizeSetBig(3));
			command.add(BytesUtil.setCusorPosition(PRICE_POSITION - 140));
			
			command.add((StringUtil.rightAdjust(ePOSApplication.currency.getDF().format(of.calcTotal(order)), 11)+"\n").getBytes());
			
			
			String sn = of.sn;
			if (sn != null && sn.length() > 0) {
				command.add((of.sn + "\n").getBytes());
			}
		}

		// Tax totals are summed over every OrderTax, and a Total Tax line appears only when the
		// sum is positive.
		List<OrderTax> ottts = order.ordertaxs;
		double ttotal = 0.0;
		for(int i=0;i<ottts.size();i++){
			ttotal += ottts.get(i).total;
		}
		if(ttotal > 0.0){
			command.add(ESCUtil.fontSizeSetBig(2));
			
			command.add(StringUtil.leftAdjust("Total Tax: ", 30).getBytes(encoding));
			
			command.add(ESCUtil.fontSizeSetBig(3));
			
			command.add(BytesUtil.setCusorPosition(PRICE_POSITION - 140));
			
			command.add((StringUtil.rightAdjust(""+ePOSApplication.currency.getDF().format(ttotal), 11)+"\n").getBytes());
		}
		
		
		// The grand total prints only when financial items changed the subtotal.
		if(order.orderFinancials.size()!=0){
			command.add("".getBytes());
			
			command.add(StringUtil.leftAdjust("Total: ", 12).getBytes(encoding));
			
			command.add(BytesUtil.setCusorPosition(PRICE_POSITION - 140));
			
			command.add((StringUtil.rightAdjust(""+ePOSApplication.currency.getDF().format(order.calcTotal()), 11)+"\n").getBytes());
		
			command.add("".getBytes(encoding));
			
			command.add("\n".getBytes());
		}
		

		// Order Tender item
		List<OrderTender> ots = order.orderTenders;
		
		for (int i = 0; i < ots.size(); i++) {
			OrderTender ot = ots.get(i);
			
			// The drawer flag is set before the zero-amount check, so a zero tender on an
			// OpenDrawer media still sets it. A lookup failure resets the flag to false, even if
			// an earlier tender had set it.
			try {
				Media m = DataSource.getMedia(ot.payID);
				if (!prnName && m != null && m.OpenDrawer != null && m.OpenDrawer)
					needKickDrawer = true;
			}catch(Exception e){
				needKickDrawer = false;
			}
			
			if(ot.total==0.0){
				continue;
			}

			command.add(ESCUtil.fontSizeSetBig(3));
			
			byte code = ot.name.length() > 0 ? ot.name.getBytes()[0] : 0;
			
			command.add((StringUtil.leftAdjust(ot.name+": ", 12).getBytes(encoding)));
			
			command.add(BytesUtil.setCusorPosition(PRICE_POSITION - 140));
			command.add((StringUtil.rightAdjust(""+ePOSApplication.currency.getDF().format(ot.total), 11)+"\n").getBytes());
			
			if (ot.sn != null && ot.sn.length()>0) {
				// Only the text before the first ';' of the serial field is printed.
				command.add((ot.sn.split(";")[0] + "\n").getBytes());
			}
			
			// A positive secondary value prints an extra right-aligned line formatted by EF. The
			// threshold ignores values of 1e-7 or less.
			if(ot.value!=null && ot.value> 0.0000001){
				String text = StringUtil.rightAdjust("EURO:"+EF.format(ot.value),16);
				command.add((text + "\n").getBytes());	
			}
		}
		
		// A threshold rather than > 0 keeps a floating-point remainder such as 1e-9 from printing
		// a balance line.
		if(order.calcBalance()>0.00001){
			command.add("\n".getBytes());
			
			command.add("".getBytes());
			
			command.add((StringUtil.leftAdjust("Balance: ", 12).getBytes(encoding)));
			
			command.add(BytesUtil.setCusorPosition(PRICE_POSITION - 140));
			
			command.add((StringUtil.rightAdjust(""+ePOSApplication.currency.getDF().format(order.calcBalance()), 11)+"\n").getBytes());
		
			command.add("".getBytes(encoding));
			
			command.add("\n".getBytes());
		}
		
		command.add("\n".getBytes());
		
			if (ePOSApplication.currency.getCode().equalsIgnoreCase("")) {
				if(DataSource.GST!=null){

					if(DataSource.GST.Rate!=null && DataSource.GST.Rate.doubleValue()>0.0){
			
						command.add("\n".getBytes());
						command.add(ESCUtil.fontSizeSetBig(1));
						// The rate is cast to int for the label, so a rate of 8.5 prints as 8%.
						// The amount text comes from SGPUtils.
						command.add((DataSource.GST.Name+"("+(DataSource.GST.Rate.intValue() )+"%) Included").getBytes());
						command.add(ESCUtil.fontSizeSetBig(3));
						command.add(BytesUtil.setCusorPosition(PRICE_POSITION - 140));
						command.add((StringUtil.rightAdjust(""+SGPUtils.getTaxString(order, DataSource.GST), 11)+"\n").getBytes());
						command.add("\n".getBytes());
					}
				}
			}
			

			if (ePOSApplication.currency.getCode().equalsIgnoreCase("")) {	
				command.add("".getBytes());
				command.add(ESCUtil.alignLeft());
				command.add(ESCUtil.boldOn());
				
				double gstr = 0;
				double qstr = 0;
			
				
				if (DataSource.GST != null) {
					// Splits the order's VAT total between GST and QST in proportion to their
					// rates, with an absent tax counted as rate 0. Example: VAT 14.975 with rates
					// 5 and 9.975 gives 14.975 * 5 / 14.975 = 5.00 GST and 9.975 QST, each passed
					// through BeeScale.getValue.
					gstr = order.getVATTotal() * DataSource.GST.Rate.doubleValue() / ((DataSource.QST != null ? DataSource.QST.Rate.doubleValue() : 0) + DataSource.GST.Rate.doubleValue());
					gstr = BeeScale.getValue(gstr);
				}
				if (DataSource.QST != null) {
					qstr = order.getVATTotal() * DataSource.QST.Rate.doubleValue() / (DataSource.QST.Rate.doubleValue() + (DataSource.GST != null ? DataSource.GST.Rate.doubleValue() : 0));
					qstr = BeeScale.getValue(qstr);
				}
				
				command.add(("" + StringUtil.rightAdjust(EF.format(gstr), 9) + "\n").getBytes());
				command.add(("" + StringUtil.rightAdjust(EF.format(qstr), 9) + "\n").getBytes());
				command.add("\n".getBytes());
				command.add(ESCUtil.boldOff());
			}

			
			if (ePOSApplication.PRINT_VAT_ON_BILL) {
				
				if(ePOSApplication.currency.getCode().equalsIgnoreCase("")){
					
					command.add("".getBytes());
					command.add(ESCUtil.alignLeft());
					command.add(("" + (int) ePOSApplication.vat + "% :").getBytes());
					
					command.add(BytesUtil.setCusorPosition(PRICE_POSITION - 140));
					
					command.add("".getBytes());

					// Derives the VAT contained in a tax-inclusive total: total * vat / (vat +
					// 100). Example: 120.00 at 20% gives 120 * 20 / 120 = 20.00.
					command.add((StringUtil.rightAdjust(ePOSApplication.currency.getDF().format(BeeScale.getValue(order.getTotal(false) * ePOSApplication.vat / (ePOSApplication.vat+100.0))), 11)+"\n").getBytes());
					
				}else{
					
					command.add("".getBytes());
					command.add(ESCUtil.alignLeft());
					
					
					command.add(ESCUtil.boldOn());
		
					if (ePOSApplication.currency.getCode().equalsIgnoreCase("")) {
						command.add(("Total       :"+StringUtil.rightAdjust(EF.format(order.getVatable()), 7)+"\n").getBytes());
					}else{
						command.add(("Vatable Amt :"+StringUtil.rightAdjust(EF.format(order.getVatable()), 7)+"\n").getBytes());
					}
					
					command.add(("Net Total   :"+StringUtil.rightAdjust(EF.format(order.getNetTotal()), 7)+"\n").getBytes());
					command.add(("" + StringUtil.rightAdjust(EF.format(order.getVATTotal()), 7) + "\n").getBytes());
					
					command.add("\n".getBytes());
					command.add(ESCUtil.boldOff());
				
				}
				
			}
		

		Log.e("VOIDVOID",PRINT_QUICK_VOID+" "+order.voids.size());
		// The section appears if quick voids are enabled and present, or if regular void printing
		// is enabled and regular voids exist.
		if((PRINT_QUICK_VOID && order.getVoidCount(true) > 0) || (PRINT_VOID && order.getVoidCount(false) > 0)){
			
			command.add(ESCUtil.alignCenter());
			
			command.add(("*** VOIDS ***\n").getBytes());
			command.add(ESCUtil.fontSizeSetBig(1));
			List<OrderVoidLog> vs = order.voids;
			Log.e("VOIDVOID","total void "+order.voids.size());
			command.add(ESCUtil.alignLeft());
			for(int k=0;k<vs.size();k++){
				
				try{
					OrderVoidLog ove = vs.get(k);
					
					Log.e("VOIDVOID",ove.voidType+" "+ove.name);
					
					// Entries with voidType 0 are listed only when PRINT_QUICK_VOID is on. An
					// exception on one entry is printed and the loop moves on to the next.
					if(ove.voidType==0 && !PRINT_QUICK_VOID)
						continue;
					
					command.add((ove.voidReason+"\n").getBytes());	
					
					command.add(("Void By:"+ove.voidByName+" "+DF.format(ove.voidTime)+"\n").getBytes());
					
					// The quantity is cast to int, so 1.5 prints as 1. The amount is the void's
					// line total.
					command.add((ove.name+""+(int)ove.qty+" "+ePOSApplication.currency.getDF().format(ove.linetotal)+"\n").getBytes());
					
				}catch(Exception e){
					e.printStackTrace();
				}
				
			}			
		}
		
		command.add(ESCUtil.fontSizeSetBig(1));
		command.add("".getBytes());
	
		command.add(ESCUtil.alignCenter());
		// Caller-supplied text lines are printed left-aligned, one per entry, between blank lines.
		if(commands != null && commands.size() > 0){
			
		command.add(ESCUtil.fontSizeSetBig(1));
		command.add(ESCUtil.nextLine(1));
			command.add(ESCUtil.alignLeft());
				for(int i=0;i<commands.size();i++){
					command.add((commands.get(i)+"\n").getBytes());
				}
				command.add(ESCUtil.nextLine(1));
		}
		
		command.add(ESCUtil.fontSizeSetBig(1));
		command.add(ESCUtil.nextLine(1));			
		command.add(ESCUtil.alignCenter());

		command.add(ESCUtil.fontSizeSetBig(1));
		if(sysPrinter!=null && sysPrinter.botMess1Text!=null && sysPrinter.botMess1Text.length()>0)
			command.add((sysPrinter.botMess1Text + "\n").getBytes(encoding));
		if(sysPrinter!=null && sysPrinter.botMess2Text!=null && sysPrinter.botMess2Text.length()>0)
			command.add((sysPrinter.botMess2Text + "\n").getBytes(encoding));
		if(sysPrinter!=null && sysPrinter.botMess3Text!=null && sysPrinter.botMess3Text.length()>0)
			command.add((sysPrinter.botMess3Text + "\n").getBytes(encoding));
		if(sysPrinter!=null && sysPrinter.botMess4Text!=null && sysPrinter.botMess4Text.length()>0)
			command.add((sysPrinter.botMess4Text + "\n").getBytes(encoding));
		if(sysPrinter!=null && sysPrinter.botMess5Text!=null && sysPrinter.botMess5Text.length()>0)
			command.add((sysPrinter.botMess5Text + "\n").getBytes(encoding));
		if(sysPrinter!=null && sysPrinter.botMess6Text!=null && sysPrinter.botMess6Text.length()>0)
			command.add((sysPrinter.botMess6Text + "\n").getBytes(encoding));
		if(sysPrinter!=null && sysPrinter.botMess7Text!=null && sysPrinter.botMess7Text.length()>0)
			command.add((sysPrinter.botMess7Text + "\n").getBytes(encoding));
		if(sysPrinter!=null && sysPrinter.botMess8Text!=null && sysPrinter.botMess8Text.length()>0)
			command.add((sysPrinter.botMess8Text + "\n").getBytes(encoding));
		if(sysPrinter!=null && sysPrinter.botMess9Text!=null && sysPrinter.botMess9Text.length()>0)
			command.add((sysPrinter.botMess9Text + "\n").getBytes(encoding));
    	
    	// The policy footer goes only on the store copy, while the QR block (when configured) goes
    	// on both copies.
    	if(!showCheck)
    		printFooter(command);
    	printQRCode(qrcode, qrcode2, command);
		
		}catch(Exception e){
			
		}
		
    	// The write runs even after a build exception, sending whatever part of the list was
    	// built.
    	HardwareManager.getHM(ePOSApplication.context).writeSlowly(
    			command, "");
    	
    	// The drawer opens only for a first print, with no fiscal device, prnName false, the flag
    	// set and a non-zero order total.
    	if(!order.isReprint && !ePOSApplication.hasFiscal){
    		if(!prnName){
    			if(needKickDrawer && order.orderTotal!=0)
    				HardwareManager.getHM(ePOSApplication.context).kickDrawer();
    		}
    	}
        
	}
	
	/**
	 * Gift receipt: same logo, header and item layout as printOrderB, but with no prices, totals,
	 * tenders, VAT, voids, call number, footer policy or drawer kick. Like printOrderB it skips
	 * zero invoices, bumps serviceRound, calls setPrintStatus, and still writes a partial list
	 * after an exception.
	 */
	protected void printGift(Order order){
		
		
		if(this.SKIP_ZERO_INVOICE && order.calcSubTotal() == 0)
			return;
		
		order.serviceRound ++;

		List<byte[]> command = new ArrayList<byte[]>();
		
		try{
		
		setPrintStatus(order);

		combineItem(order);

		
		command.add(ESCUtil.init_printer());
		
		if(ePOSApplication.currency.getCode().equalsIgnoreCase("")){
			command.add(ESCUtil.SELECT_EURO_CODE);
		}else if(ePOSApplication.currency.getCode().equalsIgnoreCase("")){
			command.add(ESCUtil.SELECT_POUND_CODE);
		}
		command.add(ESCUtil.boldOff());
		command.add(ESCUtil.nextLine(5));
		
		command.add("".getBytes());
		command.add(ESCUtil.alignCenter());

			if(logobyte.length == 0){
			File logo = new File("/sdcard/wbo/out/receiptlogo.jpg");
			if(!logo.exists()){
				logo = new File("");
				if(!logo.exists()){
					logo = null;
				}
			}
			
			if(logo!=null && logo.exists()){
				Bitmap bmap = BitmapFactory.decodeFile(logo.getAbsolutePath());
				if(bmap != null && bmap.getWidth() > 500){
					logobyte = "Logo Too BIG\n".getBytes();
					
				}else if(bmap != null){
					logobyte = draw2PxPoint(compressPic(bmap));
					
				}
				
				
			}
		}
		
		command.add(logobyte);
		command.add("\n".getBytes(encoding));
		
		command.add(ESCUtil.alignCenter());
		
		command.add("".getBytes());
		command.add("GIFT RECEIPT\n".getBytes());
		
		command.add(ESCUtil.fontSizeSetBig(1));
		command.add(("\n").getBytes(encoding));
		
		command.add(ESCUtil.alignCenter());
		
		if(sysPrinter!=null && sysPrinter.topMess1Text!=null&& sysPrinter.topMess1Text.length()>0)
			command.add((sysPrinter.topMess1Text + "\n").getBytes(encoding));
		if(sysPrinter!=null && sysPrinter.topMess2Text!=null&& sysPrinter.topMess2Text.length()>0)
			command.add((sysPrinter.topMess2Text + "\n").getBytes(encoding));
		if(sysPrinter!=null && sysPrinter.topMess3Text!=null&& sysPrinter.topMess3Text.length()>0)
			command.add((sysPrinter.topMess3Text + "\n").getBytes(encoding));
		if(sysPrinter!=null && sysPrinter.topMess4Text!=null&& sysPrinter.topMess4Text.length()>0)
			command.add((sysPrinter.topMess4Text + "\n").getBytes(encoding));
		if(sysPrinter!=null && sysPrinter.topMess5Text!=null&& sysPrinter.topMess5Text.length()>0)
			command.add((sysPrinter.topMess5Text + "\n").getBytes(encoding));
		if(sysPrinter!=null && sysPrinter.topMess6Text!=null&& sysPrinter.topMess6Text.length()>0)
			command.add((sysPrinter.topMess6Text + "\n").getBytes(encoding));
		if(sysPrinter!=null && sysPrinter.topMess7Text!=null&& sysPrinter.topMess7Text.length()>0)
			command.add((sysPrinter.topMess7Text + "\n").getBytes(encoding));
		if(sysPrinter!=null && sysPrinter.topMess8Text!=null&& sysPrinter.topMess8Text.length()>0)
			command.add((sysPrinter.topMess8Text + "\n").getBytes(encoding));
		if(sysPrinter!=null && sysPrinter.topMess9Text!=null&& sysPrinter.topMess9Text.length()>0)
			command.add((sysPrinter.topMess9Text + "\n").getBytes(encoding));				
		command.add(ESCUtil.alignCenter());
		if(order.tabName!=null && order.tabName.length()>0){
			command.add(ESCUtil.fontSizeSetBig(4));
			command.add(("Tab: "+order.tabName+"\n").getBytes(encoding));
			command.add(ESCUtil.fontSizeSetBig(1));
		
		}
		
		if(order.tableName!=null && order.tableName.length()>0 && PrintConfig.PRINT_TABLE_NUMBER){
			command.add(ESCUtil.fontSizeSetBig(4));
			command.add(("Table: "+order.tableName+"\n").getBytes(encoding));
			command.add(ESCUtil.fontSizeSetBig(1));
		}
		
		
		command.add(("Store:"+ePOSApplication.WBO_SITE_NAME+" "+ePOSApplication.WBO_STORE_NUMBER+" Station:"+ePOSApplication.termID+"\n").getBytes());
		

		if(order.closeTime!=null)
			command.add((" Date:"+DF.format(order.closeTime)+"\n").getBytes(encoding));
		else
			command.add((" Date:"+DF.format(new Date())+"\n").getBytes(encoding));
		
		if(order.tableName != null || order.tabName != null){
			if(PrintConfig.PRINT_GUEST_NUMBER){
				command.add((" Guests: "+order.guests+"\n").getBytes(encoding));
			}
		}
		
		
		if(PrintConfig.PRINT_CHECK_NUMBER){
			command.add((" Check:"+order.getID()).getBytes());
		}
		if(PrintConfig.PRINT_USER_NAME){
			String username = ePOSApplication.employee.LastName;
			command.add((" Server:"+ePOSApplication.employee.FirstName+" "+(username==null?"":username)+"\n").getBytes(encoding));
		}
		command.add(ESCUtil.alignLeft());
		command.add(ESCUtil.underlineWithTwoDotWidthOn());
		command.add(ESCUtil.underlineOff());

		command.add(ESCUtil.boldOn());
		command.add(ESCUtil.fontSizeSetBig(3));
		command.add(ESCUtil.boldOff());
		
		command.add(StringUtil.leftAdjust("-", 21,"-").getBytes());
		command.add(ESCUtil.nextLine(1));
		command.add(ESCUtil.fontSizeSetBig(1));
		
		// Print Order items
		List<Orderitem> orderitems = order.orderitems;
	
		//this for loop is to print item
		for (int i = 0; i < orderitems.size(); i++) {
			Orderitem orderitem = orderitems.get(i);
			
			// Modifier lines print here only in kiosk mode; otherwise they appear through their
			// parent's subitem list.
			if(ePOSApplication.KIOSK_MODE || orderitem.modifierLevel<=0){
				
				// Zero-price lines are skipped only under the one currency code, matching the rule
				// in printOrderB.
				if (!ePOSApplication.currency.getCode().equalsIgnoreCase("") || orderitem.price != 0.0) {
					double qty = orderitem.qty;
					if(isCombinable(orderitem)){
						
						Double v = combined.get(orderitem.itemID);
						if(!(v > 0.0)){
							continue;
						}else{
							qty = v;
							combined.put(orderitem.itemID, -1.0);
						}
					}
					command.add(ESCUtil.fontSizeSetBig(1));
					command.add(ESCUtil.alignLeft());
					if(orderitem.modifierLevel == (byte)0)
						command.add(getQty(qty).getBytes());
					command.add(BytesUtil.setCusorPosition(56));
					
					PLU item = DataSource.getItem(orderitem.itemID);
					
					// The full name is printed unpadded and followed by a newline, since no price
					// column follows.
					command.add(((order.language == 0 ? orderitem.name : ((item!=null) ? item.barCode:orderitem.name))+"\n").getBytes(Charset.forName(encoding)));
					
					PRICE_POSITION = 360;
					
					List<Orderitem> submodifiers = orderitem.getSubitem();
					for (int j = 0; j < submodifiers.size(); j++) {
						Orderitem submodifier = submodifiers.get(j);
						
						item = DataSource.getItem(submodifier.itemID);
						
						double total = submodifier.price * submodifier.qty;
						
						if(total == 0 && SKIP_ZERO_ITEM){
							//ignore it
						}else{
							String text = order.language == 0 ? submodifier.name : ((item!=null) ? item.barCode:submodifier.name);
							// Subitem lines show an indented int quantity and a name, with no
							// price.
							command.add(("    "+StringUtil.rightAdjust(""+(int)submodifier.qty, 3) + " " + text).getBytes(Charset.forName(encoding)));
							
							if(PromotionManager.getInstance().HAVE_PROMOTION && !PromotionManager.getInstance().PRINT_PROMOTION_RETAIL){
								submodifier.checkStatus(Orderitem.PROMOTION_SET);
							}
							command.add("\n".getBytes(encoding));
						}
						
						if(item!=null && item.barCode!=null && !ePOSApplication.currency.getCode().equalsIgnoreCase("")){
							
							command.add(BytesUtil.setCusorPosition(92));
							
							try {
								if(BarcodeMap.pluMap.containsKey(item.id)){
									command.add((BarcodeMap.pluMap.get(item.id)+"\n").getBytes(encoding));
								}else{
									command.add((item.barCode.split(":")[0]+"\n").getBytes(encoding));
								}
							} catch (Exception e) {
								command.add((item.barCode+"\n").getBytes(encoding));
							}
		
						}
						
						if(orderitem.remark != null && orderitem.remark.length() > 0){
							command.add(BytesUtil.setCusorPosition(92));
							command.add((orderitem.remark+"\n").getBytes(encoding));
						}
		
					}
					item = DataSource.getItem(orderitem.itemID);

					if(PromotionManager.getInstance().HAVE_PROMOTION && orderitem.checkStatus(Orderitem.PROMOTION_MAIN)){
						System.out.println("skip bar code");
					}else{
						if (item != null && item.barCode != null && !ePOSApplication.currency.getCode().equalsIgnoreCase("")) {
							
							command.add(BytesUtil.setCusorPosition(56));
							
							try {
								if(BarcodeMap.pluMap.containsKey(item.id)){
									command.add(((BarcodeMap.pluMap.get(item.id)+"\n").getBytes(encoding)));
								}else{
									command.add((item.barCode.split(":")[0]+"\n").getBytes(encoding));
								}
							} catch (Exception e) {
								command.add((item.barCode+"\n").getBytes(encoding));
							}
						}
		
					}

					//this is to print item remark
					if(orderitem.remark != null && orderitem.remark.length() > 0){
						command.add(ESCUtil.fontSizeSetBig(1));
						command.add(ESCUtil.alignLeft());
						command.add(BytesUtil.setCusorPosition(56));
						command.add((""+orderitem.remark+"\n").getBytes(encoding));
					}
					
				}
			}

		}

		command.add(ESCUtil.fontSizeSetBig(3));	command.add(StringUtil.centerAdjust("-", 21,"-").getBytes());
		command.add(ESCUtil.boldOn());
		command.add(ESCUtil.nextLine(1));
		command.add(ESCUtil.fontSizeSetBig(1));
		command.add(ESCUtil.nextLine(1));
		command.add(ESCUtil.alignCenter());
		command.add(ESCUtil.fontSizeSetBig(1));
		if(sysPrinter!=null && sysPrinter.botMess1Text!=null&& sysPrinter.botMess1Text.length()>0)
			command.add((sysPrinter.botMess1Text + "\n").getBytes(encoding));
		if(sysPrinter!=null && sysPrinter.botMess2Text!=null&& sysPrinter.botMess2Text.length()>0)
			command.add((sysPrinter.botMess2Text + "\n").getBytes(encoding));
		if(sysPrinter!=null && sysPrinter.botMess3Text!=null&& sysPrinter.botMess3Text.length()>0)
			command.add((sysPrinter.botMess3Text + "\n").getBytes(encoding));
		if(sysPrinter!=null && sysPrinter.botMess4Text!=null&& sysPrinter.botMess4Text.length()>0)
			command.add((sysPrinter.botMess4Text + "\n").getBytes(encoding));
		if(sysPrinter!=null && sysPrinter.botMess5Text!=null&& sysPrinter.botMess5Text.length()>0)
			command.add((sysPrinter.botMess5Text + "\n").getBytes(encoding));
		if(sysPrinter!=null && sysPrinter.botMess6Text!=null&& sysPrinter.botMess6Text.length()>0)
			command.add((sysPrinter.botMess6Text + "\n").getBytes(encoding));
		if(sysPrinter!=null && sysPrinter.botMess7Text!=null&& sysPrinter.botMess7Text.length()>0)
			command.add((sysPrinter.botMess7Text + "\n").getBytes(encoding));
		if(sysPrinter!=null && sysPrinter.botMess8Text!=null&& sysPrinter.botMess8Text.length()>0)
			command.add((sysPrinter.botMess8Text + "\n").getBytes(encoding));
		if(sysPrinter!=null && sysPrinter.botMess9Text!=null&& sysPrinter.botMess9Text.length()>0)
			command.add((sysPrinter.botMess9Text + "\n").getBytes(encoding));
        	
        	printQRCode(qrcode, qrcode2, command);
		
		}catch(Exception e){
			
		}
		
    	HardwareManager.getHM(ePOSApplication.context).writeSlowly(
    			command, "");
        
	}

	/**
	 * A serviceRound of 2311-2320 prints a refund reason number and 2351-2360 an exchange reason
	 * number, computed as serviceRound - base + 1. For example, 2313 prints "Refund Reason :3". An
	 * approver line is added when void_by_id is positive.
	 */
	private void handleExchangeAndRefund(Orderitem orderitem, List<byte[]> command, boolean exchangeSelf){
		if(orderitem.serviceRound != 0){
			
			if(orderitem.serviceRound >= 2311 && orderitem.serviceRound <= 2320){
				command.add(BytesUtil.setCusorPosition(56));
				command.add(("Refund Reason :"+(orderitem.serviceRound-2311+1)+"\n").getBytes());
				if(orderitem.void_by_id > 0){
					command.add(BytesUtil.setCusorPosition(56));
					command.add(("Approved By :"+orderitem.void_by_name+"\n").getBytes());
				}
				
			}
			if(orderitem.serviceRound >= 2351 && orderitem.serviceRound <= 2360){
				command.add(BytesUtil.setCusorPosition(56));
				command.add(("Exchange Reason :"+(orderitem.serviceRound-2351+1)+"\n").getBytes());
				
				if(orderitem.void_by_id > 0){
					command.add(BytesUtil.setCusorPosition(56));
					command.add(("Approved By :"+orderitem.void_by_name+"\n").getBytes());
				}
			}	
		}
	}
	
	/**
	 * Each note becomes a centered block in a rendered HTML image, appended as raster bytes.
	 */
	private void addNotes(List<byte[]> command, String[] notes){
		command.add(draw2PxPoint(compressPic(getBitmap(getNotesHtmL(notes, null)))));
	}
	
	/**
	 * Renders the text inside the bordered box style as a raster image, for example the signature
	 * area.
	 */
	private void addBox(List<byte[]> command, String notes){
		command.add(draw2PxPoint(compressPic(getBitmap(getNotesHtmL(null, notes)))));
	}
	
	
	/**
	 * Appends the fixed printing-policy notice, signature boxes and blank lines, each rendered as
	 * an image. Every addNotes or addBox call is a separate WebView render, so this block is the
	 * slowest part of a receipt.
	 */
	private void printFooter(List<byte[]> command){
		command.add(ESCUtil.alignCenter());
    	command.add("\n".getBytes());
		command.add("\n".getBytes());
		command.add("\n".getBytes());
		addNotes(command, new String[]{"","",""});
		
		command.add("\n".getBytes());
    	addNotes(command, new String[]{"I CONFIRM THAT THE PRINTING DETAILS SET OUT AS ABOVE ARE CORRECT AND THAT I HAVE READ AND FULLY UNDERSTAND THE CUSTOM SHIRT PRINTING POLICY AS PRINTED BELOW."});
		
    	command.add("\n".getBytes());
		addBox(command, "");
		command.add("\n".getBytes());
		addBox(command, " CUSTOMER SIGNATURE<br/><br/><br/><br/><br/>");
		command.add("\n".getBytes());
		addBox(command, "");
		
		command.add("\n".getBytes());
		command.add("\n".getBytes());
    	
    	addNotes(command, new String[]{"<strong>CUSTOMER<br/>SHIRT PRINTING POLICY<br/>*** PLEASE READ CAREFULLY ***</strong>"});
    	command.add("\n".getBytes());
    	command.add("\n".getBytes());
    	
    	addNotes(command, new String[]{"WE REGRET THAT SHIRTS CUSTOM PRINTED WITH AN INDIVIDUALS NAME CANNOT BE EXCHANGED OR REFUNDED UNLESS THE SHIRT, OR PRINT, IS DEEMED BY THE STORE MANAGEMENT TO BE FAULTY OR NOT OF ACCEPTABLE QUALITY"});
    	
		command.add("\n".getBytes());
    	
    	addNotes(command, new String[]{"WE ARE UNABLE TO EXCHANGE OR REFUND A CUSTOM PRINTED SHIRT OR ACCEPT RESPONSIBILITY SHOULD A PLAYER LEAVE THE CLUB OR CHANGE HIS SQUAD NUMBER THIS POLICY DOES NOT AFFECT YOUR STATUTORY RIGHTS"});
    	command.add("\n".getBytes());
	}
	
	
	/**
	 * Either argument may be null. Each note becomes a centered element and the box text one
	 * bordered element, all on one page with shared CSS.
	 */
	private String getNotesHtmL(String[] notes, String box) {
		List<String> html = new ArrayList<String>();

		try {
			html.add("<html><head><style>"
					+ "h1 {color:black;font-size:24px}"
					+ "p {color:black;line-height:100%;font-size:26px}"
					+ ".center {text-align:center;}"
					+ ".boxed {"
					+ " padding-left: 10px;"
					+ "padding-top: 10px;"
					+ "text-align:left;"
					+ " vertical-align: top;"
					+ "border: 3px solid black ;font-size:26px"
					+ "}"
					+ "</style></head><body>");
			if(notes!=null){
				for(int i=0;i<notes.length;i++){
					html.add(centerString("",notes[i]));
				}
			}
			if(box!=null){
				html.add(boxedString("", box));
			}
			html.add("</body></html>");
		} catch (Exception e) {
		}

		String h = "";
		for (int i = 0; i < html.size(); i++) {
			h += html.get(i);
		}
		return h;
	
	}
	/**
	 * Wraps the text in a padded, light-bordered div inside a minimal HTML page.
	 */
	private String getBoxHtmL(String box) {
		List<String> html = new ArrayList<String>();

		try {
			String text = "<div style=\"background: ghostwhite;font-size: 20px;padding: 10px;border: 1px solid lightgray;margin: 10px;\">"+box+"</div>";
			html.add("<html><body>");
			html.add(text);			
			html.add("</body></html>");
		} catch (Exception e) {
		}

		String h = "";
		for (int i = 0; i < html.size(); i++) {
			h += html.get(i);
		}
		return h;
	
	}
	
	
	/**
	 * Nothing is added when the QR data is empty. The caption prints only when both strings are
	 * non-empty.
	 */
	private void printQRCode(String qrcode, String qrcodeshow, List<byte[]> command){
			if(qrcode.length()>0){
				command.add(ESCUtil.alignCenter());
				command.add("\n".getBytes());
				
				command.add(me.torvilix.epos.BytesUtil.getQrCodeCmd(qrcode));
				
				command.add("\n".getBytes());
				
				if(qrcodeshow.length() > 0){
					command.add("\n".getBytes());
					command.add(ESCUtil.fontSizeSetBig(1));
					command.add(ESCUtil.alignCenter());
					command.add((qrcodeshow+"\n").getBytes());
				}
			}
	}
	/**
	 * Narrow-paper receipt, used when USB or Bluetooth is active. Unlike printOrderB, it reads the
	 * logo file on every call (width limit 450), uses startTime for the date, always prints the
	 * policy footer, prints the price on its own right-aligned line, and neither bumps
	 * serviceRound nor kicks the drawer.
	 */
	private void printOrder58(Order order) {
		
		
		if(this.SKIP_ZERO_INVOICE && order.calcSubTotal() == 0)
			return;
		
		List<byte[]> command = new ArrayList<byte[]>();
		try{
		
			Log.e("","58 mode "+PRINTER_TYPE +" "+encoding);
		
		setPrintStatus(order);

		combineItem(order);

		
			command.add(ESCUtil.init_printer());
			// Extra bytes sent after init depend on the static PRINTER_TYPE.
			if(PRINTER_TYPE ==1){
				command.add("".getBytes());
			}else if(PRINTER_TYPE ==2){
				command.add("".getBytes());
			}				
		
		command.add(ESCUtil.boldOn());
		command.add(ESCUtil.nextLine(5));
		
		command.add(ESCUtil.alignCenter());

						File logo = new File("/sdcard/wbo/out/receiptlogo.jpg");
						if(!logo.exists()){
							logo = new File("");
							if(!logo.exists()){
								logo = null;
							}
						}
						
						PLU plu = ePOSApplication.plu;
					
						if(logo!=null && logo.exists()){
							
							Bitmap bmap = BitmapFactory.decodeFile(logo.getAbsolutePath());
							if(bmap != null && bmap.getWidth() > 450){
								command.add("Logo Too BIG\n".getBytes());
								
							}else if(bmap != null){
								command.add(draw2PxPoint(compressPic(bmap)));
								
							}
							
						}
							
					command.add(("\n").getBytes(encoding));
		
		if (order.is_refund) {
			command.add(("REFUND\n").getBytes());
		}
		
		command.add(ESCUtil.fontSizeSetBig(1));
		
		command.add(ESCUtil.alignCenter());
			
			if(sysPrinter!=null && sysPrinter.topMess1Text!=null&& sysPrinter.topMess1Text.length()>0)
				command.add((sysPrinter.topMess1Text + "\n").getBytes());
			if(sysPrinter!=null && sysPrinter.topMess2Text!=null&& sysPrinter.topMess2Text.length()>0)
				command.add((sysPrinter.topMess2Text + "\n").getBytes());
			if(sysPrinter!=null && sysPrinter.topMess3Text!=null&& sysPrinter.topMess3Text.length()>0)
				command.add((sysPrinter.topMess3Text + "\n").getBytes());
			if(sysPrinter!=null && sysPrinter.topMess4Text!=null&& sysPrinter.topMess4Text.length()>0)
				command.add((sysPrinter.topMess4Text + "\n").getBytes());
			if(sysPrinter!=null && sysPrinter.topMess5Text!=null&& sysPrinter.topMess5Text.length()>0)
				command.add((sysPrinter.topMess5Text + "\n").getBytes());
			if(sysPrinter!=null && sysPrinter.topMess6Text!=null&& sysPrinter.topMess6Text.length()>0)
				command.add((sysPrinter.topMess6Text + "\n").getBytes());
			if(sysPrinter!=null && sysPrinter.topMess7Text!=null&& sysPrinter.topMess7Text.length()>0)
				command.add((sysPrinter.topMess7Text + "\n").getBytes());
			if(sysPrinter!=null && sysPrinter.topMess8Text!=null&& sysPrinter.topMess8Text.length()>0)
				command.add((sysPrinter.topMess8Text + "\n").getBytes());
			if(sysPrinter!=null && sysPrinter.topMess9Text!=null&& sysPrinter.topMess9Text.length()>0)
				command.add((sysPrinter.topMess9Text + "\n").getBytes());				

		command.add(ESCUtil.alignCenter());
		if(order.tabName!=null && order.tabName.length()>0){
			command.add(ESCUtil.fontSizeSetBig(4));
			command.add(("Tab: "+order.tabName+"\n").getBytes());
			command.add(ESCUtil.fontSizeSetBig(1));
		
		}
		
		if(order.tableName!=null && order.tableName.length()>0){
			command.add(ESCUtil.fontSizeSetBig(4));
			command.add(("Table: "+order.tableName+"\n").getBytes());
			command.add(ESCUtil.fontSizeSetBig(1));
		}
		
		command.add(("Store:"+ePOSApplication.WBO_SITE_NAME+" "+ePOSApplication.WBO_STORE_NUMBER+" Station:"+ePOSApplication.termID+"\n").getBytes());
		
		try {
			// The date comes from startTime. Any formatting failure drops only the date line.
			command.add((" Date:"+DF.format(order.startTime)+"\n").getBytes());
		} catch (Exception e) {
		}
		command.add((" Check:"+order.getID()+"\n").getBytes());
		String lastname = ePOSApplication.employee.LastName;
		command.add((" Server:"+ePOSApplication.employee.FirstName+" "+(lastname==null?"":lastname)+"\n").getBytes());
	
		command.add(ESCUtil.alignLeft());
		command.add(ESCUtil.underlineWithTwoDotWidthOn());
		command.add(ESCUtil.underlineOff());
		
			command.add(ESCUtil.boldOn());
			command.add(ESCUtil.fontSizeSetBig(3));
			command.add(ESCUtil.boldOn());
			
			command.add(StringUtil.leftAdjust("-", 16,"-").getBytes());
			
			command.add(ESCUtil.nextLine(1));
			command.add(ESCUtil.fontSizeSetBig(1));
			
			// Print Order items
			List<Orderitem> orderitems = order.orderitems;
			
			if (order.orderType.longValue() == 11L
					&& orderitems.size() == 0) {
				
				command.add(ESCUtil.fontSizeSetBig(1));
				command.add(ESCUtil.alignCenter());
				command.add("Item(s) Voided!\n".getBytes());
				command.add(ESCUtil.alignLeft());
			}
			
			//this for loop is to print item
			for (int i = 0; i < orderitems.size(); i++) {
				Orderitem orderitem = orderitems.get(i);
				
					// Modifiers print as their own lines here, except zero-price ones when
					// SKIP_ZERO_ITEM is on.
					if(orderitem.modifierLevel > 0 && orderitem.price == 0.0 && SKIP_ZERO_ITEM){
						continue;
					}
				double qty = orderitem.qty;
				if(isCombinable(orderitem)){
					
					Double v = combined.get(orderitem.itemID);
					if(!(v > 0.0)){
						continue;
					}else{
						qty = v;
						combined.put(orderitem.itemID, -1.0);
					}
				}
					
					command.add(ESCUtil.fontSizeSetBig(1));
					command.add(ESCUtil.alignLeft());
					
					if(orderitem.modifierLevel == (byte)0)
						command.add(getQty(qty).getBytes());
					
					command.add(BytesUtil.setCusorPosition(56));
					
					command.add((orderitem.name+"\n").getBytes(encoding));
					
					PLU item = DataSource.getItem(orderitem.itemID);
					
					if(orderitem.weight > 0){
						command.add(BytesUtil.setCusorPosition(56));
						String text = "( "+orderitem.weight + "" + ePOSApplication.currency.getDF().format(PriceLevelManager.getInstance().getPrice(item)) + ")";
					
						
						command.add((""+text+"\n").getBytes(encoding));
						
					}
					
					
					PRICE_POSITION = 300;
					
					// The barcode line is printed whatever the currency, unlike the wide receipt.
					if(item!=null && item.barCode!=null){
						
						command.add(BytesUtil.setCusorPosition(56));
						
						try {
							if(BarcodeMap.pluMap.containsKey(item.id)){
								command.add((BarcodeMap.pluMap.get(item.id)+"\n").getBytes(encoding));
							}else{
								command.add((item.barCode.split(":")[0]+"\n").getBytes(encoding));
							}
						} catch (Exception e) {
							command.add((item.barCode+"\n").getBytes(encoding));
						}

					}
					command.add(ESCUtil.alignRight());
					
					// The amount goes on its own right-aligned line, 12 characters wide, after the
					// name and barcode.
					command.add((StringUtil.rightAdjust(ePOSApplication.currency.getDF().format(orderitem.price * qty), 12)+"\n").getBytes());	
					
					if(orderitem.discAmount != 0){
						command.add(ESCUtil.fontSizeSetBig(1));
						command.add(ESCUtil.alignLeft());
						command.add("".getBytes());
						command.add(BytesUtil.setCusorPosition(56));
						
						command.add(orderitem.discName.getBytes(encoding));
						
						// A discount amount prints at cursor 280, padded to 8 characters.
						command.add(BytesUtil.setCusorPosition(280));
						
						command.add((StringUtil.rightAdjust(""+ePOSApplication.currency.getDF().format(orderitem.discAmount), 8)+"\n").getBytes());
						
					}

			}

			
			
			//this is to print sub total
			command.add(ESCUtil.alignLeft());
			command.add(ESCUtil.fontSizeSetBig(3));	
			command.add(StringUtil.centerAdjust("-", 16,"-").getBytes());
			command.add(ESCUtil.boldOn());
			command.add(ESCUtil.nextLine(1));
			command.add(ESCUtil.fontSizeSetBig(1));	
			PRICE_POSITION = 300;
			
			if(ePOSApplication.currency.getCode().equalsIgnoreCase("")){
				command.add(StringUtil.leftAdjust("Total: ", 12).getBytes());
			}else{
				command.add(StringUtil.leftAdjust("Sub Total: ", 12).getBytes());
			}
			// Totals sit at 300 - 180 = 120 dots.
			command.add(BytesUtil.setCusorPosition(PRICE_POSITION - 180));
	
			command.add(ESCUtil.fontSizeSetBig(3));
			command.add((StringUtil.rightAdjust(ePOSApplication.currency.getDF().format(order.calcSubTotal()), 11)+"\n").getBytes());
			
			// Order financial items
			List<OrderFinancial> ofs = order.orderFinancials;
			for(int j=0;j<ofs.size();j++){
				OrderFinancial of = ofs.get(j);
				if(of.name.length() <= 10){
					command.add(ESCUtil.fontSizeSetBig(1));
					command.add(StringUtil.leftAdjust(of.name +": ", 30).getBytes());
				}else{
					command.add(ESCUtil.fontSizeSetBig(1));
					command.add(StringUtil.leftAdjust(of.name +" : ", 30).getBytes());
				}
				command.add(ESCUtil.fontSizeSetBig(3));
				command.add(BytesUtil.setCusorPosition(PRICE_POSITION - 180));
				command.add((StringUtil.rightAdjust(""+ePOSApplication.currency.getDF().format(of.calcTotal(order)), 11)+"\n").getBytes());
			}
			
			if(order.orderFinancials.size()!=0){
				command.add("".getBytes());
				command.add(StringUtil.leftAdjust("Total: ", 12).getBytes());
				command.add(BytesUtil.setCusorPosition(PRICE_POSITION - 180));
				command.add((StringUtil.rightAdjust(""+ePOSApplication.currency.getDF().format(order.calcTotal()), 11)+"\n").getBytes());
				command.add("".getBytes());
				command.add("\n".getBytes());
			}
			
			// Order Tender item
			List<OrderTender> ots = order.orderTenders;
			for (int i = 0; i < ots.size(); i++) {
				OrderTender ot = ots.get(i);
				if(ot.total==0.0){
					continue;
				}
				command.add(ESCUtil.fontSizeSetBig(1));
				byte code = ot.name.length() > 0 ? ot.name.getBytes()[0] : 0;
				command.add(StringUtil.leftAdjust(ot.name+": ", 12).getBytes());
				command.add(ESCUtil.fontSizeSetBig(3));
				command.add(BytesUtil.setCusorPosition(PRICE_POSITION - 180));
				command.add((StringUtil.rightAdjust(""+ePOSApplication.currency.getDF().format(ot.total), 11)+"\n").getBytes());
				
				if (ot.sn != null && ot.sn.length()>0) {
					command.add((ot.sn + "\n").getBytes());
				}
				
				if(ot.value!=null && ot.value> 0.0000001){
					String text = StringUtil.rightAdjust("EURO:"+EF.format(ot.value),16);
					command.add((text + "\n").getBytes());	
				}
			}
			
			command.add("\n".getBytes());
			
			if (ePOSApplication.currency.getCode().equalsIgnoreCase("")) {
				if(DataSource.GST!=null){
					if(DataSource.GST.Rate!=null && DataSource.GST.Rate.doubleValue()>0.0){
						command.add("\n".getBytes());
						command.add(ESCUtil.fontSizeSetBig(1));
						command.add((DataSource.GST.Name+"("+(DataSource.GST.Rate.intValue() )+"%) Included").getBytes());
						command.add(ESCUtil.fontSizeSetBig(3));
						// This line uses the -140 offset, giving 160 dots, unlike the other totals
						// on this receipt.
						command.add(BytesUtil.setCusorPosition(PRICE_POSITION - 140));
						command.add((StringUtil.rightAdjust(""+SGPUtils.getTaxString(order, DataSource.GST), 11)+"\n").getBytes());
						command.add("\n".getBytes());
					}
				}
			}
			
			if (ePOSApplication.currency.getCode().equalsIgnoreCase("")) {	
				command.add("".getBytes());
				command.add(ESCUtil.alignLeft());
				command.add(ESCUtil.boldOn());
				
				double gstr = 0;
				double qstr = 0;
				
				if (DataSource.GST != null) {
					gstr = order.getVATTotal() * DataSource.GST.Rate.doubleValue() / ((DataSource.QST != null ? DataSource.QST.Rate.doubleValue() : 0) + DataSource.GST.Rate.doubleValue());
					gstr = BeeScale.getValue(gstr);
				}
				if (DataSource.QST != null) {
					qstr = order.getVATTotal() * DataSource.QST.Rate.doubleValue() / (DataSource.QST.Rate.doubleValue() + (DataSource.GST != null ? DataSource.GST.Rate.doubleValue() : 0));
					qstr = BeeScale.getValue(qstr);
				}
				
				command.add(("" + StringUtil.rightAdjust(EF.format(gstr), 9) + "\n").getBytes());
				command.add(("" + StringUtil.rightAdjust(EF.format(qstr), 9) + "\n").getBytes());
				command.add("\n".getBytes());
				command.add(ESCUtil.boldOff());
			}

			if (ePOSApplication.PRINT_VAT_ON_BILL) {
				
				if(ePOSApplication.currency.getCode().equalsIgnoreCase("")){
					
					command.add("".getBytes());
					command.add(ESCUtil.alignLeft());
					// VAT here is derived from calcTotal(), with the same total * vat / (vat +
					// 100) formula as the wide receipt.
					command.add(("" + (int) ePOSApplication.vat + "% :"+ePOSApplication.currency.getDF().format(BeeScale.getValue(order.calcTotal() * ePOSApplication.vat / (ePOSApplication.vat+100.0)))+"\n").getBytes());
					
				}else{
					
					
					command.add("".getBytes());
					command.add(ESCUtil.alignLeft());
					
					
					command.add(ESCUtil.boldOn());
				
					if (ePOSApplication.currency.getCode().equalsIgnoreCase("")) {
						command.add(("Total       :"+StringUtil.rightAdjust(EF.format(order.getVatable()), 7)+"\n").getBytes());
					}else{
						command.add(("Vatable Amt :"+StringUtil.rightAdjust(EF.format(order.getVatable()), 7)+"\n").getBytes());
					}
					command.add(("Net Total   :"+StringUtil.rightAdjust(EF.format(order.getNetTotal()), 7)+"\n").getBytes());
					command.add(("" + StringUtil.rightAdjust(EF.format(order.getVATTotal()), 7) + "\n").getBytes());
					
					command.add("\n".getBytes());
					command.add(ESCUtil.boldOff());
				
				}
				
			}
			
			command.add(ESCUtil.fontSizeSetBig(1));
			command.add("".getBytes());
			
			command.add(ESCUtil.alignCenter());
			command.add(ESCUtil.fontSizeSetBig(1));
			
			command.add(ESCUtil.nextLine(1));
			
			command.add(ESCUtil.alignCenter());
	
			command.add(ESCUtil.fontSizeSetBig(1));
			if(sysPrinter!=null && sysPrinter.botMess1Text!=null && sysPrinter.botMess1Text.length()>0)
				command.add((sysPrinter.botMess1Text + "\n").getBytes());
			if(sysPrinter!=null && sysPrinter.botMess2Text!=null && sysPrinter.botMess2Text.length()>0)
				command.add((sysPrinter.botMess2Text + "\n").getBytes());
			if(sysPrinter!=null && sysPrinter.botMess3Text!=null && sysPrinter.botMess3Text.length()>0)
				command.add((sysPrinter.botMess3Text + "\n").getBytes());
			if(sysPrinter!=null && sysPrinter.botMess4Text!=null && sysPrinter.botMess4Text.length()>0)
				command.add((sysPrinter.botMess4Text + "\n").getBytes());
			if(sysPrinter!=null && sysPrinter.botMess5Text!=null && sysPrinter.botMess5Text.length()>0)
				command.add((sysPrinter.botMess5Text + "\n").getBytes());
			if(sysPrinter!=null && sysPrinter.botMess6Text!=null && sysPrinter.botMess6Text.length()>0)
				command.add((sysPrinter.botMess6Text + "\n").getBytes());
			if(sysPrinter!=null && sysPrinter.botMess7Text!=null && sysPrinter.botMess7Text.length()>0)
				command.add((sysPrinter.botMess7Text + "\n").getBytes());
			if(sysPrinter!=null && sysPrinter.botMess8Text!=null && sysPrinter.botMess8Text.length()>0)
				command.add((sysPrinter.botMess8Text + "\n").getBytes());
			if(sysPrinter!=null && sysPrinter.botMess9Text!=null && sysPrinter.botMess9Text.length()>0)
				command.add((sysPrinter.botMess9Text + "\n").getBytes());
			 
			command.add("\n".getBytes());
			
			// The policy footer is printed on every narrow receipt, followed by blank lines to
			// feed the paper.
			printFooter(command);
					
	    	command.add("\n".getBytes());
	    	command.add("\n".getBytes());
	    	command.add("\n".getBytes());
	    	command.add("\n".getBytes());
	    	command.add("\n".getBytes());
	    	
	    	command.add("\n".getBytes());
	    	command.add("\n".getBytes());
		
		}catch(Exception e){

	
		}
		
		HardwareManager.getHM(ePOSApplication.context).writeSlowly(
    			command, "");
        
	}

	/**
	 * Groups void logs by each PLU's printerDevice2..8 flags, so one void can go to several
	 * kitchen printers. Logs with voidType 0 and logs whose PLU is missing are skipped. Each group
	 * is printed on its printer by the EPSON or non-EPSON layout. Unlike printWO, this does not
	 * call isPrinterEnabled.
	 */
	public void printVoids(Order order, List<OrderVoidLog> orderitems_void){
		
		HashMap<String, List<OrderVoidLog>> reordermap = new HashMap<String, List<OrderVoidLog>>();
		for(int i=0;i<orderitems_void.size();i++){
			OrderVoidLog ovitem = orderitems_void.get(i);
			
			if(ovitem.voidType == 0)
				continue;
			
			PLU item = DataSource.getItem(ovitem.itemID);
			if (item == null)
				continue;
			
			String reason = ovitem.voidReasonID + "";
			if (item.printerDevice2 == 1) {
				handleQueue(reordermap, ovitem, "2", reason);
			}
			if (item.printerDevice3 == 1) {
				handleQueue(reordermap, ovitem, "3", reason);
			}
			if (item.printerDevice4 == 1) {
				handleQueue(reordermap, ovitem, "4", reason);
			}
			if (item.printerDevice5 == 1) {
				handleQueue(reordermap, ovitem, "5", reason);
			}
			if (item.printerDevice6 == 1) {
				handleQueue(reordermap, ovitem, "6", reason);
			}
			if (item.printerDevice7 == 1) {
				handleQueue(reordermap, ovitem, "7", reason);
			}
			if (item.printerDevice8 == 1) {
				handleQueue(reordermap, ovitem, "8", reason);
			}
		}
		
		for(String key : reordermap.keySet()){
			
			if(reordermap.get(key) == null)continue;
			
			List<OrderVoidLog> orderitems = reordermap.get(key);
			if(orderitems != null){	
				if(HardwareManager.IS_EPSON_MODE)
					printVoids(order,orderitems, ""+key);
				else
					printVoidsNonEPSON(order,orderitems, ""+key);
			}

		}
		
	}
	
	/**
	 * Empty hook called before each receipt is built.
	 */
	protected void setPrintStatus(Order order){
	}
	
	/**
	 * Returns the stored call number, or assigns the next CALLNO sequence value prefixed with the
	 * terminal ID and padded to 3 characters with '0'. Sequence value 7 gives the terminal ID
	 * followed by "007". The value is stored on the order, so later calls reuse it.
	 */
	private String getCallNO(Order order){
		
		if(order.callNo.length() > 0)
			return order.callNo;
		long callno = SPIDUtils.getInstance().nextIDForTag(IDType.CALLNO);
		
		order.callNo = ePOSApplication.termID + StringUtil.rightAdjust(callno+"", 3, "0");
		
		return order.callNo;
	}
	
	/**
	 * Call-number ticket: the number between dashed rules, then the items with prices, then a line
	 * with the order id, DFW time, terminal and closing staff name. No init_printer is sent, and
	 * build or write failures are silently dropped.
	 */
	public void printCallNO(Order order) {
		
		List<byte[]> command = new ArrayList<byte[]>();
		

		try {
			
			command.add(ESCUtil.boldOff());
			command.add(ESCUtil.alignCenter());
			command.add("".getBytes());
			command.add("".getBytes());
			command.add((StringUtil.leftAdjust("-", 21,"-")+"\n").getBytes());
			command.add("".getBytes());
			command.add(ESCUtil.boldOn());
			command.add((getCallNO(order)+"\n").getBytes());
			command.add("".getBytes());
			command.add(ESCUtil.boldOff());
			command.add((StringUtil.leftAdjust("-", 21,"-")+"\n").getBytes());
			
			// Print Order items
			List<Orderitem> orderitems = order.orderitems;

			if (order.orderType.longValue() == 11L
					&& orderitems.size() == 0) {

				command.add(ESCUtil.fontSizeSetBig(1));
				command.add(ESCUtil.alignCenter());
				command.add("Item(s) Voided!\n".getBytes());
				command.add(ESCUtil.alignLeft());

			}

			for (int i = 0; i < orderitems.size(); i++) {
				Orderitem orderitem = orderitems.get(i);

				PLU item = DataSource.getItem(orderitem.itemID);

				// A zero-price modifier is dropped only when SKIP_ZERO_ITEM is on and its PLU
				// exists and is neither spellIt nor openPrice.
				if (orderitem.modifierLevel > 0 && orderitem.price == 0.0) {
					if (item == null || item.spellIt || item.openPrice) {

					} else {
						if (SKIP_ZERO_ITEM) {
							continue;
						}
					}

				}

				double qty = orderitem.qty;
				command.add(ESCUtil.fontSizeSetBig(1));
				command.add(ESCUtil.alignLeft());
				if (orderitem.modifierLevel == (byte) 0)
					command.add(getQty(qty).getBytes());
				command.add(BytesUtil.setCusorPosition(56));

				// Names are padded to 20 characters, which is narrower than the 28 used on the
				// wide receipt.
				command.add(StringUtil.leftAdjust(orderitem.name, 20).getBytes(
						Charset.forName(encoding)));

				
				
				PRICE_POSITION = 360;
				command.add(BytesUtil.setCusorPosition(PRICE_POSITION));
				command.add((StringUtil.rightAdjust(ePOSApplication.currency.getDF().format(qty * orderitem.price), PRICE_DIGIT)+"\n").getBytes());
				
				if(item!=null && item.barCode!=null){
					
					command.add(BytesUtil.setCusorPosition(56));
					
					try {
						
						if(BarcodeMap.pluMap.containsKey(item.id)){
							command.add((BarcodeMap.pluMap.get(item.id)+"\n").getBytes(encoding));
						}else{
							command.add((item.barCode.split(":")[0]+"\n").getBytes(encoding));
						}
					} catch (Exception e) {
						command.add((item.barCode+"\n").getBytes(encoding));
					}

				}
				
				if(orderitem.discAmount != 0){
					command.add(ESCUtil.fontSizeSetBig(1));
					command.add(ESCUtil.alignLeft());
					command.add("".getBytes());
					command.add(BytesUtil.setCusorPosition(56));
					
					command.add(orderitem.discName.getBytes(encoding));
					
					command.add(BytesUtil.setCusorPosition(PRICE_POSITION));
					command.add((StringUtil.rightAdjust(""+ePOSApplication.currency.getDF().format(orderitem.discAmount), PRICE_DIGIT)+"\n").getBytes());
					
				}
				
			}

			command.add(ESCUtil.fontSizeSetBig(3));
			command.add(StringUtil.centerAdjust("-", 21,"-").getBytes());
			command.add(ESCUtil.boldOn());
			command.add(ESCUtil.nextLine(2));
			command.add("".getBytes());
			command.add(ESCUtil.boldOff());
			command.add((order.id+" "+DFW.format(new Date())+""+ePOSApplication.termID
							+ " " + order.closeByStaffName + "\n").getBytes());
			command.add("\n".getBytes());
			command.add("\n".getBytes());
		} catch (Exception e) {
		}

		try {
			HardwareManager.getHM(ePOSApplication.context).writeSlowly(command,
					"");
		} catch (Exception e) {
		}

	}

	/**
	 * Returns a page with only the stylesheet and an empty body.
	 */
	private String getFooterHtmL() {
		List<String> html = new ArrayList<String>();

		try {
			html.add("<html><head><style>"
					+ "h1 {color:black;font-size:30px}"
					+ "h2 {color:black;line-height:60%;}"
					+ "p {color:black;line-height:60%;font-size:26px}"
					+ ".f1 {font-size:26px}"
					+ ".t1 {position:absolute;left:50px;}"
					+ ".t2 {position:absolute;left:400px;}"
					+ ".center {text-align:center;}"
					+ ".break {word-break:break-all;line-height:100%}"
					+ ".topleft { position: absolute; top: 5px; right: 5px; text-align: right; }"
					+ ".bottomright { position: absolute; bottom: 5px; right: 5px; text-align: right;}"
					+ ".boxed { border: 2px solid black ;]"
					+ ".right {text-align:right;}"
					+ "</style><body>");

			html.add("</body></html>");
			
		} catch (Exception e) {
		}

		String h = "";
		for (int i = 0; i < html.size(); i++) {
			h += html.get(i);
		}
		return h;
	}

	/**
	 * Kitchen routing: each line joins the list of every device 2-8 flagged on its PLU, and
	 * modifiers route by their parent's PLU. For each enabled printer, the list is copied and
	 * merged by consolidate, optionally sorted by course, then printed. HashMap iteration means
	 * printers are visited in no fixed order.
	 */
	public void printWO(Order order, List<Orderitem> orderitems) {
		HashMap<String, List<Orderitem>> reordermap = new HashMap<String, List<Orderitem>>();
		for(int i=0;i<orderitems.size();i++){
			Orderitem oitem = orderitems.get(i);
			PLU item = DataSource.getItem(oitem.itemID);
			if(oitem.modifierLevel > 0){
				Orderitem oitem_p = oitem.getParent();
				item = DataSource.getItem(oitem_p.itemID);
			}
			if (item == null)
				continue;
			if (item.printerDevice2 == 1) {
				handleQueue(reordermap, oitem, "2");
			}
			if (item.printerDevice3 == 1) {
				handleQueue(reordermap, oitem, "3");
			}
			if (item.printerDevice4 == 1) {
				handleQueue(reordermap, oitem, "4");
			}
			if (item.printerDevice5 == 1) {
				handleQueue(reordermap, oitem, "5");
			}
			if (item.printerDevice6 == 1) {
				handleQueue(reordermap, oitem, "6");
			}
			if (item.printerDevice7 == 1) {
				handleQueue(reordermap, oitem, "7");
			}
			if (item.printerDevice8 == 1) {
				handleQueue(reordermap, oitem, "8");
			}
		}
		
		for(String key : reordermap.keySet()){
			
			if(reordermap.get(key) == null)continue;
			
			// Printers that are not enabled for the current area or settings are skipped without
			// printing.
			if(!isPrinterEnabled(key)){
				continue;
			}
			
			List<Orderitem> piecords = reordermap.get(key);
			List<Orderitem> newpiecords = new ArrayList<Orderitem>();
			// consolidate works on field copies, so merging quantities does not change the order's
			// own lines.
			newpiecords.addAll(consolidate(piecords));
			
			if(ORDER_BY_COURSE){
				try {
					if(cbycourse == null){
						cbycourse = new OrderByCourse();
					}
					Collections.sort(newpiecords, cbycourse);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
			
			if(piecords != null && newpiecords.size() > 0){	
				if(HardwareManager.IS_EPSON_MODE)
					printWO(order,newpiecords, ""+key);
				else
					printWONonEPSON(order,newpiecords, ""+key);
			}

		}

	}
	
	
	/**
	 * With an active area, the device number plus FIRST_AREA_PRINTER_ID must be listed in the
	 * area's printer_id entries ("4" checks 52). Without an area, the answer comes from the
	 * setting stored under the printer ID.
	 */
	private boolean isPrinterEnabled(String printerID){
		if(AreaConfig.currentArea != null){
			int printByArea = Integer.parseInt(printerID)+this.FIRST_AREA_PRINTER_ID;
			return AreaConfig.currentArea.exists("printer_id", ""+printByArea);
		}
		return SettingsUtils.getString(""+printerID, "").equalsIgnoreCase("") ? false : true;
	}

	/**
	 * Field-copies every line and merges combinable copies by itemID into the first copy, keeping
	 * that copy's position. Example: A qty 1, B, A qty 2 becomes A qty 3, B.
	 */
	private List<Orderitem> consolidate(List<Orderitem> orderitems){
		List<Orderitem> consolidateditems = new ArrayList<Orderitem>();
		
		HashMap<Long,Orderitem> unique = new HashMap<Long,Orderitem>();
		
		for(int i=0;i<orderitems.size();i++){
			Orderitem item = orderitems.get(i);
			
			Orderitem copy = new Orderitem();
			ObjectUtils.fieldCopy(item, copy);
			
			if(isCombinable(item)){
				
				if(unique.containsKey(copy.itemID)){
					unique.get(copy.itemID).qty += copy.qty;
					
				}else{
					unique.put(copy.itemID, copy);
					consolidateditems.add(copy);
				}
	
			}else{
				consolidateditems.add(copy);
			}
		}
		
		return consolidateditems;
	}
	
	
	// to handle it at printer , a list of item items for printer
	private void handleQueue(HashMap<String, List<Orderitem>> reordermap,
			Orderitem oitem, String ids) {

		// Creates the per-printer list on first use and appends to it afterwards, keeping the
		// order the lines were routed in.
		if (reordermap.get(ids) == null) {
			List<Orderitem> oitems = new ArrayList<Orderitem>();
			oitems.add(oitem);
			reordermap.put(ids, oitems);

		} else {
			reordermap.get(ids).add(oitem);
		}
	}
	
	private void handleQueue(HashMap<String, List<OrderVoidLog>> reordermap,
			OrderVoidLog oitem, String ids, String reason) {

		// Same grouping for void logs, keyed by device number.
		if (reordermap.get(ids) == null) {
			List<OrderVoidLog> oitems = new ArrayList<OrderVoidLog>();
			oitems.add(oitem);
			reordermap.put(ids, oitems);

		} else {
			reordermap.get(ids).add(oitem);
		}
	}
	
	
	/**
	 * Prints the area name only when the order has a positive areaID and AreaManager finds that
	 * area.
	 */
	public void prrintArea(Order order, List<byte[]> command){
		if(order.areaID > 0){
			Area area = AreaManager.getInstance().getArea(order.areaID);
			if(area != null){
				command.add(area.getName().getBytes());
				command.add("\n\n".getBytes());
			}
		}
	}

	/**
	 * EPSON kitchen ticket. In kiosk or KVS mode, init and the header block are left out and the
	 * order id is printed. Otherwise the call number is printed if one is assigned, else the order
	 * id plus a guests and server line. Only top-level lines print, each followed by its subitems.
	 */
	public void printWO(Order order, List<Orderitem> orderitems, String printerID) {

		List<byte[]> command = new ArrayList<byte[]>();
		try {

			if (ePOSApplication.KIOSK_MODE || KVS) {
			} else {
				command.add(ESCUtil.init_printer());
				
				command.add(ESCUtil.boldOn());

				command.add(ESCUtil.alignCenter());
				command.add("".getBytes());
				command.add(ESCUtil.alignCenter());
				command.add("\n\n\n\n\n".getBytes());
				prrintArea(order, command);
			}			

			
			if(order.tabName!=null && order.tabName.length()>0){
				command.add(("Tab: "+order.tabName+"\n").getBytes(encoding));
			}
			
			if(order.tableName!=null && order.tableName.length()>0){
				command.add(("Table: "+order.tableName+"\n").getBytes(encoding));
			}
			
			command.add((DFW.format(new Date())+"\n").getBytes(encoding));
			
			if (ePOSApplication.KIOSK_MODE || KVS) {
				command.add((order.id+"\n").getBytes());
			} else {
				
				// A stored call number takes the place of the order id, and also suppresses the
				// guests and server line.
				if (order.callNo.length() > 0) {
					command.add((order.callNo+"\n").getBytes(encoding));
				} else {
					command.add(("" + order.id + "\n").getBytes(encoding));
				}
				
				if(order.callNo.length()>0){
					
				}else{
					command.add(
							(""+order.guests+""+ePOSApplication.employee.FirstName+" "+(ePOSApplication.employee.LastName==null?"":ePOSApplication.employee.LastName)+"\n")
									.getBytes(encoding));
				}
				
				command.add(ESCUtil.alignLeft());
				command.add("".getBytes());
			}

			command.add((StringUtil.leftAdjust("-", 20, "-") + "\n").getBytes());

			// Print Order items
			for (int i = 0; i < orderitems.size(); i++) {
				Orderitem oi = orderitems.get(i);
				DataSource.getItem(oi.itemID);

				if (ePOSApplication.KIOSK_MODE || KVS) {
				} else {
					command.add(ESCUtil.alignLeft());
				}
				
				if (oi.modifierLevel == (byte) 0){
					// The quantity is cast to int and right-adjusted to 4 characters, so 2.5
					// prints as "2 ".
					command.add((StringUtil.rightAdjust((int)oi.qty + " ", 4).getBytes()));
					command.add((oi.name + "\n").getBytes(encoding));
					
					List<Orderitem> subitems = oi.getSubitem();
					for(int k=0;k<subitems.size();k++){
						Orderitem subitem = subitems.get(k);
						command.add(("  "+StringUtil.rightAdjust(""+(int)subitem.qty, 3) + " " + subitem.name + "\n").getBytes(encoding));
					}
				}
				
			}

			command.add((StringUtil.centerAdjust("-", 20, "-") + "\n").getBytes());
			command.add("\n".getBytes());
			command.add("\n".getBytes());
			command.add("\n".getBytes());
			command.add("\n".getBytes());
		} catch (Exception e) {
		}

		try {
			HardwareManager.getHM(ePOSApplication.context).writeSlowly(command,
					printerID);
		} catch (Exception e) {
		}

	}
	
	/**
	 * EPSON void ticket: VOID TICKET banner, tab or table, time, guests and server, then each
	 * void's reason centered above its quantity and name.
	 */
	public void printVoids(
			Order order, List<OrderVoidLog> orderitems,
			String printerID) {
		
		List<byte[]> command = new ArrayList<byte[]>();
		try {

			command.add("".getBytes());
			command.add(ESCUtil.boldOn());

			command.add(ESCUtil.alignCenter());

			command.add(ESCUtil.alignCenter());
			command.add("\n\n\n\n\n".getBytes());
			
			command.add("***VOID TICKET***\n\n".getBytes());
			if(order.tabName!=null && order.tabName.length()>0){
				command.add(("Tab: "+order.tabName+"\n").getBytes());
			}
			
			if(order.tableName!=null && order.tableName.length()>0){
				command.add(("Table: "+order.tableName+"\n").getBytes());
			}	
			
			command.add((DFW.format(new Date())+"\n").getBytes());
			
			command.add(("Guests: "+order.guests+"\n").getBytes());
			String staffname = ePOSApplication.employee.LastName;
			
			
			command.add((("Server:"+ePOSApplication.employee.FirstName+" "+(staffname==null?"":staffname)+"\n")).getBytes());
			
			command.add((StringUtil.leftAdjust("-", 20, "-")+"\n").getBytes());
			
			command.add(ESCUtil.nextLine(1));
			
			// Print Order items
			for (int i=0;i<orderitems.size();i++) {
				
				OrderVoidLog oi = orderitems.get(i);
				
				DataSource.getItem(oi.itemID);
				
				command.add(ESCUtil.alignCenter());
				command.add((oi.voidReason+"\n").getBytes());
				
				
				command.add(ESCUtil.alignLeft());
				if (oi.modifierLevel == (byte) 0)
					command.add(StringUtil.rightAdjust((int)oi.qty + " ", 4).getBytes());
				
				command.add(BytesUtil.setCusorPosition(56));
				command.add((oi.name+"\n").getBytes(encoding));
			}

			command.add((StringUtil.centerAdjust("-", 20, "-")+"\n").getBytes());

			command.add(ESCUtil.boldOn());
			command.add("\n".getBytes());
			command.add("\n".getBytes());
			command.add("\n".getBytes());
			command.add("\n".getBytes());

		} catch (Exception e) {
		}

		try {
			HardwareManager.getHM(ePOSApplication.context).writeSlowly(command,
					printerID);
		} catch (Exception e) {
		}
	}

	/**
	 * Non-EPSON kitchen ticket with enlarged tab and table lines. The area prints before the blank
	 * lines. With PRINT_CALL_NO on, getCallNO may assign a number here. Item names are
	 * HTML-unescaped, so "Fish &amp; Chips" prints as "Fish & Chips".
	 */
	public void printWONonEPSON(Order order, List<Orderitem> orderitems, String printerID) {

		List<byte[]> command = new ArrayList<byte[]>();
		try {
			
			
			command.add(ESCUtil.init_printer());
			
			command.add(ESCUtil.boldOn());

			command.add(ESCUtil.alignCenter());
			command.add("".getBytes());
			command.add("".getBytes());
			command.add("".getBytes());
			command.add(ESCUtil.alignCenter());
			
			prrintArea(order, command);
			command.add("\n\n\n\n\n".getBytes());
			
			if(order.tabName!=null && order.tabName.length()>0){
				
				command.add(ESCUtil.fontSizeSetBig(4));
				command.add(("Tab: "+order.tabName+"\n").getBytes());
				command.add(ESCUtil.fontSizeSetBig(1));
			}
			
			if(order.tableName!=null && order.tableName.length()>0){
				
				command.add(ESCUtil.fontSizeSetBig(4));
				command.add(("Table: "+order.tableName+"\n").getBytes());
				command.add(ESCUtil.fontSizeSetBig(1));
			}			
			
			command.add("".getBytes());
			command.add((DFW.format(new Date())+"\n").getBytes());
			
			if (ePOSApplication.PRINT_CALL_NO) {
				command.add((getCallNO(order) + "\n").getBytes());
			} else {
				command.add(("" + order.id + "\n").getBytes());
			}
			if(order.callNo.length()>0){
				
			}else{
				command.add(
						(""+order.guests+""+ePOSApplication.employee.FirstName+" "+(ePOSApplication.employee.LastName==null?"":ePOSApplication.employee.LastName)+"\n")
								.getBytes(encoding));						
			}
			
			command.add(ESCUtil.alignLeft());
			command.add(ESCUtil.underlineWithTwoDotWidthOn());
			command.add(ESCUtil.underlineOff());
			
			command.add(ESCUtil.boldOn());
			command.add(ESCUtil.fontSizeSetBig(3));
			command.add(StringUtil.leftAdjust("-", 21, "-").getBytes());
			command.add(ESCUtil.nextLine(1));

			// Print Order items

			command.add("".getBytes());
			
			
			for (int i = 0; i < orderitems.size(); i++) {
				Orderitem orderitem = orderitems.get(i);
				DataSource.getItem(orderitem.itemID);
				
				command.add(ESCUtil.alignLeft());
				
				if (orderitem.modifierLevel == (byte) 0){
					command.add(("" + (int) orderitem.qty).getBytes());
					command.add(BytesUtil.setCusorPosition(56));
					command.add((StringEscapeUtils.unescapeHtml4(orderitem.name)+"\n").getBytes(encoding));
					
					List<Orderitem> subitems = orderitem.getSubitem();
					for(int k=0;k<subitems.size();k++){
						Orderitem subitem = subitems.get(k);
						command.add(("  "+StringUtil.rightAdjust(""+(int)subitem.qty, 3) + " " + subitem.name + "\n").getBytes(encoding));
					}
				}

			}

			command.add(ESCUtil.fontSizeSetBig(3));
			command.add(StringUtil.centerAdjust("-", 21, "-").getBytes());
			command.add(ESCUtil.boldOn());
			command.add(ESCUtil.nextLine(1));
		} catch (Exception e) {
		}

		try {
			HardwareManager.getHM(ePOSApplication.context).writeSlowly(command,
					printerID);
		} catch (Exception e) {
		}

	}

	/**
	 * Whole quantities print without decimals: 2.0 gives "2" and 1.5 gives "1.5".
	 */
	protected String getQty(double qty) {
		
		if(qty == (int)qty)
			return ((int)qty)+"";
		else
			return qty+"";
	}
	
	/**
	 * Non-EPSON void ticket: same content as printVoids with enlarged tab and table lines. No
	 * init_printer is sent, and every void log prints, since grouping already dropped voidType 0.
	 */
	public void printVoidsNonEPSON(
			Order order, List<OrderVoidLog> orderitems,
			String printerID) {
		
		List<byte[]> command = new ArrayList<byte[]>();
		try {

			command.add(ESCUtil.boldOn());

			command.add(ESCUtil.alignCenter());
			command.add("".getBytes());
			command.add("".getBytes());
			command.add("".getBytes());
			command.add(ESCUtil.alignCenter());
			command.add("\n\n\n\n\n".getBytes());
			command.add("".getBytes());
			command.add("***VOID TICKET***\n\n".getBytes());
			
			if(order.tabName!=null && order.tabName.length()>0){
				
				command.add(ESCUtil.fontSizeSetBig(4));
				command.add(("Tab: "+order.tabName+"\n").getBytes());
				command.add(ESCUtil.fontSizeSetBig(1));
			}
			
			if(order.tableName!=null && order.tableName.length()>0){
				
				command.add(ESCUtil.fontSizeSetBig(4));
				command.add(("Table: "+order.tableName+"\n").getBytes());
				command.add(ESCUtil.fontSizeSetBig(1));
			}	
			
			command.add("".getBytes());
			command.add((DFW.format(new Date())+"\n").getBytes());
			
			command.add(("Guests: "+order.guests+"\n").getBytes());
			String username = ePOSApplication.employee.LastName;
			command.add((("Server:"+ePOSApplication.employee.FirstName+" "+(username==null?"":username)+"\n")).getBytes());

			command.add(ESCUtil.alignLeft());
			command.add(ESCUtil.underlineWithTwoDotWidthOn());
			command.add(ESCUtil.underlineOff());
			
			command.add(ESCUtil.boldOn());
			command.add(ESCUtil.fontSizeSetBig(3));
			command.add(StringUtil.leftAdjust("-", 21, "-").getBytes());
			command.add(ESCUtil.nextLine(1));
			
			// Print Order items

			command.add("".getBytes());
			
			
			for (int i=0;i<orderitems.size();i++) {
				
				OrderVoidLog orderitem = orderitems.get(i);
				DataSource.getItem(orderitem.itemID);

				command.add(ESCUtil.alignCenter());
				command.add((orderitem.voidReason+"\n").getBytes());
				
				command.add(ESCUtil.alignLeft());

				if (orderitem.modifierLevel == (byte) 0){
					command.add(("" + (int) orderitem.qty).getBytes());

				}
				
				command.add(BytesUtil.setCusorPosition(56));
				command.add((orderitem.name+"\n").getBytes(encoding));
				
			}

				command.add(ESCUtil.fontSizeSetBig(3));
				command.add(StringUtil.centerAdjust("-", 21, "-").getBytes());
				command.add(ESCUtil.boldOn());
				command.add(ESCUtil.nextLine(1));
		} catch (Exception e) {
		}

		try {
			HardwareManager.getHM(ePOSApplication.context).writeSlowly(command,
					printerID);
		} catch (Exception e) {
		}
	}

}
