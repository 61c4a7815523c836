/*
 * Prints a report as a picture on the receipt printer. The rows become HTML, Html2Bitmap renders
 * that HTML to a bitmap 480 pixels wide, and the bitmap passes through compressPic and
 * draw2PxPoint. The result follows a printer init, bold-on, a five-line feed and centring, and
 * goes to HardwareManager.writeSlowly for "LP1". The markup builders match the other report
 * handlers but use smaller fonts, plain left titles and columns at 320px and 370px.
 */
package me.torvilix.epos.hardware.printing.printjobhandler;

import android.graphics.Bitmap;
import android.view.Gravity;

import com.izettle.html2bitmap.Html2Bitmap;
import com.izettle.html2bitmap.content.WebViewContent;

import java.util.ArrayList;
import java.util.List;

import me.torvilix.epos.ESCUtil;
import me.torvilix.epos.HardwareManager;
import me.torvilix.epos.StringUtil;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.report.NameQtyTotalLabel;
import me.torvilix.epos.report.NameTotalLabel;
import me.torvilix.epos.report.ReportFormat;
import me.torvilix.epos.report.TitleLabel;
import me.torvilix.epos.ui.activity.MultipleItem;
import me.torvilix.epos.utils.LogUtils;

public class PrintReportHKHandler extends AbstractPrintHandler{
	
	private String encoding = "big5";
	public int BITMAP_WIDTH = 480;
	
	@Override
	public void handle(Object jobData) {
		ReportFormat rf = (ReportFormat)jobData;
		printReport(rf);
	}
	
	private void printReport(ReportFormat rf){
		printHKReport(rf.datas);
	}
	
	private Bitmap getBitmap(String html){
		return new Html2Bitmap.Builder()
				.setContext(ePOSApplication.context)
				.setContent(WebViewContent.html(html))
				.setBitmapWidth(BITMAP_WIDTH)
				.build()
				.getBitmap();
	}
	
	private void printHKReport(List<MultipleItem> q){
		 try {
			 List<byte[]> output = new ArrayList<>();
			 output.add(ESCUtil.init_printer());
			 output.add(ESCUtil.boldOn());
			 output.add(ESCUtil.nextLine(5));
			 output.add(ESCUtil.alignCenter());
			 // Rendering sits inside the same try as the write, so a failure at any step means
			 // nothing at all is sent to the printer.
			 Bitmap compressBitmap = compressPic(getBitmap(getHtmlPrint(q)));
			 output.add(draw2PxPoint(compressBitmap));
			 HardwareManager.getHM(ePOSApplication.context).writeSlowly(output, "LP1");
	     } catch (Exception e) {
		 	
	     }
	}

	
	public String getHtmlPrint(List<MultipleItem> q){
		List<String> html = new ArrayList<>();
		try {
			// No trailing <br> tags follow the rows here, unlike the Flex and NCS markup.
			html.add("<html><head><style>h1 {color:black;}h2 {color:black;line-height:70%;}p {color:black;line-height:70%;font-size:22px}.f1 {font-size:20px;font-family:monospace}.t1 {position:absolute;left:320px;}.t2 {position:absolute;left:370px;}.center {text-align:center;}.right {text-align:right;}</style><body>");
			html.add(drawReport80(q));
			html.add("</body></html>");
		} catch (Exception e) {
		}
		String value="";
		for(int i=0; i<html.size(); i++){
			value=value+html.get(i);
		}
		LogUtils.e("TZZPRINT","html "+value);
		return value;
	}
	
	public String drawReport80(List<MultipleItem> l){
		String value="";
		for(int k=0; k<l.size(); k++){
			MultipleItem mi = l.get(k);
			// Titles starting with five dashes become a rule, centred titles use centerString, and
			// other titles become a plain paragraph. LINE rows get three or two columns by label
			// type, and any other content or item type adds nothing.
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
								value = value + "<p>" + tif.name + "</p>";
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
		// The total is passed to StringUtil.rightAdjust with width 10 and &nbsp as filler before
		// it lands in the t2 column.
		return "<p><span class='f1'>"+n+"</b></span><span class='f1 t1 right'>"+q+"</span><span class='f1 t2 right'>"+StringUtil.rightAdjust(t,10,"&nbsp")+"</span></p>";
	}
	
	public String getTotal(String n, String t){
		return "<p><span class='f1'>"+n+"</b></span><span class='f1 t2 right'>"+StringUtil.rightAdjust(t,10,"&nbsp")+"</span></p>";
	}
	
	public String centerString(String tag, String value){
		return "<"+tag+" class='center'>"+value+"</"+tag+">";
	}
	
	public String getLine(){
		return "<hr style='border: 1px solid black;line-height:50%;'/><p></p>";
	}
}
