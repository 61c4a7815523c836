/*
 * Registers a single function code; each press starts a WBOFetchSalesTask bound to the current
 * screen activity.
 */
package me.torvilix.epos.function.funcs;

import android.view.View;

import me.torvilix.epos.data.Button;
import me.torvilix.epos.db.WBOFetchSalesTask;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.function.AbstractBaseFunction;
import me.torvilix.epos.function.FunctionManager;
import me.torvilix.epos.ui.activity.ScreenShowActivity;

public class WBOSalesFunction extends AbstractBaseFunction {

	@Override
	public void register(FunctionManager map) {
        map.registerFunction(new Integer(2403), this);
	}

	@Override
	public void execute(Button button, View v) {
        // The cast needs the current activity to be a ScreenShowActivity; any other activity
        // throws ClassCastException here.
        ScreenShowActivity ssa = (ScreenShowActivity) ePOSApplication.currentActivity;
        new WBOFetchSalesTask(ssa, null).execute();
	}

}
