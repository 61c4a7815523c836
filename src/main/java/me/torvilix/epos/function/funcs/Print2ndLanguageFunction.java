/*
 * Reprints the current order's invoice with the order's language field set to 1. It then marks the
 * order as closing and saves it through a SaveOrderTask.
 */
package me.torvilix.epos.function.funcs;

import android.view.View;

import me.torvilix.epos.HardwareManager;
import me.torvilix.epos.data.Button;
import me.torvilix.epos.data.Order;
import me.torvilix.epos.db.SaveOrderTask;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.function.AbstractBaseFunction;
import me.torvilix.epos.function.FunctionManager;
import me.torvilix.epos.hardware.printing.PrintMode;
import me.torvilix.epos.hardware.printing.ToPrint;
import me.torvilix.epos.ui.activity.BaseActivity;

public class Print2ndLanguageFunction extends AbstractBaseFunction {

	@Override
	public void register(FunctionManager fManager) {
		fManager.registerFunction(new Integer(18002), this);
	}

	@Override
	public void execute(Button btn,  View v) {
		try {
			BaseActivity currentActivity = ePOSApplication.currentActivity;
			ePOSApplication.getCurrentOrder().isReprint = true;
			Order oo = ePOSApplication.getCurrentOrder();
			oo.language=1;
			HardwareManager.getHM(currentActivity).addJob(ToPrint.getToPrint(oo, 
					PrintMode.PRINT_INVOICE));
			Order order = ePOSApplication.getCurrentOrder();
			// The closing bit is set only after the print job has been queued. Any exception along
			// the way is printed and stops the remaining steps.
			order.setStatusBit(Order.TS_IS_CLOSING, true);
			SaveOrderTask sot = new SaveOrderTask(order, ePOSApplication.employee, false);
			sot.execute();
		}catch(Exception e) {
			e.printStackTrace();
		}

	}

}
