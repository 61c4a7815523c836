/*
 * Clocks the current user in for button codes 6310 and 6313.
 */
package me.torvilix.epos.function.funcs;

import android.view.View;

import me.torvilix.epos.LoginManager;
import me.torvilix.epos.data.Button;
import me.torvilix.epos.function.AbstractBaseFunction;
import me.torvilix.epos.function.FunctionManager;

public class ClockinBackFunction extends AbstractBaseFunction {

	@Override
	public void register(FunctionManager fm) {
		fm.registerFunction(6310, this);
		fm.registerFunction(6313, this);
	}

	@Override
	public void execute(Button b, View v) {
		// Passes the code's offset from 6310, for example 6313 gives 3 and 6310 gives 0; itemLink
		// must be the registered code.
		LoginManager.getLM().clockIn(b.itemLink - 6310);
	}

}
