/*
 * Under function code 2031, opens SearchActivity from the current screen with the boolean extra
 * "ISBARCODE" set to true.
 */
package me.torvilix.epos.function.funcs;

import android.content.Intent;
import android.view.View;

import me.torvilix.epos.data.Button;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.function.AbstractBaseFunction;
import me.torvilix.epos.function.FunctionManager;
import me.torvilix.epos.ui.activity.ScreenShowActivity;
import me.torvilix.epos.ui.activity.SearchActivity;

public class PriceCheckFunction  extends AbstractBaseFunction{
	@Override
	public void register(FunctionManager fm) {
		fm.registerFunction(new Integer(2031), this);

	}

	@Override
	public void execute(Button b, View v) {
		// Requires the current activity to be a ScreenShowActivity; any other type makes the cast
		// throw before the search screen opens.
		ScreenShowActivity currentActivity = (ScreenShowActivity)ePOSApplication.currentActivity;
		Intent intent = new Intent(currentActivity, SearchActivity.class);
		intent.putExtra("ISBARCODE", true);
		currentActivity.startActivity(intent);
		
	}

}
