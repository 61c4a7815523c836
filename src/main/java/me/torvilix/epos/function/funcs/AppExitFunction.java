/*
 * Under function code 6335, finishes the current activity and then asks it to exit the app; an
 * exception from either call is caught and ignored.
 */
package me.torvilix.epos.function.funcs;

import android.util.Log;
import android.view.View;

import me.torvilix.epos.data.Button;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.function.AbstractBaseFunction;
import me.torvilix.epos.function.FunctionManager;

public class AppExitFunction extends AbstractBaseFunction {

	@Override
	public void register(FunctionManager fm) {
		fm.registerFunction(6335, this);
	}

	@Override
	public void execute(Button button, View view) {
		try {
			Log.e("HKHK", "exit app");
			// finish runs first, so exitApp is called on an activity that is already finishing.
			ePOSApplication.currentActivity.finish();
			ePOSApplication.currentActivity.exitApp();
		} catch (Exception e) {

		}
	}

}
