/*
 * Builds a terminal totals report as an HTML page from a ReportRoot and renders HTML to a bitmap
 * through the Html2Bitmap library. It shares its helper set and stylesheet with the receipt
 * builder, but its bitmap is 500px wide and getKV places values at 400px. getHtmlPrint walks
 * report.operation.payload for the merchant and report header. It prints one line per report type
 * that has detail, then the reported total. Callers reach one shared object through getPH, and its
 * constructor tries once to load the SystemPrinter record with id 1.
 */
package me.torvilix.epos.hardware.newcastles;

import android.graphics.Bitmap;

import com.izettle.html2bitmap.Html2Bitmap;
import com.izettle.html2bitmap.content.WebViewContent;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import me.torvilix.epos.StringUtil;
import me.torvilix.epos.currency.Currency;
import me.torvilix.epos.data.BeeScale;
import me.torvilix.epos.data.SystemPrinter;
import me.torvilix.epos.db.DAO;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.hardware.igtpv.data.report.Payload;
import me.torvilix.epos.hardware.igtpv.data.report.ReportRoot;
import me.torvilix.epos.hardware.igtpv.data.report.Type;
import me.torvilix.epos.hardware.igtpv.data.report.TypeDetail;
import me.torvilix.epos.hardware.igtpv.data.report.TypeStatusReport;
import me.torvilix.epos.utils.LogUtils;

public class TPVReportHtmlHandler {
	/**
	 * Created on the first getPH call and returned on every later one.
	 */
	public static TPVReportHtmlHandler instance;
	
	public static DateFormat DF = new SimpleDateFormat("dd/MM/yyyy HH:mm");
	public static DateFormat DFW = new SimpleDateFormat("dd/MM/yy HH:mm");
	/**
	 * Two decimals, no grouping, and a leading minus for negatives: -7.1 gives "-7.10".
	 */
	public static DecimalFormat EF = new DecimalFormat("###0.00;-###0.00");
	/**
	 * Left null when the constructor's lookup throws.
	 */
	SystemPrinter sysPrinter = null;
	/**
	 * 500px wide, so the value column at 400px (.t4) leaves 100px for the amount text.
	 */
	int MAX_WIDTH = 500;
	
	private String TAG = "SYSPRN";
	
	public TPVReportHtmlHandler() {
		try {
			// A failed lookup is only logged; the object is still built.
			sysPrinter = (SystemPrinter) DAO.getInstance().getDao(SystemPrinter.class).queryForId(1);
		}catch(Exception e){
			LogUtils.e(TAG, e.getMessage());
		}
	}

	/**
	 * Uses the application context and a fixed width; the output height follows the content.
	 */
	private Bitmap getBitmap(String html){
		Html2Bitmap html2bitmap = new Html2Bitmap.Builder()
				.setContext(ePOSApplication.context)
				.setContent(WebViewContent.html(html))
				.setBitmapWidth(MAX_WIDTH)
				.build();

		return html2bitmap.getBitmap();
	}

	public Bitmap getPrintBM(String html) {
		return getBitmap(html);
	}

	/**
	 * Lazily creates the shared object so the printer lookup runs once.
	 */
	public static TPVReportHtmlHandler getPH() {
		if(instance==null) {
			instance = new TPVReportHtmlHandler();
		}
		return instance;
	}

	/**
	 * Left text inline, second value pinned at 200px (.t2).
	 */
	public String getLine(String l, String center){
		StringBuffer sb = new StringBuffer();
		sb.append("<p>");
		sb.append("<span class='f1'>").append(l).append("</span>");
		sb.append("<span class='f1 t2 right'>").append(center).append("</span>");
		sb.append("</p>");
		return sb.toString();
	}

	/**
	 * Three columns in a tight h4: left inline, then spans pinned at 200px and 300px.
	 */
	public String get3Line(String l, String center, String right){
		StringBuffer sb = new StringBuffer();
		sb.append("<h4 class='s20'>");
		sb.append("<span >").append(l).append("</span>");
		sb.append("<span class='t2 center'>").append(center).append("</span>");
		sb.append("<span class='t3 right'>").append(right).append("</span>");
		sb.append("</h4>");
		return sb.toString();
	}

	public String getCardLine(String l, String center){
		StringBuffer sb = new StringBuffer();
		sb.append("<p>");
		sb.append("<span class='f1'>").append(l).append("</span>");
		sb.append("<span class='f1 left'>").append(center).append("</span>");
		sb.append("</p>");
		return sb.toString();
	}


	/**
	 * The value is pinned at 400px (.t4) rather than 300px, because report labels such as type
	 * names can be longer than receipt keys.
	 */
	public String getKV(String key, String value){
		StringBuffer sb = new StringBuffer();
		sb.append("<p>");
		sb.append("<span class='f2'>").append(key).append("</span>");
		sb.append("<span class='f2 t4 right'>").append(value).append("</span>");
		sb.append("</p>");
		return sb.toString();
	}

	// content padded to 24 characters with the pad string
	public String getUnderLine(String tag, String pad, String content) {
		StringBuffer sb = new StringBuffer();
		// Tight 20% line-height keeps padded rows compact.
		sb.append("<").append(tag).append(" class='center shorter'>");
		sb.append(StringUtil.leftAdjust(content, 24, pad));
		sb.append("</").append(tag).append(">");
		return sb.toString();
	}

	public String centerString(String tag, String value) {
		StringBuffer sb = new StringBuffer();
		sb.append("<").append(tag).append(" class='center'>");
		sb.append(value);
		sb.append("</").append(tag).append(">");
		return sb.toString();
	}

	/**
	 * Adds the caller's class after 'center' without losing the centring.
	 */
	public String centerString(String tag, String clazz, String value) {
		StringBuffer sb = new StringBuffer();
		sb.append("<").append(tag).append(" class='center ").append(clazz).append("'>");
		sb.append(value);
		sb.append("</").append(tag).append(">");
		return sb.toString();
	}
	public String rightString(String tag, String value) {
		StringBuffer sb = new StringBuffer();
		sb.append("<").append(tag).append(" class='right'>");
		sb.append(value);
		sb.append("</").append(tag).append(">");
		return sb.toString();
	}
	public String tagString(String tag, String value) {
		StringBuffer sb = new StringBuffer();
		sb.append("<").append(tag).append(">");
		sb.append(value);
		sb.append("</").append(tag).append(">");
		return sb.toString();
	}
	public String tagString(String tag, String clazz, String value) {
		StringBuffer sb = new StringBuffer();
		sb.append("<").append(tag).append(" class='").append(clazz).append("'>");
		sb.append(value);
		sb.append("</").append(tag).append(">");
		return sb.toString();
	}

	/**
	 * Defaults to the 18px bold condensed h2 style.
	 */
	public String centerString(String value) {
		return centerString("h2", value);
	}

	public String normalString(String value) {
		return normalString("p", value);
	}

	public String normalString(String tag, String value) {
		StringBuffer sb = new StringBuffer();
		sb.append("<").append(tag).append(" class='left'>");
		sb.append(value);
		sb.append("</").append(tag).append(">");
		return sb.toString();
	}

	public String normalHuge(String tag, String value) {
		StringBuffer sb = new StringBuffer();
		// Allows wrapping at any character with normal line height, for long unspaced text.
		sb.append("<").append(tag).append(" class='left break'>");
		sb.append(value);
		sb.append("</").append(tag).append(">");
		return sb.toString();
	}

	/**
	 * Truncates toward zero: 3.7 gives "3".
	 */
	private String geQtyString(double qty){
		return (int) qty + "";
	}
	/**
	 * Right-aligned left text, middle at 50px, right column at 200px.
	 */
	public String getLine(String l, String c, String r){
		StringBuffer sb = new StringBuffer();
		sb.append("<p>");
		sb.append("<span class='f1 right'>").append(l).append("</span>");
		sb.append("<span class='f1 t1'>").append(c).append("</span>");
		sb.append("<span class='f1 t2 right'>").append(r).append("</span>");
		sb.append("</p>");
		return sb.toString();
	}

	public String getHtmlPrint(ReportRoot sale){
		List<String> list = new ArrayList<>();

		list.add("<html><head><style>h1 {color:black;}h2 {color:black;font-size:18px;font-stretch:ultra-condensed;font-weight:bold;}" +
				"h3 {color:black;font-size:30px;font-weight:bold;}h4 {color:black;font-size:25px;font-stretch:ultra-condensed;font-weight:bold;}" +
				"h5 {color:black;font-size:20px;font-stretch:ultra-condensed;font-weight:bold;transform: scaleY(1.3)}" +
				"p {color:black;line-height:40%;font-size:25px}" +
				".f1 {font-size:25px}" +
				".f2 {font-size:22px}" +
				".fb {color:black;font-size:25px;font-weight:bold;}" +
				".fc {color:black;font-size:22px;font-weight:bold;font-stretch:ultra-condensed;}" +
				".fapp {color:black;font-size:35px;font-weight:bold;}" +
				".t1 {position:absolute;left:50px;}" +
				".t2 {position:absolute;left:200px;}" +
				".t3 {position:absolute;left:300px;}" +
				".t4 {position:absolute;left:400px;}" +
				".center {text-align:center;}" +
				".right {text-align:right;}" +
				".shorter {line-height:20%;}" +
				".s20 {line-height:20%;}" +
				".s40 {line-height:40%;}" +
				".break {word-break:break-all;line-height:100%}" +
				"</style><body>");

		// Reads merchant name and location through the nested report objects; each link in the
		// chain must be present.
		list.add(centerString("h1", sale.report.operation.payload.merchant.name));
		list.add(centerString("h1", sale.report.operation.payload.merchant.location));
		list.add(getEmptyLine());

		Payload payload = sale.report.operation.payload;

		list.add(centerString("p", payload.report.date + " " + payload.report.time));
		list.add(getKV("Merchant ID:", payload.merchant.id));
		list.add(getKV("Terminal ID:", payload.report.getTID()));

		list.add(getEmptyLine());
		list.add(getEmptyLine());
		// The operation name from the root object is used as the report title.
		list.add(centerString("h1", sale.operation));
		list.add(getEmptyLine());

		TypeStatusReport ts = payload.report.typeStatusReport;
		ArrayList<Type> types = ts.types;

		String symbol = ePOSApplication.currency.getSymbol();
		Currency currency = ePOSApplication.currency;
		// Types whose getTD returns null are skipped, so only types with detail appear; the order
		// of the list is the print order.
		for (int i = 0; i < types.size(); i++){
			Type ti = types.get(i);
			TypeDetail det = ti.getTD();
			if(det != null){
				try{
					// Amounts are in minor units: "4500" gives 45.0 before formatting.
					double d = Double.parseDouble(det.amount)/100d;
					list.add(getKV(det.name, currency.getDF().format(BeeScale.getValue(d))
							+ " " + symbol));
				}catch (NumberFormatException e){
					// One unparseable amount stops the whole report with a RuntimeException
					// wrapping the NumberFormatException; the receipt builder falls back to 0
					// instead.
					throw  new RuntimeException(e);
				}
			}
		}
		// The total is taken from the report's own amount field, not summed from the lines above,
		// so the two can differ.
		try{
			double d = Double.parseDouble(ts.amount) /100d;
			list.add(getKV("total", currency.getDF().format(BeeScale.getValue(d))
					+ " " + symbol));
		}catch (NumberFormatException e){
			throw  new RuntimeException(e);
		}
		list.add("</body></html>");
		String html = "";
		// Joins all fragments in order into the final HTML string.
		for (int i= 0; i< list.size(); i++){
			html += list.get(i);
		}
		return html;
	}

	/**
	 * One blank line used to separate sections.
	 */
	public String getEmptyLine() {
		return "<br/>";
	}

	/**
	 * A solid 1px horizontal rule for separating blocks.
	 */
	public String getLine() {
		return "<hr style='border: 1px solid black;line-height:50%;'/>";
	}
}
