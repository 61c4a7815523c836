/*
 * Prints a ReportTPVFormat on the TPV service printer. getHtmlPrint builds an HTML page from the
 * report's MultipleItem list, using drawReport58 for the body. getBitmap renders that page 410
 * pixels wide, and OrderPrinter turns the bitmap into a message sent to CreditCardService4TPV.
 * TITLE items become a rule, a centred line or a bold line. LINE items become name, quantity and
 * total rows, placed in fixed columns by absolute CSS offsets.
 */
package me.torvilix.epos.hardware.printing.printjobhandler;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.Gravity;

import com.izettle.html2bitmap.Html2Bitmap;
import com.izettle.html2bitmap.content.WebViewContent;

import java.util.ArrayList;
import java.util.List;

import me.torvilix.epos.StringUtil;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.hardware.CreditcardManager;
import me.torvilix.epos.hardware.igtpv.CreditCardService4TPV;
import me.torvilix.epos.hardware.igtpv.OrderPrinter;
import me.torvilix.epos.report.NameQtyTotalLabel;
import me.torvilix.epos.report.NameTotalLabel;
import me.torvilix.epos.report.ReportTPVFormat;
import me.torvilix.epos.report.TitleLabel;
import me.torvilix.epos.ui.activity.MultipleItem;
import me.torvilix.epos.utils.LogUtils;

public class PrintEODReportTPVHtmlHandler extends AbstractPrintHandler{

	@Override
	public void handle(Object job) {
		printReport((ReportTPVFormat)job);
	}
	
	public int BITMAP_WIDTH = 480;
	private void printReport(ReportTPVFormat form) {
			// Rendering runs before the service check, so a failing render never reaches init or
			// printing.
			Bitmap bm = getBitmap(getHtmlPrint(form.datas));
			if(CreditcardManager.getCM().currentCS==null)
				CreditCardService4TPV.getInstance().init(null);
			String printMessage = OrderPrinter.getPrintReport(bm);
			CreditCardService4TPV.getInstance().printReport(printMessage);
	}

	private Bitmap getBitmap(String htmlContent) {
		return new Html2Bitmap.Builder()
				.setContext(ePOSApplication.context)
				.setContent(WebViewContent.html(htmlContent))
				.setBitmapWidth(410)
				.build()
				.getBitmap();
	}
	
	public String getHtmlPrint(List<MultipleItem> datas) {
		List<String> html = new ArrayList<String>();
		try {
			// Monospace 22px text in .f1 keeps the columns even; .t1 starts the quantity at 180px
			// and .t2 starts the total at 230px.
			html.add("<html><head>"
					+"<style>"
					+"h1 {color:black;}"
					+"h2 {color:black;line-height:70%;}"
					+"p {color:black;line-height:90%;font-size:22px}"
					+".f1 {font-size:22px;font-family:monospace}"
					+".t1 {position:absolute;left:180px;}"
					+".t2 {position:absolute;left:230px;}"
					+".center {text-align:center;}"
					+".right {text-align:right;}"
					+"</style>"
					+"<body>");
			html.add(drawReport58(datas));
			html.add("<br><br><br><br>");
			html.add("</body></html>");
		}catch(Exception e) {
			Log.e("HKHK", "NCS Report Error "+e.getMessage());
		}
		String res = "";
		
		for(int i=0; i<html.size(); i++) {
			res +=html.get(i);
		}
		LogUtils.e("TZZPRINT", "html "+res);
		return res;
	}
	
	public String drawReport58(List<MultipleItem> items) {
		String html = "";
				
		for(int i=0; i<items.size(); i++) {

			MultipleItem item = items.get(i);
			switch (item.getItemType()) {
			// A title that starts with five dashes becomes a horizontal rule, whatever else it
			// holds; only a title with Gravity.CENTER is centred.
			case MultipleItem.TITLE:
				TitleLabel tl = (TitleLabel) item.getContent();
				if(tl.name.startsWith("-----")) {
					html+=getLine();
				} else if(tl.gravity==Gravity.CENTER) {
					html+=centerString("p", tl.name);
				}else {
					html+="<p><b>"+tl.name+"</b></p>";
				}
				break;
			// Content is checked by type, so a LINE holding any other label adds nothing.
			case MultipleItem.LINE:
				if(item.getContent() instanceof NameQtyTotalLabel) {
					NameQtyTotalLabel nql = (NameQtyTotalLabel) item.getContent();
					html+=getLine(nql.name, nql.qty, nql.total);
				}else if(item.getContent() instanceof NameTotalLabel) {
					NameTotalLabel ntl = (NameTotalLabel) item.getContent();
					html+=getTotal(ntl.name, ntl.total);
				}
				break;
			// Type 5 and any unmatched type add no HTML.
			case 5:
				break;

			default:
				System.out.println();
				break;
			}

		}
		return html;
	}
	
	/**
	 * The mapping matches drawReport58 row for row; getHtmlPrint calls drawReport58, not this
	 * method.
	 */
	public String drawReport80(List<MultipleItem> items) {
		String html = "";
		
		for(int i=0; i<items.size(); i++) {

			MultipleItem item = items.get(i);
			switch (item.getItemType()) {
			case MultipleItem.TITLE:
				TitleLabel tl = (TitleLabel) item.getContent();
				if(tl.name.startsWith("-----")) {
					html+=getLine();
				} else if(tl.gravity==Gravity.CENTER) {
					html+=centerString("p", tl.name);
				}else {
					html+="<p><b>"+tl.name+"</b></p>";
				}
				break;
			case MultipleItem.LINE:
				if(item.getContent() instanceof NameQtyTotalLabel) {
					NameQtyTotalLabel nql = (NameQtyTotalLabel) item.getContent();
					html+=getLine(nql.name, nql.qty, nql.total);
				}else if(item.getContent() instanceof NameTotalLabel) {
					NameTotalLabel ntl = (NameTotalLabel) item.getContent();
					html+=getTotal(ntl.name, ntl.total);
				}
				break;
			case 5:
				break;

			default:
				System.out.println();
				break;
			}

		}
		return html;
	}

	/**
	 * The total is passed through StringUtil.rightAdjust with width 10 and "&nbsp" as fill, so any
	 * padding shows as non-breaking spaces. The log line uses plain spaces inside brackets to show
	 * the padded width.
	 */
	public String getLine(String a, String b, String c) {
		LogUtils.e("TZZREPROT", "["+StringUtil.rightAdjust(c, 10, " ")+"]");
		return "<p><b><span class='f1'><b>"+a+"</b></span>"
				+"<span class='f1 t1 right'><b>"+b+"</b></span>"
				+"<span class='f1 t2 right'><b>"+StringUtil.rightAdjust(c, 10, "&nbsp")+"</b></span>"
				+"</b></p>";
	}
	/**
	 * Like the three-column row but with no quantity span, so the total still starts at the .t2
	 * column.
	 */
	public String getTotal(String a, String b) {
		return "<p><b><span class='f1'><b>"+a+"</b></span>"
				+"<span class='f1 t2 right'><b>"+StringUtil.rightAdjust(b, 10, "&nbsp")+"</b></span>"
				+"</b></p>";
	}
	
	/**
	 * b is the tag name and a the text: centerString("p", "TOTAL") gives <p
	 * class='center'><b>TOTAL</b></p>.
	 */
	public String centerString(String b, String a) {
		return "<"+b+" class='center'><b>"+a+"</b></"+b+">";
	}
	
	/**
	 * The empty paragraph after the rule adds space before the next row.
	 */
	public String getLine() {
		return "<hr style='border: 1px solid black;line-height:50%;'/><p></p>";
	}
}
