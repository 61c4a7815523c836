/*
 * Sends a list of report items to the TPV service printer. handle ignores its job, so printing
 * happens only through the static printReport.
 */
package me.torvilix.epos.hardware.printing.printjobhandler;

import java.util.List;

import me.torvilix.epos.hardware.CreditcardManager;
import me.torvilix.epos.hardware.igtpv.CreditCardService4TPV;
import me.torvilix.epos.hardware.igtpv.OrderPrinter;
import me.torvilix.epos.ui.activity.MultipleItem;

public class PrintEODReportTPVHandler extends AbstractPrintHandler{

	@Override
	public void handle(Object job) {
		
	}
	
	public static void printReport(List<MultipleItem> datas) {
		// Initialises the TPV service when CreditcardManager has no current one, before the report
		// is printed.
		if(CreditcardManager.getCM().currentCS==null)
			CreditCardService4TPV.getInstance().init(null);
		
		String printMessage = OrderPrinter.getPrintXData(datas);
		CreditCardService4TPV.getInstance().printReport(printMessage);
	}

}
