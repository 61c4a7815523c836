/*
 * Registered under code -1, this handler calls addToOpenTab on the foreground activity, cast to
 * ScreenShowActivity, so that activity must be of that type.
 */
package me.torvilix.epos.function.funcs;

import android.view.View;

import me.torvilix.epos.data.Button;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.function.AbstractBaseFunction;
import me.torvilix.epos.function.FunctionManager;
import me.torvilix.epos.ui.activity.ScreenShowActivity;

public class ShowOpenOrderListFunction extends AbstractBaseFunction {
	public void register(FunctionManager tm){
		tm.registerFunction(new Integer(-1), this);
	}

	@Override
	public void execute(Button bi, View v){
		((ScreenShowActivity)ePOSApplication.currentActivity).addToOpenTab();
	}
}
