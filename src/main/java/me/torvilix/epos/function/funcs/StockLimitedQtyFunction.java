/*
 * Opens the limited-quantity stock count from a function button. register binds the
 * STOCK_LIMITED_QTY id to this function, and execute starts StockLimitedQtyActivity.
 */
package me.torvilix.epos.function.funcs;

import android.content.Intent;
import android.view.View;

import me.torvilix.epos.FunctionList;
import me.torvilix.epos.data.Button;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.function.AbstractBaseFunction;
import me.torvilix.epos.function.FunctionManager;
import me.torvilix.epos.ui.activity.StockLimitedQtyActivity;

/**
 * Function STOCK_LIMITED_QTY (2520, STOCK_TYPE.LIMITED_QTY): opens the limited quantity count of
 * the items flagged limitQty.
 */
public class StockLimitedQtyFunction extends AbstractBaseFunction {

	@Override
	public void register(FunctionManager fm) {
		fm.registerFunction(FunctionList.STOCK_LIMITED_QTY, this);
	}

	@Override
	public void execute(Button button, View view) {
		// The activity is started from ePOSApplication.currentActivity, which must be set when the
		// button is pressed. The button and view are not read.
		ePOSApplication.currentActivity.startActivity(
				new Intent(ePOSApplication.currentActivity, StockLimitedQtyActivity.class));
	}

}
