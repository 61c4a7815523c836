/*
 * Prints an order's customer receipt by building it as HTML, rendering that HTML to a bitmap with
 * Html2Bitmap, and sending the result as raster bytes to printer "LP1". The path runs handle →
 * printOrderP → getHtmlPrint → getBitmap, and the bitmap then passes through compressPic and
 * draw2PxPoint. Settings read in the constructor, and the SystemPrinter row it loads, supply the
 * mode flags and the header and footer messages. The static logobyte cache is filled on the first
 * print and reused after that. Helpers that encode plain text in the current encoding also build a
 * void slip, which printVoidNormal returns instead of sending.
 */
package me.torvilix.epos.hardware.printing.printjobhandler;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextPaint;
import android.util.Log;

import com.alibaba.fastjson.JSON;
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

import me.torvilix.epos.ESCUtil;
import me.torvilix.epos.HardwareManager;
import me.torvilix.epos.SettingUtils;
import me.torvilix.epos.connect.fiskaltrust.data.FtSaleResponse;
import me.torvilix.epos.connect.fiskaltrust.data.FtSignature;
import me.torvilix.epos.connect.fiskaly.data.tx.TxResponse;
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

public class ToPrintHKHandler extends AbstractPrintHandler {


	/**
	 * Maps table IDs to display names for getTableName; it is static, so all instances share it.
	 */
	public static HashMap<String,String> tblBtns = new HashMap<String,String>();
	/**
	 * An empty array means the logo has not been loaded yet; printOrderP fills it once, and while
	 * it is non-empty a replaced logo file is not read again.
	 */
	public static byte[] logobyte = new byte[]{};
	/**
	 * Formats the receipt's "Date" line, for example "05/03/2024 14:30"; HF formats only the time
	 * on void slips.
	 */
	public static DateFormat DF = new SimpleDateFormat("dd/MM/yyyy HH:mm");
	public static DateFormat HF = new SimpleDateFormat("HH:mm");
	public static DateFormat DFW = new SimpleDateFormat("dd/MM/yy HH:mm");
	/**
	 * A positive and a negative pattern with two fixed decimals, for example 1234.5 → "1234.50"
	 * and -3 → "-3.00".
	 */
	public static DecimalFormat EF=new DecimalFormat("###0.00;-###0.00");
	public boolean KVS = true;
	public boolean needKickDrawer = false;
	
	
	public TextPaint textPaint=null;
	
	
	String TAG="TPHK";
	boolean PICTURE_MODE = false;
	boolean HTML_MODE=true;
	boolean SINGLE_TICKET=true;
	boolean SKIP_ZERO=true;
	
	
	/**
	 * Printer row with id 1, which supplies the top and bottom message texts; it stays null if the
	 * query fails, and every use checks for null first.
	 */
	SystemPrinter sysPrinter = null;
	private HashMap<Long, Double> combined = new HashMap<Long, Double>();
	/**
	 * Charset used by the write* helpers and printVoidNormal to turn text into printer bytes;
	 * handle sets it to Big5 before every job.
	 */
	private String encoding = "SHIFT_JIS";
	private int PRICE_POSITION = 400;
	private int PRICE_DIGIT = 11;
	/**
	 * Pixel width given to Html2Bitmap, so the layout's absolute positions and column widths must
	 * fit within it.
	 */
	public int BITMAP_WIDTH = 480;

	public ToPrintHKHandler() {
		
		try{
			// On failure the error is logged and sysPrinter stays null, so receipts print without
			// the custom header and footer messages.
			sysPrinter = (SystemPrinter)DAO.getInstance().getDao(SystemPrinter.class).queryForId(1);
		}catch(Exception e){
			LogUtils.e(TAG, e.getMessage());
		}
		
		if (ePOSApplication.is3288())
			this.encoding = "GB18030";
		else if(ePOSApplication.currency.getCode().equalsIgnoreCase("JPY"))
			this.encoding = "SHIFT_JIS";
		else if(ePOSApplication.currency.getCode().equalsIgnoreCase("GBP"))
			this.encoding = "Cp1252";
		else 
			this.encoding = "Big5";
		this.encoding = "Big5";
			
		
		PICTURE_MODE = true;
		// These settings are read once per handler instance and default to true when unset.
		HTML_MODE = SettingUtils.getInstance().getSetting("LPHTML", true);
		SINGLE_TICKET = SettingUtils.getInstance().getSetting("LPSINGLETICKET", true);
		SKIP_ZERO= SettingUtils.getInstance().getSetting("LPSKIPZERO", true);
	}
	
	
	
	/**
	 * Three-column item row of quantity, product name and line total; the total gets a "$" prefix,
	 * so v="30.00" shows as "$30.00".
	 */
	public String getLineTR(String k,String l,String v){
		return "<tr><td class='f1 left c1 tf25'><b>"+k +"</b></td><td class='f1 c2 tf20'><b>"+l+"</b></td><td class='f1 c3 right tf20'><b>$"+v+"</b></td></tr>";
	}
	
	/**
	 * Header row for the item table, with the same layout as getLineTR but with no "$" prefix on
	 * the third column.
	 */
	public String getLineTRTitle(String k,String l,String v){
		return "<tr><td class='f1 left ct1 tf20'><b>"+k+"</b></td><td class='f1 ct2 tf20'><b>"+l+"</b></td><td class='f1 ct3 right tf20'><b>"+v+"</b></td></tr>";
	}
	
	/**
	 * Label and value on one line; class kv places the value at 120px from the left, so labels
	 * longer than that overlap it.
	 */
	public String get2Line(String k,String v){
		return "<p><span class='f1 tf25'><b>"+k+"</b></span><span class='f1 kv tf25'><b>"+v+"</b></span></p>";
	}
	
	
	@Override
	public void handle(Object data) {
		try {
			this.encoding = "Big5";
			ToPrint tp = ((ToPrint) data);
			
			Order order = tp.order;
			// Gives an unsaved order a new ID so the "Check#" line has a number; if that call
			// fails, the ID stays null and the receipt prints "null".
			if (order.id == null) {
				try {
					order.id = (Long) DBService
							.getInstance()
							.execute(DBServiceType.NEW_ORDER_ID, null);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			PrintMode mode = tp.mode;
			// Only PRINT_BOTH and PRINT_INVOICE print anything here; every other mode returns
			// without output.
			if (mode == PrintMode.PRINT_BOTH || mode == PrintMode.PRINT_INVOICE) {
					this.needKickDrawer = false;
						this.printOrderP(order);
			}
			
		} catch (Exception e) {
			
		}
	}
	

    
	/**
	 * Collects the printer bytes in order (init, bold, feed, centre, logo, receipt raster, blank
	 * lines) and writes them in one writeSlowly call, so any exception before that call means
	 * nothing is printed.
	 */
	private void printOrderP(Order order) {
		try {
			  Log.e("KHKH", "trying html ");
	            List<byte[]> data = new ArrayList<byte[]>();
	            data.add(ESCUtil.init_printer());
	            data.add(ESCUtil.boldOn());
	            
	            data.add(ESCUtil.nextLine(5));
	            data.add(ESCUtil.alignCenter());
	            
	            
	            // Looks for receiptlogo.jpg first and falls back to f1receiptlogo.jpg; if neither
	            // exists, logobyte stays empty and the lookup runs again on the next print.
	            if (logobyte.length == 0) {
			    	File file = new File("/sdcard/wbo/out/receiptlogo.jpg");
			    	
			    	File file2 = new File("/sdcard/wbo/out/f1receiptlogo.jpg");
			        File finalFile=null;
			        if(file.exists()){
			        	finalFile = file;
			        }else{
			        	if(file2.exists())
			        		finalFile = file2;
			        	else
			        		finalFile = null;
			        	
			        }
			        
			        
			        if(finalFile!=null && finalFile.exists()) {
			        	Bitmap bm = BitmapFactory.decodeFile(finalFile.getAbsolutePath());
			        	// A logo wider than 500 px is replaced by a text notice; if decoding
			        	// fails, bm is null and the cache stays empty.
			        	if(bm != null && bm.getWidth() > 500){
	                    logobyte = "Logo Too BIG\n".getBytes();
	                }else if(bm != null){
                        Bitmap logo = this.compressPic(bm);
				    	logobyte = this.draw2PxPoint(logo);
				    		
	                
	                }}
                }
	            
	            data.add(logobyte);
	            data.add("\n".getBytes());
	            
	  
	            // The whole receipt is rendered as one image of BITMAP_WIDTH pixels, and its
	            // height follows the content.
	            Bitmap b = this.getBitmap(this.getHtmlPrint(order));
	            b = this.compressPic(b);
	            data.add(this.draw2PxPoint(b));
	            // Frees the bitmap's pixel memory once its bytes are in data; b must not be used
	            // after this line.
	            b.recycle();
	            data.add("\n\n".getBytes());
	            
	            HardwareManager.getHM(ePOSApplication.context).writeSlowly(data,"LP1");
	            
	            Log.e("KHKH", "print done");
	            

	    }
		catch (Exception e) {
			Log.e("KHKH", "print error "+e.getMessage());
        }
	}
	
	
	public String centerString(String str){
		return centerString("h2",str);
	}
	
	/**
	 * css is appended straight after "tf30" with no space, so it needs a leading space: " x" gives
	 * class 'center tf30 x'; a trailing <br/> is added.
	 */
	public String centerString(String t,String css,String str){
		return "<"+t+" class='center tf30"+css+"'>"+str+"</"+t+">"+"<br/>";
	}
	
	
	public String centerString(String t,String str){
		return "<"+t+" class='center'>"+str+"</"+t+">";
	}
	
	public String normalString(String str){
		return normalString("p",str);
	}
	
	public String normalString(String t,String str){
		return "<"+t+" class='left'>"+str+"</"+t+">";
	}
	
	public String getLine(String str){
		return "<p><span class='f1'>"+"  "+str +"</span></p>";
	}
	
	public String getLineTR(String k,String v){
		return "<tr><td class='f1 left c0 tf25'><b>"+k+"</b></td><td class='f1 c3 right tf30'><b>$"+v+"</b></td></tr>";
	}
	
	
	/**
	 * Repeats "<br/>" c times, so addBr(3) gives three breaks and c ≤ 0 gives "".
	 */
	public String addBr(int c){
		
		String r="";
		for (int i=0;i<c;i++)
			r = r+"<br/>";
		return r;
	}
	
	public String getWOLineOLD(String k,String v){
		return "<p><span class='f1'>"+k +"</span><span class='f1 t100'>"+v+"</span></p><p class='wall'/>";
	}
	
	public String getWOLine(String k,String v){
		return "<p><span class='f1'>"+k +"</span><span class='f1 t100'>"+v+"</span><br /></p>";
	}
	
	   public String getWOTitleLine(String k,String v){
			return "<p><span class='f2'>"+k +"</span><span class='f2 t250'>"+v+"</span></p>";
		}

		public String getWOModLine(String k,String v){
			return "<p><span class='f1'> "+k +"</span><span class='f1 t100'>"+v+"</span><br/></p>";
		}
		
		public String getWOModLine2(String k,String v){
			return "<p><span class='f1 t100'>"+k +"</span><span class='f1 t150'>"+v+"</span></p>";
		}
	
	/**
	 * Same byte framing as printOrderP but without bold, the logo or compressPic, and it returns
	 * the bytes instead of writing them.
	 */
	private List<byte[]> getToPrint(String html) {
		List<byte[]> data = new ArrayList<byte[]>();
		data.add(ESCUtil.init_printer());
		data.add(ESCUtil.nextLine(5));
		data.add(ESCUtil.alignCenter());
		data.add(this.draw2PxPoint(this.getBitmap(html)));
		data.add("\n".getBytes());
		
		return data;

	}

	/**
	 * HashMap.get does not throw for an unknown ID, so a missing entry returns null, not the ID.
	 */
	public String getTableName(String tableId){
		try{
			return tblBtns.get(tableId);
		}catch(Exception e){
			return tableId;
		}
	}
	
	
	
	/**
	 * Builds the receipt as a list of HTML fragments and joins them at the end; if a step throws,
	 * the fragments added so far are still joined and returned, without the closing tags.
	 */
	public String getHtmlPrint(Order order){
		List<String> html = new ArrayList<String>();

		
		try {

			html.add("<html><head><style>"
					+ "h1 {color:black;font-size:26px;font-family: Helvetica;}"
					+ "h2 {color:black;line-height:60%;font-size:30px;}"
					+ "p {color:black;line-height:60%;font-size:26px;}"
					+ ".f1 {font-size:22px;}"
					+ ".t1 {position:absolute;left:50px;}"
					+ ".t2 {position:absolute;left:360px;}"
					+ ".t3 {position:absolute;left:200px;}"					
					+".kv {position:absolute;left:120px;}"
					+".c0 {width: 110mm;}"
					+".c1 {width: 10mm;vertical-align: top;}"
					+".c2 {width: 100mm;}"
					+".c3 {width: 20mm;vertical-align: top;}"
					
					
					+".cT1 {width: 10mm;}"
					+".ct2 {width: 100mm;}"
					+".ct3 {width: 120mm;horizontal-align:right;}"
					
					
					
					+ ".tf20 {font-size:20px;font-family: Helvetica;}"
					+".tf18 {font-size:20px;font-family: Helvetica;}"
					+".tf25 {font-size:25px;font-family: Helvetica;}"
					+".tf30 {font-size:30px;font-family: Helvetica;}"
					+".center {text-align:center;}"
					+".right {text-align: right;}"
					+".left {text-align: left;}"
					+ "</style><body>");
			
			
			// Refund receipts get a "REFUND" banner above everything else, after two blank lines.
			if(order.is_refund)
			{
				html.add(this.getEmptyLine());
				html.add(this.getEmptyLine());
				html.add(this.centerString("h1","REFUND"));
			}
			
			html.add(this.getEmptyLine());
			
			// Message 1 is an h1 heading; messages 2–9 go through centerString(str), which makes
			// centred h2 headings. Empty or null texts are skipped.
			if(sysPrinter!=null && sysPrinter.topMess1Text!=null && sysPrinter.topMess1Text.length()>0)
				html.add(centerString("h1",sysPrinter.topMess1Text));
			if(sysPrinter!=null && sysPrinter.topMess2Text!=null && sysPrinter.topMess2Text.length()>0)
				html.add(centerString(sysPrinter.topMess2Text));
			if(sysPrinter!=null && sysPrinter.topMess3Text!=null && sysPrinter.topMess3Text.length()>0)
				html.add(centerString(sysPrinter.topMess3Text));
			if(sysPrinter!=null && sysPrinter.topMess4Text!=null && sysPrinter.topMess4Text.length()>0)
				html.add(centerString(sysPrinter.topMess4Text));
			if(sysPrinter!=null && sysPrinter.topMess5Text!=null && sysPrinter.topMess5Text.length()>0)
				html.add(centerString(sysPrinter.topMess5Text));
			if(sysPrinter!=null && sysPrinter.topMess6Text!=null && sysPrinter.topMess6Text.length()>0)
				html.add(centerString(sysPrinter.topMess6Text));
			if(sysPrinter!=null && sysPrinter.topMess7Text!=null && sysPrinter.topMess7Text.length()>0)
				html.add(centerString(sysPrinter.topMess7Text));
			if(sysPrinter!=null && sysPrinter.topMess8Text!=null && sysPrinter.topMess8Text.length()>0)
				html.add(centerString(sysPrinter.topMess8Text));
			if(sysPrinter!=null && sysPrinter.topMess9Text!=null && sysPrinter.topMess9Text.length()>0)
				html.add(centerString(sysPrinter.topMess9Text));
			
			
			
			html.add(this.get2Line("Store",ePOSApplication.WBO_STORE_NUMBER));
			html.add(this.get2Line("Station",ePOSApplication.termID+""));
			if(order.closeTime!=null)
			html.add(this.get2Line("Date",this.DF.format(order.closeTime)));
			else
			html.add(this.get2Line("Date",this.DF.format(new Date())));
			
			html.add(this.get2Line("Check#",order.id+""));
			// Reads ePOSApplication.employee directly; if it is null, the exception ends the HTML
			// here and the truncated receipt is still printed.
			html.add(this.get2Line("Operator",ePOSApplication.employee.FirstName+" "+(ePOSApplication.employee.LastName==null?"":ePOSApplication.employee.LastName)));
			
			
			html.add("<table>");
			html.add(this.getLineTRTitle("Qty ","Product Name","Line TTL HK$"));
			html.add("</table>");
			html.add(this.getLine());
			
			List<Orderitem> items = order.orderitems;
			html.add("<table>");
			for(int i=0;i<items.size();i++)
			{ 
				Orderitem it = items.get(i);
				
				double q = it.qty;
				String productName = "";
				
				PLU it2 = DataSource.getItem(it.itemID);
				// When the order language is 0, or the PLU cannot be found, the order item's own
				// name is printed; otherwise the PLU's barCode text is printed as the product
				// name.
				if(order.language==0 || it2==null)
					productName = it.name;
				else
					productName = it2.barCode;
				// getQty drops whole-number decimals, so 2.0 prints "2", and the line total is
				// price × qty, for example 12.50 × 2 = 25.00 in the currency format.
				html.add(this.getLineTR(StringUtil.rightAdjust(this.getQty(q),3) +" ",productName,ePOSApplication.currency.getDF().format(it.price.doubleValue() * q)));
			}
			html.add("</table>");
			

			html.add(this.getLine());
			
			
			html.add("<table>");
			html.add(this.getLineTR("Sub Total: ",ePOSApplication.currency.getDF().format(order.calcSubTotal())));
			
			List<OrderFinancial> of = order.orderFinancials;
			for(int i=0;i<of.size();i++)
			{
				OrderFinancial o = of.get(i);
				html.add(this.getLineTR(o.name,ePOSApplication.currency.getDF().format(o.calcTotal(order))));
			}
			// The "Total" line appears only when there is at least one financial line; otherwise
			// "Sub Total" is the only total printed.
			if(order.orderFinancials.size()!=0)
			{
				html.add(this.getLineTR("Total: ",ePOSApplication.currency.getDF().format(order.calcTotal())));
				html.add(this.getEmptyLine());
			}
				
			List<OrderTender> ot = order.orderTenders;
			
			for(int i=0;i<ot.size();i++)
			{
				OrderTender t = ot.get(i);
				// Tenders with a zero amount are left off, and a tender's sn text, if present, is
				// printed on its own line below it.
				if((t.total.doubleValue()!=0))
				{
					
					byte[] bytes = t.name.getBytes(this.encoding);
					byte first = bytes.length > 0 ? bytes[0] : 0;
						
					html.add(this.getLineTR(t.name,ePOSApplication.currency.getDF().format(t.total)));
					if(t.sn!=null && t.sn.length()>0)
						html.add(this.normalString(t.sn));
				}
			}

	

			html.add("</table>");
			
			
			html.add(this.getEmptyLine());
			html.add(this.getEmptyLine());
			html.add(this.getEmptyLine());
			html.add(this.getEmptyLine());
			
			if(sysPrinter!=null && sysPrinter.botMess1Text!=null && sysPrinter.botMess1Text.length()>0)
				html.add(centerString(sysPrinter.botMess1Text));
			if(sysPrinter!=null && sysPrinter.botMess2Text!=null && sysPrinter.botMess2Text.length()>0)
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
			// the fiscal signature (fiskaly's TSE, fiskaltrust's), as the STD receipt prints it
			if((ePOSApplication.isFiskaly || ePOSApplication.isFiskalTrust) && order.response!=null)
				html.add(getSignature(order));

			html.add("</body></html>");

		} catch (Exception e) {
			// on failure, whatever was built so far is still returned
		} 
		
		
		String result="";
		
		for(int i=0;i<html.size();i++)
		{
			result = result + html.get(i);
		}
		Log.e("KHKH","htlml is "+result);
		return result;
	}
	

	/**
	 * Parses order.response as a fiskaly TxResponse or as a fiskaltrust FtSaleResponse. On any
	 * failure it appends a notice; fiskaly lines are added all at once or not at all, while
	 * fiskaltrust signatures printed before the failure stay in.
	 */
	private String getSignature(Order order) {
		String s = this.getEmptyLine();
		try {
			if(ePOSApplication.isFiskaly){
				TxResponse r = JSON.parseObject(order.response, TxResponse.class);
				s += get2Line("TSE-Signatur", r.getSignature().getValue()) + get2Line("TSE-Transaktion", ""+r.getNumber())
						+ get2Line("TSE-Seriennummer", r.getTss_serial_number()) + get2Line("TSE-Hashalgorithmus", r.getSignature().getAlgorithm())
						+ get2Line("ClientID", r.getClient_id());
			}else{
				FtSaleResponse r = JSON.parseObject(order.response, FtSaleResponse.class);
				// Each fiskaltrust signature prints as its caption followed by its data, in the
				// order given in the response.
				for(FtSignature sig : r.ftSignatures)
					s += get2Line(sig.caption, sig.data);
				s += get2Line("Receipt Number", r.ftReceiptIdentification);
			}
		} catch (Exception e) {
			s += centerString("Failed to obtain fiscal signature");
		}
		return s;
	}

	private Bitmap getBitmap(String html) {
		// Width is fixed at BITMAP_WIDTH and the application context hosts the WebView that
		// renders the HTML.
		Html2Bitmap htmlToBitmap = new Html2Bitmap.Builder().setContext(ePOSApplication.context).setContent(WebViewContent.html(html)).setBitmapWidth(BITMAP_WIDTH).build();
		return htmlToBitmap.getBitmap();
	}

	/**
	 * True when any of printer devices 2 to 8 is set to 1 on the PLU; printerDevice1 is not
	 * checked.
	 */
	private boolean hasOwnPrint(PLU itemDef) {
		return itemDef.printerDevice2 == 1 ||
				itemDef.printerDevice3 == 1 ||
				itemDef.printerDevice4 == 1 ||
				itemDef.printerDevice5 == 1 ||
				itemDef.printerDevice6 == 1 ||
				itemDef.printerDevice7 == 1 ||
				itemDef.printerDevice8 == 1;
	}

	/**
	 * Groups items into lists by key, creating the list on the key's first use, so order within
	 * each list follows the call order.
	 */
	private void handleQueue(
			HashMap<String, List<Orderitem>> itemsMap, Orderitem it, String key) {
		if (itemsMap.get(key) == null) {
			List<Orderitem> tmpList = new ArrayList<Orderitem>();
			tmpList.add(it);
			itemsMap.put(key, tmpList);
		} else {
			itemsMap.get(key).add(it);
		}
	}

	/**
	 * Groups void logs by key1 alone; key2 plays no part in the grouping.
	 */
	private void handleQueue(
			HashMap<String, List<OrderVoidLog>> itemsMap, OrderVoidLog it,
			String key1, String key2) {
		if (itemsMap.get(key1) == null) {
			List<OrderVoidLog> tmpList = new ArrayList<OrderVoidLog>();
			tmpList.add(it);
			itemsMap.put(key1, tmpList);
		} else {
			itemsMap.get(key1).add(it);
		}
	}
	
	/**
	 * Builds a separator from "-" through StringUtil.rightAdjust with width 16 and encodes it in
	 * the current encoding.
	 */
	private byte[] writeLine() throws Exception {
    	String line = "-";
    	line = StringUtil.rightAdjust(line, 16,  line);
    	return (line + "\n").getBytes(encoding);
    }
	
	/**
	 * The encoding must be able to represent productDesc, or getBytes throws and the caller's
	 * catch applies.
	 */
	private byte[] writeQty(String qty, String productDesc) throws Exception {
    	return (qty + " " + productDesc + "\n").getBytes(encoding);
    }
	
	private byte[] writeName(String productDesc) throws Exception {
    	return (productDesc + "\n").getBytes(encoding);
    }
	
	
	private byte[] writeLine(String title, String msg) throws Exception {
    	return (title + " " + msg + "\n").getBytes(encoding);
    }

	/**
	 * Builds a void slip for one voided item and its subitems, then returns the bytes to the
	 * caller without sending them; if an exception occurs, the bytes collected up to that point
	 * are returned.
	 */
	public List<byte[]> printVoidNormal(OrderVoidLog vl, String prtType) {
		Order order = vl.order;
        List<byte[]> data = new ArrayList<byte[]>();
        try {
            data.add(ESCUtil.init_printer());
            data.add(ESCUtil.boldOn());
            data.add(new byte[] { 0x1b, 0x72, 0x01 });
            
            
            data.add(ESCUtil.alignCenter());
            // The thermal branch sends its size command as a raw string; the other branch uses
            // ESCUtil.fontSizeSetBig.
            if(isThermal(prtType)) {
				byte[] data2 = "\u001d!\u0011".getBytes();
				data.add(data2);
			} else {
				data.add(ESCUtil.fontSizeSetBig(10));
			}
            // The banner text is encoded with encoding, which handle sets to Big5, so the
            // characters must exist in that charset.
            data.add("** 取 消 **\n".getBytes(encoding));
            
            data.add("\n".getBytes());
            data.add(("臺號:" + getTableName(vl.order.tableID) + "\n").getBytes(encoding));
            
            data.add(ESCUtil.alignLeft());
            data.add(writeLine("時間：", HF.format(vl.voidTime)));
            data.add(writeLine("員工：", vl.voidByName));
            data.add(writeLine());
            
            // The quantity is cast to int, so 2.7 prints as "2".
            data.add(writeLine((int)vl.qty+"", vl.name.trim()));
           
            List<OrderVoidLog> temp = vl.getSubitem();
            for (int j = 0; j < temp.size(); j++) {
            	OrderVoidLog modi = temp.get(j);
            	// Only subitems whose voidType is 1 are printed, each indented with "  *".
            	if( modi.voidType.longValue()==1 ){
            		data.add(writeLine("", "  *" + modi.name.trim()));
            	}
            }
            
            
            data.add(writeLine());

            // Five line feeds advance the paper after the slip.
            data.add("\n".getBytes());
            data.add("\n".getBytes());
            data.add("\n".getBytes());
            data.add("\n".getBytes());
            data.add("\n".getBytes());

        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;

	}
	
	/**
	 * Whole values print without decimals (3.0 → "3"); others print with Java's double formatting
	 * (1.5 → "1.5").
	 */
	private String getQty(double qtyd){
		int qty = (int)qtyd;
		if(qtyd == qty)
			return qty+"";
		else
			return qtyd+"";
	}
	
	private boolean isThermal(String prtType) {
		return true;
	}
	
	
	private void setPrintStatus(Order order){
		
	}
	
	public String getEmptyLine(){
		return "<br/>";
	}
	
	/**
	 * Horizontal rule used to separate the item table from the headers and the totals.
	 */
	public String getLine(){
		return "<hr style='border: 1px solid black;line-height:50%;'/>";
	}
	
	
}
