/*
 * Prints the HTML of an HtmlPrint job as an image on "LP1". The page is rendered to a Bitmap by
 * Html2Bitmap, then passed through compressPic and draw2PxPoint. The result follows printer init,
 * bold on, a five-line feed and centre alignment. Any exception while building or writing drops
 * the job silently.
 */
package me.torvilix.epos.hardware.printing.printjobhandler;

import android.graphics.Bitmap;

import com.izettle.html2bitmap.Html2Bitmap;
import com.izettle.html2bitmap.content.WebViewContent;

import java.util.ArrayList;
import java.util.List;

import me.torvilix.epos.ESCUtil;
import me.torvilix.epos.HardwareManager;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.hardware.HtmlPrint;

public class PrintHtmlHandler extends AbstractPrintHandler {

	@Override
	public void handle(Object job) {
		printIt(((HtmlPrint)job).getHtml());
	}
	private void printIt(String html) {
		List<byte[]> data = new ArrayList<byte[]>();
		try {
			data.add(ESCUtil.init_printer());
			data.add(ESCUtil.boldOn());
			data.add(ESCUtil.nextLine(5));
			data.add(ESCUtil.alignCenter());
			data.add(draw2PxPoint(compressPic(getBitmap(html))));
			HardwareManager.getHM(ePOSApplication.context).writeSlowly(data, "LP1");
		}catch(Exception e) {
			
		}		
	}
	
	/**
	 * No bitmap width is set here, unlike the 410 pixels used by the report handler.
	 */
	private Bitmap getBitmap(String htmlContent) {
		return new Html2Bitmap.Builder()
				.setContext(ePOSApplication.context)
				.setContent(WebViewContent.html(htmlContent))
				.build()
				.getBitmap();
	}
}
