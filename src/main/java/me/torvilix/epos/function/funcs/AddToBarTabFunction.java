/*
 * Under function code 18012, each button press starts a RecallOpenBarTabTask for the bar tab order
 * type, with ADD_TO_BAR_TAB as its second argument.
 */
package me.torvilix.epos.function.funcs;

import android.view.View;

import me.torvilix.epos.data.Button;
import me.torvilix.epos.db.RecallOpenBarTabTask;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.function.AbstractBaseFunction;
import me.torvilix.epos.function.FunctionManager;

public class AddToBarTabFunction extends AbstractBaseFunction {

	/**
	 * Public and not final, so whatever value it holds when a press happens is what the task
	 * receives.
	 */
	public static int ADD_TO_BAR_TAB = 160;

	@Override
	public void register(FunctionManager fm) {
		fm.registerFunction(18012, this);
	}

	@Override
	public void execute(Button button, View view) {
		new RecallOpenBarTabTask(ePOSApplication.BARTAB_TYPE, ADD_TO_BAR_TAB)
				.execute();
	}

}
