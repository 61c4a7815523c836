/*
 * Registers under function id 2398 and prints an X report. It first sets the static EODReport.emp
 * to the current employee, so that value is in place when printX runs.
 */
package me.torvilix.epos.function.funcs;

import android.view.View;

import me.torvilix.epos.data.Button;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.function.AbstractBaseFunction;
import me.torvilix.epos.function.FunctionManager;
import me.torvilix.epos.report.EODReport;
import me.torvilix.epos.report.ReportPrinter;

public class PrintWaiterXFunction extends AbstractBaseFunction {

	@Override
	public void register(FunctionManager fManager) {
		fManager.registerFunction(new Integer(2398), this);
	}

	@Override
	public void execute(Button btn,  View v) {
		EODReport.emp = ePOSApplication.employee;
		ReportPrinter.getInstance().printX();
	}

}
