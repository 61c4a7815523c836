/*
 * On key 2407, calls ItalyFiscalPrint.enterZ and then exportLastCheck, in that order, each time it
 * runs; the button and view are not used.
 */
package me.torvilix.epos.function.funcs;

import android.view.View;

import me.torvilix.epos.data.Button;
import me.torvilix.epos.fiscal.ItalyFiscalPrint;
import me.torvilix.epos.function.AbstractBaseFunction;
import me.torvilix.epos.function.FunctionManager;

public class FiscalItalyLastCheckFunction extends AbstractBaseFunction {

	public void register(FunctionManager fm) {
		fm.registerFunction(new Integer(2407), this);
	}
	@Override
	public void execute(Button b, View v) {
		ItalyFiscalPrint.enterZ();
		ItalyFiscalPrint.exportLastCheck();
	}

}
