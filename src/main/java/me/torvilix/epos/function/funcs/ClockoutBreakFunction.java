/*
 * Clocks the current user out for button codes 6311 and 6312.
 */
package me.torvilix.epos.function.funcs;

import android.view.View;

import me.torvilix.epos.LoginManager;
import me.torvilix.epos.data.Button;
import me.torvilix.epos.function.AbstractBaseFunction;
import me.torvilix.epos.function.FunctionManager;

public class ClockoutBreakFunction extends AbstractBaseFunction {

	@Override
	public void register(FunctionManager fm) {
		fm.registerFunction(6312, this);
		fm.registerFunction(6311, this);
	}

	@Override
	public void execute(Button b, View v) {
		// Passes the offset from 6310, so 6311 gives 1 and 6312 gives 2; itemLink must be one of
		// these codes.
		LoginManager.getLM().clockOut(b.itemLink - 6310);

	}

}
