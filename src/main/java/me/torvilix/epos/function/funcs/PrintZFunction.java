/*
 * Registers under function id 2401 and, when triggered, prints a Z report through the shared
 * ReportPrinter instance.
 */
package me.torvilix.epos.function.funcs;

import android.view.View;

import me.torvilix.epos.data.Button;
import me.torvilix.epos.function.AbstractBaseFunction;
import me.torvilix.epos.function.FunctionManager;
import me.torvilix.epos.report.ReportPrinter;

public class PrintZFunction extends AbstractBaseFunction {

	@Override
	public void register(FunctionManager fManager) {
		fManager.registerFunction(new Integer(2401), this);
	}

	@Override
	public void execute(Button btn,  View v) {
		ReportPrinter.getInstance().printZ();

	}

}
