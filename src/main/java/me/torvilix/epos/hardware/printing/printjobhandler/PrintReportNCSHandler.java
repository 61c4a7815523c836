/*
 * Prints a report through CTOS CtPrint rather than HardwareManager. handle casts the job to
 * ReportNCSFormat, getHtmlPrint builds HTML from the rows with drawReport58, and Html2Bitmap
 * renders it to a 410-pixel-wide bitmap. A CtPrint page as tall as the bitmap is then drawn and
 * printed. Row markup follows the same rules as the other report handlers, with columns at 180px
 * and 230px.
 */
package me.torvilix.epos.hardware.printing.printjobhandler;

import CTOS.CtPrint;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.Gravity;

import com.izettle.html2bitmap.Html2Bitmap;
import com.izettle.html2bitmap.content.WebViewContent;

import java.util.ArrayList;
import java.util.List;

import me.torvilix.epos.StringUtil;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.report.NameQtyTotalLabel;
import me.torvilix.epos.report.NameTotalLabel;
import me.torvilix.epos.report.ReportNCSFormat;
import me.torvilix.epos.report.TitleLabel;
import me.torvilix.epos.ui.activity.MultipleItem;
import me.torvilix.epos.utils.LogUtils;

public class PrintReportNCSHandler extends AbstractPrintHandler{
	
	private String encoding = "big5";
	public int BITMAP_WIDTH = 480;
	
	@Override
	public void handle(Object jobData) {
		ReportNCSFormat rf = (ReportNCSFormat)jobData;
		printReport(rf);
	}
	
	private void printReport(ReportNCSFormat rf){
		
		// There is no try here, so a failure in rendering or in CtPrint propagates out of handle
		// to its caller.
		CtPrint pt = new CtPrint();
		
		Bitmap bm = getBitmap(getHtmlPrint(rf.datas));
		
		// The page is sized to the bitmap's height, and the image is drawn from its top-left
		// corner.
		pt.initPage(bm.getHeight());
		pt.drawImage(bm, 0, 0);
		pt.printPage();
		
	}
	
	private Bitmap getBitmap(String html){
		// The width is fixed at 410 pixels here, independent of the BITMAP_WIDTH field.
		return new Html2Bitmap.Builder()
				.setContext(ePOSApplication.context)
				.setContent(WebViewContent.html(html))
				.setBitmapWidth(410)
				.build()
				.getBitmap();
	}
	
	public String getHtmlPrint(List<MultipleItem> q){
		List<String> html = new ArrayList<>();
		try {
			html.add("<html><head><style>h1 {color:black;}h2 {color:black;line-height:70%;}p {color:black;line-height:90%;font-size:22px}.f1 {font-size:22px;font-family:monospace}.t1 {position:absolute;left:180px;}.t2 {position:absolute;left:230px;}.center {text-align:center;}.right {text-align:right;}</style><body>");
			html.add(drawReport58(q));
			// Four trailing line breaks add blank space below the last row in the rendered image.
			html.add("<br><br><br><br>");
			html.add("</body></html>");

		} catch (Exception e) {
			// On error the message is logged, and whatever parts were added are still joined and
			// returned, which can be just the style header.
			Log.e("HKHK", "NCS Report Error "+e.getMessage());
			
		}
		String value="";
		for(int i=0; i<html.size(); i++){
			value=value+html.get(i);
		}
		LogUtils.e("TZZPRINT","html "+value);
		return value;
	}
	
	public String drawReport58(List<MultipleItem> l){
		String value="";
		for(int k=0; k<l.size(); k++){
			MultipleItem mi = l.get(k);
			// Titles starting with five dashes become a rule, centred titles go through
			// centerString, and others become bold paragraphs. LINE rows use three columns for
			// NameQtyTotalLabel and two for NameTotalLabel; type 5, other content and unknown
			// types add nothing.
			switch(mi.getItemType()){
			// title row
			case MultipleItem.TITLE:
				TitleLabel tif = (TitleLabel)mi.getContent();
					if(tif.name.startsWith("-----")){
						value=value+getLine();
					}else {
						if (tif.gravity == Gravity.CENTER) {
							value = value + centerString("p", tif.name);
						} else {
							value = value + "<p><b>" + tif.name + "</b></p>";
						}
					}
				break;
			// name / qty / total row
			case MultipleItem.LINE:
				if(mi.getContent() instanceof NameQtyTotalLabel) {
					NameQtyTotalLabel n = (NameQtyTotalLabel) mi.getContent();
					value = value + getLine(n.name, n.qty, n.total);
				}else if(mi.getContent() instanceof NameTotalLabel) {
					NameTotalLabel n = (NameTotalLabel) mi.getContent();
					value = value + getTotal( n.name, n.total);
				}
				break;
			case 5:
				break;
			default:
				System.out.println();
				break;
			}
			
		}
		return value;
	}
	
	
	/**
	 * Builds the same markup as drawReport58; getHtmlPrint calls only drawReport58.
	 */
	public String drawReport80(List<MultipleItem> l){
		String value="";
		for(int k=0; k<l.size(); k++){
			MultipleItem mi = l.get(k);
			switch(mi.getItemType()){
			// title row
			case MultipleItem.TITLE:
				TitleLabel tif = (TitleLabel)mi.getContent();
					if(tif.name.startsWith("-----")){
						value=value+getLine();
					}else {
						if (tif.gravity == Gravity.CENTER) {
							value = value + centerString("p", tif.name);
						} else {
							value = value + "<p><b>" + tif.name + "</b></p>";
						}
					}
				break;
			// name / qty / total row
			case MultipleItem.LINE:
				if(mi.getContent() instanceof NameQtyTotalLabel) {
					NameQtyTotalLabel n = (NameQtyTotalLabel) mi.getContent();
					value = value + getLine(n.name, n.qty, n.total);
				}else if(mi.getContent() instanceof NameTotalLabel) {
					NameTotalLabel n = (NameTotalLabel) mi.getContent();
					value = value + getTotal( n.name, n.total);
				}
				break;
			case 5:
				break;
			default:
				System.out.println();
				break;
			}
			
		}
		return value;
	}
	
	
	public String getLine(String n, String q, String t){
		// Logs the total padded with spaces to width 10, in brackets, before building the HTML
		// row.
		LogUtils.e("TZZREPROT","["+StringUtil.rightAdjust(t,10," ")+"]");
		// The total is padded to 10 places with &nbsp so its right edge lines up.
		return "<p><b><span class='f1'><b>"+n+"</b></span><span class='f1 t1 right'><b>"+q+"</b></span><span class='f1 t2 right'><b>"+StringUtil.rightAdjust(t,10,"&nbsp")+"</b></span></b></p>";
	}
	
	public String getTotal(String n, String t){
		// The total row leaves out the quantity span and puts the total in the same t2 column that
		// getLine uses.
		return "<p><b><span class='f1'><b>"+n+"</b></span><span class='f1 t2 right'><b>"+StringUtil.rightAdjust(t,10,"&nbsp")+"</b></span></b></p>";
	}
	
	public String centerString(String tag, String value){
		return "<"+tag+" class='center'><b>"+value+"</b></"+tag+">";
	}
	
	public String getLine(){
		return "<hr style='border: 1px solid black;line-height:50%;'/><p></p>";
	}
}
