/*
 * On key 2406, calls ItalyFiscalPrint.exportXZ with "=C3", the same call the key 2405 function
 * makes with "=C2".
 */
package me.torvilix.epos.function.funcs;

import android.view.View;

import me.torvilix.epos.data.Button;
import me.torvilix.epos.fiscal.ItalyFiscalPrint;
import me.torvilix.epos.function.AbstractBaseFunction;
import me.torvilix.epos.function.FunctionManager;

public class FiscalItalyZFunction extends AbstractBaseFunction {

	public void register(FunctionManager fm) {
		fm.registerFunction(new Integer(2406), this);
	}
	@Override
	public void execute(Button b, View v) {
		ItalyFiscalPrint.exportXZ("=C3");
	}

}
