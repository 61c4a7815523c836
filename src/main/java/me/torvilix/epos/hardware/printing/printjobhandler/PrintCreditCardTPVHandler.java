/*
 * Prints a TPVTicket's SaleResponse as an image. The sale is turned into HTML and then a Bitmap by
 * a TPVHtmlHandler. If NCSUtils.isTPVPrinter() is true, OrderPrinter turns the bitmap into a
 * message printed through the CreditCardService4TPV singleton. Otherwise the bitmap becomes image
 * bytes written to "LP1". Any exception, including a failed cast of the job, is logged under "TPV"
 * and the job is dropped.
 */
package me.torvilix.epos.hardware.printing.printjobhandler;

import android.graphics.Bitmap;
import android.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import me.torvilix.epos.ESCUtil;
import me.torvilix.epos.HardwareManager;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.hardware.CreditcardManager;
import me.torvilix.epos.hardware.igtpv.CreditCardService4TPV;
import me.torvilix.epos.hardware.igtpv.OrderPrinter;
import me.torvilix.epos.hardware.igtpv.data.SaleResponse;
import me.torvilix.epos.hardware.newcastles.NCSUtils;
import me.torvilix.epos.hardware.newcastles.TPVHtmlHandler;
import me.torvilix.epos.hardware.printing.TPVTicket;

/*
 * Prints the card payment receipt.
 * */
public class PrintCreditCardTPVHandler extends ToPrintSTDHandler{
	public static DateFormat DDF = new SimpleDateFormat("EEE dd/MM/yy HH:mm a");
	
	private TPVHtmlHandler htmlHandler = null;
	@Override
	public void handle(Object job) {
		try{
			Log.e("TPV","handle print ");
			
			TPVTicket tt = (TPVTicket) job;
			SaleResponse sale = tt.sr;
			
			// The handler is fetched on first use and kept for later jobs on this instance.
			if(htmlHandler == null)
				htmlHandler = TPVHtmlHandler.getPH();
			String htmlContent = htmlHandler.getHtmlPrint(sale);

			Bitmap bmContent = htmlHandler.getPrintBM(htmlContent);
			if(NCSUtils.isTPVPrinter()) {
				String printMessage = OrderPrinter.getPrintReport(bmContent);
				// With no current service on CreditcardManager, the TPV service is initialised
				// first, so init always runs before printReport here.
				if(CreditcardManager.getCM().currentCS==null)
	  				CreditCardService4TPV.getInstance().init(null);		
				CreditCardService4TPV.getInstance().printReport(printMessage);
			}else {
				List<byte[]> data = new ArrayList<byte[]>();
				data.add(ESCUtil.init_printer());
				// ESC a 0 is the ESC/POS left-alignment command, set before the image bytes.
				data.add("\u001ba\0".getBytes());
				data.add(draw2PxPoint(compressPic(bmContent)));
				// Nine line feeds in all move the printed image past the tear-off point.
				data.add("\n\n\n\n".getBytes());
				data.add("\n".getBytes());
				data.add("\n".getBytes());
				data.add("\n".getBytes());
				data.add("\n".getBytes());
				data.add("\n".getBytes());

				HardwareManager.getHM(ePOSApplication.context).writeSlowly(data, "LP1");
			}
			
		}catch(Exception e){
		Log.e("TPV","error "+e.getMessage());
		}
	}
}
