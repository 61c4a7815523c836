/*
 * Builds a card-payment receipt as an HTML page from a SaleResponse and turns HTML into a bitmap
 * through the Html2Bitmap library. The small helpers each wrap text in a tag carrying CSS classes,
 * and getHtmlPrint defines those classes in its stylesheet. getHtmlPrint joins the pieces into one
 * document, and getPrintBM renders that string at MAX_WIDTH pixels. Callers reach one shared
 * object through getPH. Its constructor tries once to load the SystemPrinter record with id 1.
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
import me.torvilix.epos.data.BeeScale;
import me.torvilix.epos.data.SystemPrinter;
import me.torvilix.epos.db.DAO;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.hardware.igtpv.data.SaleResponse;
import me.torvilix.epos.utils.LogUtils;

public class TPVHtmlHandler {
	/**
	 * Holds the object that getPH creates on its first call; later calls return this same object.
	 */
	public static TPVHtmlHandler instance;
	
	public static DateFormat DF = new SimpleDateFormat("dd/MM/yyyy HH:mm");
	public static DateFormat DFW = new SimpleDateFormat("dd/MM/yy HH:mm");
	/**
	 * Two decimals with no grouping, and a minus sign for negatives: 1234.5 gives "1234.50" and -3
	 * gives "-3.00".
	 */
	public static DecimalFormat EF = new DecimalFormat("###0.00;-###0.00");
	/**
	 * Stays null when the lookup in the constructor throws.
	 */
	SystemPrinter sysPrinter = null;
	/**
	 * Bitmap width in pixels; the absolute offsets .t1 to .t4 (50 to 300 px for the columns used
	 * here) are laid out inside this width.
	 */
	int MAX_WIDTH = 480;
	
	private String TAG = "SYSPRN";
	
	public TPVHtmlHandler() {
		try {
			// Any failure here, including a DAO error, is only logged, so construction always
			// succeeds.
			sysPrinter = (SystemPrinter) DAO.getInstance().getDao(SystemPrinter.class).queryForId(1);
		}catch(Exception e){
			LogUtils.e(TAG, e.getMessage());
		}
	}

	/**
	 * Renders with the application-wide context, so it does not depend on an activity; the height
	 * comes from the rendered content and the width is fixed.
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
	
	public static TPVHtmlHandler getPH() {
		if(instance==null) {
			instance = new TPVHtmlHandler();
		}
		return instance;
	}
	
	/**
	 * Two columns on one paragraph: the left text flows normally and the second span is pinned at
	 * 200px (.t2), so long left text can run under it.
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
	 * Three columns inside a tight-spaced h4 (.s20, line-height 20%): left inline, then spans
	 * pinned at 200px and 300px.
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

	/**
	 * Unlike getLine, the second span has no offset class, so it follows the first text directly
	 * on the same line.
	 */
	public String getCardLine(String l, String center){
		StringBuffer sb = new StringBuffer();
		sb.append("<p>");
		sb.append("<span class='f1'>").append(l).append("</span>");
		sb.append("<span class='f1 left'>").append(center).append("</span>");
		sb.append("</p>");
		return sb.toString();
	}


	/**
	 * Key in 22px type; the value is pinned at 300px (.t3), so keys longer than that width overlap
	 * it.
	 */
	public String getKV(String key, String value){
		StringBuffer sb = new StringBuffer();
		sb.append("<p>");
		sb.append("<span class='f2'>").append(key).append("</span>");
		sb.append("<span class='f2 t3 right'>").append(value).append("</span>");
		sb.append("</p>");
		return sb.toString();
	}
	
	// content padded to 24 characters with the pad string
	public String getUnderLine(String tag, String pad, String content) {
		StringBuffer sb = new StringBuffer();
		// 'shorter' cuts line-height to 20% so padded rows sit close together.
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
	
	public String centerString(String tag, String clazz, String value) {
		StringBuffer sb = new StringBuffer();
		// The extra class is added after 'center', so a caller can add spacing or size classes
		// while keeping the centring.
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
	 * Defaults to h2, which the stylesheet styles as 18px bold condensed text.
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
		// 'break' lets long unspaced values such as IDs wrap at any character and restores full
		// line height, where plain p uses 40%.
		sb.append("<").append(tag).append(" class='left break'>");
		sb.append(value);
		sb.append("</").append(tag).append(">");
		return sb.toString();
	}

	/**
	 * Drops the fraction toward zero: 2.9 gives "2" and -1.5 gives "-1".
	 */
	private String geQtyString(double qty){
		return (int) qty + "";
	}
	/**
	 * The left text is right-aligned in its span, the middle starts at 50px and the right at
	 * 200px.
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

	/**
	 * Appends the rows in print order: an optional REFUND banner, then merchant, date, card,
	 * result, amount, location and issuer, then the key/value detail rows.
	 */
	public String getHtmlPrint(SaleResponse sale){
		List<String> list = new ArrayList<>();

		// Every class that the helpers emit (f1, f2, t1-t4, center, right, shorter, s20, break)
		// must be defined here, or that row loses its layout.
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


		// Any type other than "refund" (case ignored) is printed as a sale.
		boolean isRefund = sale.getTicket().getType().equalsIgnoreCase("refund");

		if(isRefund) {
			list.add(centerString("h1", "REFUND"));
			list.add(getEmptyLine());
		}
		list.add(centerString("h1", sale.getTicket().getMerchantName()));
		list.add(getEmptyLine());

		list.add(centerString("p", sale.getTicket().getDate() + " " + sale.getTicket().getTime()));
		list.add(centerString("p", sale.getTicket().getCardNumber()));

		list.add(getEmptyLine());
		list.add(centerString("h1", sale.getResultMessage()));
		list.add(getEmptyLine());
		list.add(getEmptyLine());
		// The amount arrives in minor units; if it cannot be parsed the receipt still prints and
		// shows 0.
		double amt = 0;
		try{
			amt = Double.parseDouble(sale.getTicket().getAmount());
		}catch (NumberFormatException e){

		}
		// Example: "1250" parses to 1250.0, and 1250 / 100 = 12.5, which the currency format and
		// symbol then print.
		list.add(centerString("h1", ePOSApplication.currency.getDF()
				.format(BeeScale.getValue(amt/ 100d)) + " " +
				ePOSApplication.currency.getSymbol()));


		list.add(getEmptyLine());
		list.add(centerString("p", sale.getTicket().getLocation()));
		list.add(getEmptyLine());
		list.add(centerString("p", sale.getTicket().getCardIssuer()));
		list.add(getEmptyLine());
		list.add(getKV("Comercio: ", sale.getTicket().getMerchantId()));
		list.add(getKV("Terminal: ", sale.getTicket().getTerminalId()));
		list.add(getKV("Authorization: ", sale.getTicket().getAuthorization()));
		list.add(getKV("AID: ", sale.getTicket().getAID()));
		list.add(getKV("Referencia: ", sale.getTicket().getId()));

		// Refunds show the original transaction reference instead of the order number.
		if(isRefund){
			list.add(getKV("Org. ID:", sale.getTicket().getOriginalTransactionId()));
			list.add(getKV("Org. Date:", sale.getTicket().getOriginalTransactionDate()));
		}else{
			list.add(getKV("Check#:", sale.orderId));
		}

		list.add("</body></html>");
		String html = "";
		// Joins the fragments in insertion order into one string with no separators.
		for (int i= 0; i< list.size(); i++){
			html += list.get(i);
		}
		return html;
	}

	/**
	 * Adds one blank line of vertical space between sections.
	 */
	public String getEmptyLine() {
		return "<br/>";
	}

	/**
	 * A solid 1px horizontal rule used as a separator.
	 */
	public String getLine() {
		return "<hr style='border: 1px solid black;line-height:50%;'/>";
	}
}
