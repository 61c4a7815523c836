/*
 * Closes the current order. On a server, an order without an id first gets one; an order that is
 * not balanced is rejected. Depending on the receipt and fiscal settings, it then prints an
 * invoice, opens the cash drawer, or does neither. It then starts a SaveOrderTask for the order
 * with the employee and true.
 */
package me.torvilix.epos.function.funcs;

import android.view.View;

import me.torvilix.epos.HardwareManager;
import me.torvilix.epos.KickDrawer;
import me.torvilix.epos.data.Button;
import me.torvilix.epos.data.Order;
import me.torvilix.epos.db.SaveOrderTask;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.function.AbstractBaseFunction;
import me.torvilix.epos.function.FunctionManager;
import me.torvilix.epos.hardware.printing.PrintMode;
import me.torvilix.epos.hardware.printing.ToPrint;
import me.torvilix.epos.service.db.DBService;
import me.torvilix.epos.service.db.DBServiceType;
import me.torvilix.epos.ui.UIManager;
import me.torvilix.epos.ui.activity.ScreenShowActivity;

public class CloseOrderFunction extends AbstractBaseFunction {

	@Override
	public void register(FunctionManager fm) {
		fm.registerFunction(18021, this);
	}

	@Override
	public void execute(final Button b, View v) {
		ScreenShowActivity mActivity = (ScreenShowActivity) ePOSApplication.currentActivity;
		Order o = ePOSApplication.getCurrentOrder();
		if(ePOSApplication.IS_SERVER){
			if (o.id == null) {
				try {
					// If fetching a new id fails, the id stays null and closing continues.
					o.id =  (Long) DBService.getInstance().execute(DBServiceType.NEW_ORDER_ID,null);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		// This check comes before any printing or saving, so an unbalanced order leaves no side
		// effects beyond the alert.
		if (o.isZeroBalance() == false) {
			UIManager.alert("Order Is Not Balanced!");
			return;
		}
		
		// The invoice prints only when receipts are on, functionID is neither 1 nor 2, and none of
		// hasFiscal, isFiskaly or isFiskalTrust is set.
		if (ePOSApplication.recieptOn && ePOSApplication.functionID != 2 && ePOSApplication.functionID != 1 && !ePOSApplication.hasFiscal && !ePOSApplication.isFiskaly && !ePOSApplication.isFiskalTrust) {
			HardwareManager.getHM(ePOSApplication.context)
					.addJob(ToPrint.getToPrint(o, PrintMode.PRINT_INVOICE));
		}else{
			// Without a printed invoice, only functionID 0 opens the drawer; otherwise nothing is
			// sent to the hardware.
			if (ePOSApplication.functionID == 0l) {
				HardwareManager.getHM(ePOSApplication.context)
						.addJob(new KickDrawer());
			}
		}

		// The save runs on both printing paths; it re-reads the current order rather than using o.
		new SaveOrderTask(ePOSApplication.getCurrentOrder(),
				ePOSApplication.employee, true).execute();

	}

}
