/*
 * Prints a flexible report as HTML through the Clover service instead of a byte stream. handle
 * casts the job to ReportFlexFormat, and printReport runs an AsyncTask. Before the background step
 * it shows progress and calls init(null) on the Clover service when no card service is current. In
 * the background it waits for the device to report ready. Afterwards, on the UI thread, it hides
 * progress and, only if the device was ready, builds markup with getHtmlPrint/drawReport80, passes
 * it to printHtml, clears the current card service and disconnects.
 */
package me.torvilix.epos.hardware.printing.printjobhandler;

import android.os.AsyncTask;
import android.view.Gravity;

import java.util.ArrayList;
import java.util.List;

import me.torvilix.epos.StringUtil;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.hardware.CreditcardManager;
import me.torvilix.epos.hardware.clover.CreditCardService4CloverNative;
import me.torvilix.epos.report.NameQtyTotalLabel;
import me.torvilix.epos.report.NameTotalLabel;
import me.torvilix.epos.report.ReportFlexFormat;
import me.torvilix.epos.report.TitleLabel;
import me.torvilix.epos.ui.activity.MultipleItem;
import me.torvilix.epos.utils.LogUtils;

public class PrintReportFlexHandler extends AbstractPrintHandler{
	
	private String encoding = "big5";
	public int BITMAP_WIDTH = 480;
	
	@Override
	public void handle(Object jobData) {
		ReportFlexFormat rf = (ReportFlexFormat)jobData;
		printReport(rf);
	}
	
	private void printReport(ReportFlexFormat rf){
		new AsyncTask<Void, Void, Boolean>(){
			@Override
			protected Boolean doInBackground(Void... voids) {
				// an interrupted wait does not count as an attempt
				for(int i=0; i<10; ){
					try {
						// Up to 10 polls 500 ms apart, so the wait gives up and returns false
						// after about 5 seconds of sleeping.
						if(CreditCardService4CloverNative.getInstance().deviceReady.get()) {
							return true;
						}
						Thread.sleep(500);
						i++;
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				return false;
			}

			@Override
			protected void onPreExecute() {
				// This runs on the UI thread before the background poll, so the service init below
				// is called before deviceReady is first read.
				ePOSApplication.currentActivity.showProgress();
				if(CreditcardManager.getCM().currentCS == null) {
					CreditCardService4CloverNative.getInstance().init(null);
				}
			}

			@Override
			protected void onPostExecute(Boolean result) {
				try {

					ePOSApplication.currentActivity.hideProgress();
					// When the device never became ready, nothing is printed and no disconnect
					// happens. printFlexReport swallows its own exceptions, so the disconnect
					// still follows a failed print.
					if (result) {
						printFlexReport(rf.datas);
						CreditcardManager.getCM().currentCS = null;
						CreditCardService4CloverNative.getInstance().disconnect();

					}
				} catch (Exception ex){
					ex.printStackTrace();
				}
			}
		}.execute();
		
	}

	private void printFlexReport(List<MultipleItem> q) {
		try {
			String content =  getHtmlPrint(q);
			CreditCardService4CloverNative.getInstance().printHtml(content);

		} catch (Exception e) {
		}


	}

	public String getHtmlPrint(List<MultipleItem> q){
		List<String> html = new ArrayList<>();
		try {
			// Column classes t1 and t2 are absolutely placed at 280px and 330px, so the quantity
			// and total columns sit at fixed offsets whatever the name length.
			html.add("<html><head><style>h1 {color:black;}h2 {color:black;line-height:70%;}p {color:black;line-height:90%;font-size:28px}.f1 {font-size:28px;font-family:monospace}.t1 {position:absolute;left:280px;}.t2 {position:absolute;left:330px;}.center {text-align:center;}.right {text-align:right;}</style><body>");
			// If drawReport80 throws, for example on a title with a null name, the catch leaves
			// only the style header in the list, and that alone is returned.
			html.add(drawReport80(q));
			html.add("<br><br><br><br>");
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
			// TITLE rows whose name starts with five dashes become a horizontal rule. LINE rows
			// holding other than the two label types, type 5 and unknown types add nothing to the
			// markup.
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
		LogUtils.e("TZZREPROT","["+StringUtil.rightAdjust(t,10," ")+"]");
		// The total is right-padded to 10 with &nbsp so the amounts line up in the monospace
		// column.
		return "<p><b><span class='f1'><b>"+n+"</b></span><span class='f1 t1 right'><b>"+q+"</b></span><span class='f1 t2 right'><b>"+StringUtil.rightAdjust(t,10,"&nbsp")+"</b></span></b></p>";
	}
	
	public String getTotal(String n, String t){
		return "<p><b><span class='f1'><b>"+n+"</b></span><span class='f1 t2 right'><b>"+StringUtil.rightAdjust(t,10,"&nbsp")+"</b></span></b></p>";
	}
	
	public String centerString(String tag, String value){
		return "<"+tag+" class='center'><b>"+value+"</b></"+tag+">";
	}
	
	public String getLine(){
		return "<hr style='border: 1px solid black;line-height:50%;'/><p></p>";
	}
}
