/*
 * Returns to the screen stored in ePOSApplication.lastScreenID through the current
 * ScreenShowActivity, for any of the codes 2003, 18017 or 13.
 */
package me.torvilix.epos.function.funcs;

import android.view.View;

import me.torvilix.epos.data.Button;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.function.AbstractBaseFunction;
import me.torvilix.epos.function.FunctionManager;
import me.torvilix.epos.ui.activity.ScreenShowActivity;

public class PrevScreenFunction extends AbstractBaseFunction{

	@Override
	public void register(FunctionManager fm) {
		fm.registerFunction( new Integer ( 2003 ), this);
		fm.registerFunction(new Integer ( 18017 ), this);
		fm.registerFunction(new Integer ( 13 ), this);
	}

	/**
	 * The current activity must be a ScreenShowActivity, or the cast throws.
	 */
	@Override
	public void execute(Button b, View v) {
		((ScreenShowActivity)ePOSApplication.currentActivity).showScreen(new Long(ePOSApplication.lastScreenID));
	}

}
