/*
 * Starts the closed-order list activity from the current screen, which must be a
 * ScreenShowActivity or the cast throws.
 */
package me.torvilix.epos.function.funcs;

import android.content.Intent;
import android.view.View;

import me.torvilix.epos.OrderManager;
import me.torvilix.epos.data.Button;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.function.AbstractBaseFunction;
import me.torvilix.epos.function.FunctionManager;
import me.torvilix.epos.ui.activity.ClosedOrderListActivity;
import me.torvilix.epos.ui.activity.ScreenShowActivity;

/**
 * Code 2038 opens the list of closed orders.
 */
public class ShowClosedOrderListFunction extends AbstractBaseFunction {
	public void register(FunctionManager tm){
		tm.registerFunction(new Integer(2038), this);
	}

	@Override
	public void execute(Button bi, View v){
		// This static field is shared with other code, and it is set to 0 before the activity is
		// started.
		OrderManager.closed_order_type = 0;
		ScreenShowActivity ssa = (ScreenShowActivity)ePOSApplication.currentActivity;
		ssa.startActivity(new Intent(ssa, ClosedOrderListActivity.class));
	}
}
