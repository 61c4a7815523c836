/*
 * Under function code 6336, restarts the app through Utils.restart and prints the stack trace of
 * any exception instead of letting it reach the button handler.
 */
package me.torvilix.epos.function.funcs;

import android.view.View;

import me.torvilix.epos.Utils;
import me.torvilix.epos.data.Button;
import me.torvilix.epos.function.AbstractBaseFunction;
import me.torvilix.epos.function.FunctionManager;

public class AppRestartFunction extends AbstractBaseFunction {

	@Override
	public void register(FunctionManager fm) {
		fm.registerFunction(6336, this);
	}

	@Override
	public void execute(Button button, View view) {
		try {
			Utils.restart();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
