/*
 * Registers under function id 2400 and, when triggered, prints an X report through the shared
 * ReportPrinter with no arguments.
 */
package me.torvilix.epos.function.funcs;

import android.view.View;

import me.torvilix.epos.data.Button;
import me.torvilix.epos.function.AbstractBaseFunction;
import me.torvilix.epos.function.FunctionManager;
import me.torvilix.epos.report.ReportPrinter;

public class PrintXFunction extends AbstractBaseFunction {

	@Override
	public void register(FunctionManager fManager) {
		fManager.registerFunction(new Integer(2400), this);
	}

	@Override
	public void execute(Button btn,  View v) {
		ReportPrinter.getInstance().printX();
	}

}
