/*
 * Turns an Order into a printed receipt. handle checks the print mode, and printOrderP assembles a
 * list of printer byte chunks (init commands, a cached logo, the receipt body, a QR code) and
 * passes them to HardwareManager for the "LP1" printer. getHtmlPrint builds the body as HTML,
 * which Html2Bitmap renders to a bitmap BITMAP_WIDTH pixels wide before it becomes printer bytes.
 * Header and footer texts come from the SystemPrinter row loaded in the constructor, and table
 * names come from the static tblBtns map. A separate text path, printVoidNormal, encodes a void
 * slip with the encoding field.
 */
package me.torvilix.epos.hardware.printing.printjobhandler;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextPaint;
import android.util.Log;

import com.izettle.html2bitmap.Html2Bitmap;
import com.izettle.html2bitmap.content.WebViewContent;

import java.io.File;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import me.torvilix.epos.BytesUtil;
import me.torvilix.epos.ESCUtil;
import me.torvilix.epos.HardwareManager;
import me.torvilix.epos.SettingUtils;
import me.torvilix.epos.StringUtil;
import me.torvilix.epos.data.DataSource;
import me.torvilix.epos.data.Order;
import me.torvilix.epos.data.OrderFinancial;
import me.torvilix.epos.data.OrderTender;
import me.torvilix.epos.data.OrderVoidLog;
import me.torvilix.epos.data.Orderitem;
import me.torvilix.epos.data.PLU;
import me.torvilix.epos.data.SystemPrinter;
import me.torvilix.epos.db.DAO;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.hardware.printing.PrintMode;
import me.torvilix.epos.hardware.printing.ToPrint;
import me.torvilix.epos.service.db.DBService;
import me.torvilix.epos.service.db.DBServiceType;
import me.torvilix.epos.utils.LogUtils;

public class ToPrintHKBHandler extends AbstractPrintHandler {
	/**
	 * Static map from table id to display name, read by getTableName and shared by every handler
	 * instance.
	 */
	public static HashMap<String,String> tblBtns = new HashMap<>();
    /**
     * Static cache of the logo's printer bytes. While it is empty, printOrderP reads the logo file
     * again; once it is filled, it is reused for the rest of the process.
     */
    public static byte[] logobyte = new byte[0];
	public static DateFormat DF = new SimpleDateFormat("dd/MM/yyyy HH:mm");
	public static DateFormat HF = new SimpleDateFormat("HH:mm");
	public static DateFormat DFW = new SimpleDateFormat("dd/MM/yy HH:mm");
	public static DecimalFormat EF = new DecimalFormat("###0.00;-###0.00");
	public boolean KVS = true;
	public boolean needKickDrawer = false;
	public TextPaint textPaint = null;
	String TAG = "TPHK";
	boolean PICTURE_MODE = false;
	boolean HTML_MODE = true;
	boolean SINGLE_TICKET = true;
	boolean SKIP_ZERO = true;
	SystemPrinter sysPrinter = null;
	
	private HashMap<Long,Double> combined = new HashMap<Long,Double>();
    private String encoding = "SHIFT_JIS";
    private int PRICE_POSITION = 400;
    private int PRICE_DIGIT =11;
    /**
     * Pixel width that getBitmap passes to Html2Bitmap for the rendered receipt.
     */
    public int BITMAP_WIDTH = 480;


    
	/**
	 * Loads the SystemPrinter row with id 1. If the query fails, sysPrinter stays null and
	 * getHtmlPrint leaves out every header and footer message.
	 */
	public ToPrintHKBHandler() {
		try {
	       	DAO dao = DAO.getInstance();
	    	sysPrinter = (SystemPrinter) dao.getDao(SystemPrinter.class).queryForId(1);
	    }
	    catch(Exception e) {
	    	LogUtils.e(TAG, e.getMessage());
	    }
		
		if(ePOSApplication.is3288()) {
			encoding="GB18030";
		}else if(ePOSApplication.currency.getCode().equalsIgnoreCase("JPY")) {
			this.encoding ="SHIFT_JIS";
		} else if(ePOSApplication.currency.getCode().equalsIgnoreCase("GBP")) {
			this.encoding = "Cp1252";
		}else{
			this.encoding = "Big5";
		}
		// Whichever branch ran above, this assignment leaves encoding as Big5.
		this.encoding ="Big5";
		PICTURE_MODE = true;
		// Each setting is read with true as its default.
		HTML_MODE = SettingUtils.getInstance().getSetting("LPHTML",true);
		SINGLE_TICKET = SettingUtils.getInstance().getSetting("LPSINGLETICKET",true);
		SKIP_ZERO = SettingUtils.getInstance().getSetting("LPSKIPZERO",true);

	}

	public String getLineTR(String l1, String l2, String l3) {
		return "<tr><td class='f1 left c1 tf25'><b>"+l1+"</b></td><td class='f1 c2 tf20'><b>"+l2+"</b></td><td class='f1 c3 right tf20'><b>$"+l3+"</b></td></tr>";
	}

	public String get2Line(String l1, String l2) {
		return "<p><span class='f1 tf25'><b>"+l1+"</b></span><span class='f1 kv tf25'><b>"+l2+"</b></span></p>";
	}

	@Override
	public void handle(Object toPrintObj) {
		try{
			encoding = "Big5";
	    	ToPrint toPrint = (ToPrint) toPrintObj;
			Order order = toPrint.order;
	    	
			// An order without an id gets one from DBService before printing, so that the Check#
			// line has a number. If that call fails, id stays null and the receipt shows "null".
			if(order.id == null){
				try {
					order.id = (Long) DBService.getInstance().execute(DBServiceType.NEW_ORDER_ID, null);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

	    	PrintMode pMode = toPrint.mode;
	    	if(pMode==PrintMode.PRINT_BOTH||pMode==PrintMode.PRINT_INVOICE){
				needKickDrawer = false;
				printOrderP(order);
	    	}
	    }catch(Exception e){
	    	
	    }

	}
	/**
	 * Chunks go into sendData in paper order: printer init, bold, five line feeds, centring, logo,
	 * rendered body, QR code, then trailing feeds. The whole list is handed to writeSlowly at the
	 * end. Any exception is logged and nothing is sent.
	 */
	private void printOrderP(Order order){
		try{
			Log.e("KHKH", "trying html ");
			List<byte[]> sendData = new ArrayList<byte[]>();
			int sCount =5;
			sendData.add(ESCUtil.init_printer());

			sendData.add(ESCUtil.boldOn());
			sendData.add(ESCUtil.nextLine(sCount));
			sendData.add(ESCUtil.alignCenter());
			// The logo file is only examined while the cache is empty. The first path is tried,
			// then the f1 fallback, and image stays null when neither file exists.
			if(logobyte.length ==0){

				File image = new File("/sdcard/wbo/out/receiptlogo.jpg");
				File fimage = new File("/sdcard/wbo/out/f1receiptlogo.jpg");
				if( !image.exists()) {
					if(!fimage.exists()){
						image = null;
					}else{
						image = fimage;
					}
				}
				if(image!=null && image.exists()){

					// BitmapFactory.decodeFile returns null for an unreadable file, and then
					// the receipt prints without a logo.
					Bitmap image_data = BitmapFactory.decodeFile(image.getAbsolutePath());
					// A logo wider than 500 pixels is replaced by a text notice. That notice is
					// stored in logobyte, so later receipts print it too rather than checking the
					// file again.
					if(image_data != null && image_data.getWidth()>500){
						logobyte= "Logo Too BIG\n".getBytes();
					}else if(image_data != null) {
						image_data = compressPic(image_data);
						logobyte=draw2PxPoint(image_data);
					}

				}
			}
			sendData.add(logobyte);
			sendData.add("\n".getBytes());

			// The HTML is rendered to a bitmap, passed through compressPic, and turned into
			// printer bytes by draw2PxPoint.
			Bitmap b = compressPic(getBitmap(getHtmlPrint(order)));
			sendData.add(draw2PxPoint(b));
			// Recycling frees the bitmap's pixels, so it must come after draw2PxPoint has produced
			// the bytes.
			b.recycle();
			sendData.add("\n".getBytes());

			// Every receipt ends with a QR code for the same fixed URL.
			sendData.add(BytesUtil.getQrCodeCmd("https://events.example/e/festival-tickets"));
			sendData.add("\n\n".getBytes());
			HardwareManager.getHM(ePOSApplication.context).writeSlowly(sendData,"LP1");
			Log.e("KHKH", "print done");
		}catch(Exception e){
			Log.e("KHKH", "print error "+e.getMessage());

		}
	}


	public String centerString(String content) {
		return centerString("h2", content);
	}
	/**
	 * clz is appended directly after "tf30" with no separator. A class passed as " x" adds class
	 * x, while "x" produces the single class "tf30x".
	 */
	public String centerString(String tag, String clz, String content) {
		return "<" + tag + " class='center tf30" + clz +"'>"+content+"</"+tag+">"+"<br/>";
	}
	public String centerString(String tag, String content) {
		return "<" + tag + " class='center'>"+content+"</"+tag+">";
	}
	public String normalString(String content) {
		return normalString("p", content);
	}
	public String normalString(String tag, String content) {
		return "<" + tag + " class='left'>"+content+"</"+tag+">";
	}

	public String getLine(String s1) {
		return "<p><span class='f1'>  "+s1+"</span></p>";
	}

	public String getLineTR(String l1, String l3) {
		return "<tr><td class='f1 left c0 tf25'><b>"+l1+"</b></td><td class='f1 c3 right tf30'><b>$"+l3+"</b></td></tr>";
	}

	/**
	 * Repeats the break tag n times, so addBr(3) gives three <br/> tags. When n is zero or
	 * negative, it returns an empty string.
	 */
	public String addBr(int n) {
		String s = "";
		for(int t=0; t< n; t++) {
			s=s+"<br/>";
		}
		return s;
	}

	public String getWOLineOLD(String l1, String l2) {
		return "<p><span class='f1'>"+l1+"</span><span class='f1 t100'>"+l2+"</span></p>"+"<p class='wall'/>";
	}
	public String getWOLine(String l1, String l2) {
		return "<p><span class='f1'>"+l1+"</span><span class='f1 t100'>"+l2+"</span><br /></p>";
	}
	public String getWOTitleLine(String l1, String l2) {
		return "<p><span class='f2'>"+l1+"</span><span class='f2 t250'>"+l2+"</span></p>";
	}
	public String getWOModLine(String l1, String l2) {
		return "<p><span class='f1'> "+l1+"</span><span class='f1 t100'>"+l2+"</span><br/></p>";
	}
	public String getWOModLine2(String l1, String l2) {
		return "<p><span class='f1 t100'>"+l1+"</span><span class='f1 t150'>"+l2+"</span></p>";
	}

	/**
	 * Builds the same opening commands as printOrderP around an already-rendered HTML bitmap,
	 * without the logo, compressPic or QR code.
	 */
	private List<byte[]> getToPrint(String content){
		List<byte[]> sendData = new ArrayList<byte[]>();
		sendData.add(ESCUtil.init_printer());
		sendData.add(ESCUtil.nextLine(5));
		sendData.add(ESCUtil.alignCenter());
		Bitmap b = getBitmap(content);
		sendData.add(draw2PxPoint(b));
		sendData.add("\n".getBytes());
		return sendData;
	}


	
	/**
	 * HashMap.get returns null for an id that has not been registered, so callers can receive null
	 * rather than the id.
	 */
	public String getTableName(String id){
		try{
			return tblBtns.get(id);
		}catch(Exception e){
			return id;
		}
	}

	/**
	 * Gathers the HTML in content_list and joins it at the end. If a step throws, the parts built
	 * so far are still joined and returned, without the closing tags.
	 */
	public String getHtmlPrint(Order order){
		String content = "";
		List<String> content_list = new ArrayList<>();
		try{
			// The stylesheet defines the classes used by the helper builders, such as the column
			// widths c0 to c3 and the font sizes tf20, tf25 and tf30.
			content_list.add("<html><head><style>" +
					"h1 {color:black;font-size:26px;font-family: Helvetica;}" +
					"h2 {color:black;line-height:60%;font-size:30px;}" +
					"p {color:black;line-height:60%;font-size:26px;}" +
					".f1 {font-size:22px;}" +
					".t1 {position:absolute;left:50px;}" +
					".t2 {position:absolute;left:360px;}" +
					".t3 {position:absolute;left:200px;}" +
					".kv {position:absolute;left:120px;}" +
					".c0 {width: 110mm;}" +
					".c1 {width: 10mm;vertical-align: top;}" +
					".c2 {width: 100mm;}" +
					".c3 {width: 20mm;vertical-align: top;}" +
					".tf20 {font-size:20px;font-family: Helvetica;}"+
					".tf25 {font-size:25px;font-family: Helvetica;}"+
					".tf30 {font-size:30px;font-family: Helvetica;}"+
					".center {text-align:center;}" +
					".right {text-align: right;}" +
					".left {text-align: left;}" +

					"</style><body>");

			if(order.is_refund){
				content_list.add(getEmptyLine());
				content_list.add(getEmptyLine());
				content_list.add(centerString("h1", "REFUND"));
			}
			content_list.add(getEmptyLine());
			if(sysPrinter!=null && sysPrinter.topMess1Text!=null && sysPrinter.topMess1Text.length()>0) content_list.add(centerString("h1", sysPrinter.topMess1Text));
			if(sysPrinter!=null && sysPrinter.topMess2Text!=null && sysPrinter.topMess2Text.length()>0) content_list.add(centerString(sysPrinter.topMess2Text));
			if(sysPrinter!=null && sysPrinter.topMess3Text!=null && sysPrinter.topMess3Text.length()>0) content_list.add(centerString(sysPrinter.topMess3Text));
			if(sysPrinter!=null && sysPrinter.topMess4Text!=null && sysPrinter.topMess4Text.length()>0) content_list.add(centerString(sysPrinter.topMess4Text));
			if(sysPrinter!=null && sysPrinter.topMess5Text!=null && sysPrinter.topMess5Text.length()>0) content_list.add(centerString(sysPrinter.topMess5Text));
			if(sysPrinter!=null && sysPrinter.topMess6Text!=null && sysPrinter.topMess6Text.length()>0) content_list.add(centerString(sysPrinter.topMess6Text));
			if(sysPrinter!=null && sysPrinter.topMess7Text!=null && sysPrinter.topMess7Text.length()>0) content_list.add(centerString(sysPrinter.topMess7Text));
			if(sysPrinter!=null && sysPrinter.topMess8Text!=null && sysPrinter.topMess8Text.length()>0) content_list.add(centerString(sysPrinter.topMess8Text));
			if(sysPrinter!=null && sysPrinter.topMess9Text!=null && sysPrinter.topMess9Text.length()>0) content_list.add(centerString(sysPrinter.topMess9Text));


			content_list.add(get2Line("Store", ePOSApplication.WBO_STORE_NUMBER));
			content_list.add(get2Line("Station", ePOSApplication.termID+""));

			// The date falls back to the current time when the order has no closeTime, for example
			// an order that is still open.
			if(order.closeTime != null) {
				content_list.add(get2Line("Date", DF.format(order.closeTime)));
			}else{
				content_list.add(get2Line("Date", DF.format(new Date())));

			}

			content_list.add(get2Line("Check#", order.id+""));
			// A null LastName prints as nothing, so only the first name and a trailing space
			// remain.
			content_list.add(get2Line("Cashier", ePOSApplication.employee.FirstName+" "+(ePOSApplication.employee.LastName == null ? "" : ePOSApplication.employee.LastName)));

			content_list.add(getLine());


			List<Orderitem> itemLst = order.orderitems;

			content_list.add("<table>");

			for(int x=0; x< itemLst.size(); x++) {
				Orderitem oi = itemLst.get(x);
				double qty = oi.qty;
				PLU p = DataSource.getItem(oi.itemID);
				// Language 0 prints the order item's own name. Any other language prints the PLU's
				// barCode, unless the PLU lookup returned null.
				String name = order.language == 0 || p == null   ? oi.name : p.barCode;
				// The amount is unit price times quantity. For example, a qty of 2.0 at 3.50 shows
				// "2" in the quantity column and 7.00 as the amount, formatted by the currency.
				content_list.add(getLineTR(StringUtil.rightAdjust(getQty(qty), 3)+" ", name, ePOSApplication.currency.getDF().format(oi.price.doubleValue()*qty)));
			}

			content_list.add("</table>");
			content_list.add(getLine());
			content_list.add("<table>");

			content_list.add(getLineTR("Sub Total: ", ePOSApplication.currency.getDF().format(order.calcSubTotal())));

			List<OrderFinancial> orderFinancial = order.orderFinancials;

			for(int x=0; x< orderFinancial.size(); x++) {
				OrderFinancial oFinancial = orderFinancial.get(x);
				content_list.add(getLineTR(oFinancial.name, ePOSApplication.currency.getDF().format(oFinancial.calcTotal(order))));
			}
			// The Total line appears only when at least one financial line was printed above it.
			if(order.orderFinancials.size()!=0){
				content_list.add(getLineTR("Total: ",  ePOSApplication.currency.getDF().format(order.calcTotal())));
				content_list.add(getEmptyLine());
			}

			List<OrderTender> orderT = order.orderTenders;

			for(int x=0; x< orderT.size(); x++) {
				OrderTender oTender = orderT.get(x);
				// Tenders with a zero total are skipped entirely, including their sn line.
				if(oTender.total.doubleValue() == 0) continue;
				// an empty tender name has no first byte
				if(oTender.name.length() > 0) oTender.name.getBytes(encoding)[0] = 0;
				content_list.add(getLineTR(oTender.name, ePOSApplication.currency.getDF().format(oTender.total)));
				// A non-empty sn is printed on its own left-aligned line under the tender.
				if(oTender.sn != null && oTender.sn.length() >0) content_list.add(normalString(oTender.sn));
			}
			content_list.add("</table>");
			content_list.add(getEmptyLine());
			content_list.add(getEmptyLine());
			content_list.add(getEmptyLine());
			content_list.add(getEmptyLine());

			if(sysPrinter!=null && sysPrinter.botMess1Text!=null && sysPrinter.botMess1Text.length()>0) content_list.add(centerString(sysPrinter.botMess1Text));
			if(sysPrinter!=null && sysPrinter.botMess2Text!=null && sysPrinter.botMess2Text.length()>0) content_list.add(centerString(sysPrinter.botMess2Text));
			if(sysPrinter!=null && sysPrinter.botMess3Text!=null && sysPrinter.botMess3Text.length()>0) content_list.add(centerString(sysPrinter.botMess3Text));
			if(sysPrinter!=null && sysPrinter.botMess4Text!=null && sysPrinter.botMess4Text.length()>0) content_list.add(centerString(sysPrinter.botMess4Text));
			if(sysPrinter!=null && sysPrinter.botMess5Text!=null && sysPrinter.botMess5Text.length()>0) content_list.add(centerString(sysPrinter.botMess5Text));
			if(sysPrinter!=null && sysPrinter.botMess6Text!=null && sysPrinter.botMess6Text.length()>0) content_list.add(centerString(sysPrinter.botMess6Text));
			if(sysPrinter!=null && sysPrinter.botMess7Text!=null && sysPrinter.botMess7Text.length()>0) content_list.add(centerString(sysPrinter.botMess7Text));
			if(sysPrinter!=null && sysPrinter.botMess8Text!=null && sysPrinter.botMess8Text.length()>0) content_list.add(centerString(sysPrinter.botMess8Text));
			if(sysPrinter!=null && sysPrinter.botMess9Text!=null && sysPrinter.botMess9Text.length()>0) content_list.add(centerString(sysPrinter.botMess9Text));

			content_list.add("</body></html>");
		}catch (Exception e){}
		for(String str: content_list){
			content += str;
		}
		Log.e("KHKH", "htlml is "+content);

		return content;
	}
	/**
	 * Html2Bitmap renders the HTML in a WebView using the application context. The bitmap is
	 * BITMAP_WIDTH pixels wide.
	 */
	private Bitmap getBitmap(String content){
		return new Html2Bitmap.Builder().setContext(ePOSApplication.context).setContent(WebViewContent.html(content)).setBitmapWidth(BITMAP_WIDTH).build().getBitmap();
	}
	
	/**
	 * True when any of printerDevice2 through printerDevice8 equals 1. printerDevice1 is not
	 * checked.
	 */
	private boolean hasOwnPrint(PLU item){
		return item.printerDevice2 ==1 ||
				item.printerDevice3 == 1 ||
				item.printerDevice4 == 1 ||
				item.printerDevice5 == 1 ||
				item.printerDevice6 == 1 ||
				item.printerDevice7 ==1 ||
				item.printerDevice8 == 1;
	}
	
	/**
	 * Groups order items by a string key, creating the list the first time a key appears and
	 * appending on later calls.
	 */
	private void handleQueue(HashMap<String, List<Orderitem>> queue, Orderitem key, String value){
		List<Orderitem> list = queue.get(value);
		if(list == null){
			list = new ArrayList<Orderitem>();
			list.add(key);
			queue.put(value,list);
		}else{
			list.add(key);	
		}
	}
	
	/**
	 * Same grouping as above for void log entries. The tag argument is not used.
	 */
	private void handleQueue(HashMap<String, List<OrderVoidLog>> queue, OrderVoidLog key, String value, String tag){
		List<OrderVoidLog> list = queue.get(value);
		if(list == null){
			list = new ArrayList<OrderVoidLog>();
			list.add(key);
			queue.put(value,list);
		}else{
			list.add(key);	
		}
	}
	
	/**
	 * Builds a dash rule with StringUtil.rightAdjust at width 16 and encodes it with the current
	 * encoding.
	 */
	private byte[] writeLine()throws Exception {
		return (StringUtil.rightAdjust("-", 16, "-")+"\n").getBytes(encoding); 
	}
	
	private byte[] writeQty(String qty, String name)throws Exception {
		return (qty+" "+name+"\n").getBytes(encoding);
	}
	
	private byte[] writeName(String name)throws Exception {
		return (name+"\n").getBytes(encoding);
	}
	
	/**
	 * Both parts are joined with a single space and a newline. An empty qty therefore leaves a
	 * leading space before the name.
	 */
	private byte[] writeLine(String qty, String name)throws Exception {
		return (qty+" "+name+"\n").getBytes(encoding);
	}

	

	/**
	 * Builds the void slip as raw command and text chunks in a list it returns, without sending
	 * them. If a step throws, the chunks added so far are still returned.
	 */
	public List<byte[]> printVoidNormal(OrderVoidLog voidLog,String defaultPrinter){
		Order o = voidLog.order;
		List<byte[]> comData = new ArrayList<byte[]>();

		try {

			comData.add(ESCUtil.init_printer());
			comData.add(ESCUtil.boldOn());
			comData.add(new byte[] {0x1B,0x72,0x01});
			
			comData.add(ESCUtil.alignCenter());

			// isThermal returns true for any printer name, so this branch is the one taken.
			if(this.isThermal(defaultPrinter)){
				comData.add("\u001D!\u0011".getBytes());
			}else{
				comData.add(ESCUtil.fontSizeSetBig(10));
			}
			
			comData.add("** \u53D6 \u6D88 **\n".getBytes(encoding));
			comData.add("\n".getBytes());
			comData.add(("\u81FA\u865F:"+getTableName(voidLog.order.tableID)+"\n").getBytes(encoding));	
			comData.add(ESCUtil.alignLeft());
			comData.add(writeLine("\u6642\u9593\uff1a",HF.format(voidLog.voidTime)));	
			comData.add(writeLine("\u54e1\u5de5\uff1a",voidLog.voidByName));	
			comData.add(writeLine());
			// The void quantity is cast to int, so a fractional quantity such as 1.5 prints as 1.
			comData.add(writeLine(""+(int)voidLog.qty,voidLog.name.trim()));	
			List<OrderVoidLog> subItems = voidLog.getSubitem();	
			for(int z=0; z< subItems.size(); z++) {
				OrderVoidLog oSub = subItems.get(z);
				// Only sub-entries with voidType 1 are listed, each indented under the item with
				// an asterisk.
				if(oSub.voidType==1)
				comData.add(writeLine("","  *"+oSub.name.trim()));
			}
			comData.add(writeLine());
			comData.add("\n".getBytes());
			comData.add("\n".getBytes());
			comData.add("\n".getBytes());
			comData.add("\n".getBytes());
			comData.add("\n".getBytes());

		} catch (Exception e) {
			e.printStackTrace();
		}
		return comData;
	}
	


	/**
	 * Whole quantities drop the decimal part, so 2.0 gives "2" and 1.5 gives "1.5".
	 */
	private String getQty(double qty){
		int q = (int) qty;
		if(qty == q){
			return q+"";
		}
		return qty +"";
	}

	
	private boolean isThermal(String printer){
		return true;
	}
	
	private void setPrintStatus(Order o){
		
	}

	public String getEmptyLine() {
		return "<br/>";
	}
	public String getLine() {
		// The horizontal rule is drawn with a solid one-pixel black border so that it shows up in
		// the rendered bitmap.
		return "<hr style='border: 1px solid black;line-height:50%;'/>";
	}
}
