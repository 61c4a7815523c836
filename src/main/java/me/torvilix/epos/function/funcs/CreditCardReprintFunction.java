/*
 * Handles three credit card button codes, forwarding the pressed button's itemLink and the current
 * activity to CreditcardManager.post.
 */
package me.torvilix.epos.function.funcs;

import android.view.View;

import me.torvilix.epos.data.Button;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.function.AbstractBaseFunction;
import me.torvilix.epos.function.FunctionManager;
import me.torvilix.epos.hardware.CreditcardManager;

public class CreditCardReprintFunction extends AbstractBaseFunction {

	@Override
	public void register(FunctionManager fm) {
		fm.registerFunction(2044, this);
		fm.registerFunction(2408, this);
		fm.registerFunction(115, this);
	}

	@Override
	public void execute(Button b, View v) {
		// The body is the same as in CreditCardReportFunction; only the registered codes differ.
		CreditcardManager.getCM().post(b.itemLink,ePOSApplication.currentActivity);

	}

}
