/*
 * Handles four credit card button codes by forwarding the pressed button's itemLink and the
 * current activity to CreditcardManager.post.
 */
package me.torvilix.epos.function.funcs;

import android.view.View;

import me.torvilix.epos.data.Button;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.function.AbstractBaseFunction;
import me.torvilix.epos.function.FunctionManager;
import me.torvilix.epos.hardware.CreditcardManager;

public class CreditCardReportFunction extends AbstractBaseFunction {

	@Override
	public void register(FunctionManager fm) {
		fm.registerFunction(2042, this);
		fm.registerFunction(2043, this);
		fm.registerFunction(2399, this);
		fm.registerFunction(20204, this);
	}

	@Override
	public void execute(Button b, View v) {
		// itemLink is passed unchanged, so post receives whichever of the four codes was pressed.
		CreditcardManager.getCM().post(b.itemLink, ePOSApplication.currentActivity);
	}

}
