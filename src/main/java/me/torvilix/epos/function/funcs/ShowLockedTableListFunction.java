/*
 * Function code 6601 opens the locked-table list as a new activity. It is started from the
 * foreground screen, which must be a ScreenShowActivity or the cast throws.
 */
package me.torvilix.epos.function.funcs;

import android.content.Intent;
import android.view.View;

import me.torvilix.epos.data.Button;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.function.AbstractBaseFunction;
import me.torvilix.epos.function.FunctionManager;
import me.torvilix.epos.ui.activity.LockedTableListActivity;
import me.torvilix.epos.ui.activity.ScreenShowActivity;

public class ShowLockedTableListFunction extends AbstractBaseFunction {

	@Override
	public void register(FunctionManager tm) {
		tm.registerFunction(new Integer(6601), this);
	}

	@Override
	public void execute(Button b, View v){
		ScreenShowActivity current = (ScreenShowActivity) ePOSApplication.currentActivity;
		Intent it = new Intent(current, LockedTableListActivity.class);
		current.startActivity(it);
	}
}
