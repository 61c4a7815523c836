package me.torvilix.epos.function.funcs;

import android.view.View;

import me.torvilix.epos.data.Button;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.function.AbstractBaseFunction;
import me.torvilix.epos.function.FunctionManager;
import me.torvilix.epos.ui.activity.ScreenShowActivity;

/**
 * Code 2038 runs the same addToOpenTab as the open order list, code -1.
 */
public class ShowClosedOrderListFunction extends AbstractBaseFunction {
	public void register(FunctionManager tm){
		tm.registerFunction(new Integer(2038), this);
	}

	@Override
	public void execute(Button bi, View v){
		((ScreenShowActivity)ePOSApplication.currentActivity).addToOpenTab();
	}
}
