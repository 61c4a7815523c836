/*
 * Registers under function id 2070 and, when triggered, asks the shared ReportPrinter for an X
 * report, passing true to printX.
 */
package me.torvilix.epos.function.funcs;

import android.view.View;

import me.torvilix.epos.data.Button;
import me.torvilix.epos.function.AbstractBaseFunction;
import me.torvilix.epos.function.FunctionManager;
import me.torvilix.epos.report.ReportPrinter;

public class PrintSystemXFunction extends AbstractBaseFunction {

	@Override
	public void register(FunctionManager fManager) {
		fManager.registerFunction(new Integer(2070), this);
	}

	@Override
	public void execute(Button btn,  View v) {
		ReportPrinter.getInstance().printX(true);
	}

}
