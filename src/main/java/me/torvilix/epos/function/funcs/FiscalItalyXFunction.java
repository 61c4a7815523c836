/*
 * On key 2405, calls ItalyFiscalPrint.exportXZ with the argument "=C2"; the function under key
 * 2406 differs only in passing "=C3".
 */
package me.torvilix.epos.function.funcs;

import android.view.View;

import me.torvilix.epos.data.Button;
import me.torvilix.epos.fiscal.ItalyFiscalPrint;
import me.torvilix.epos.function.AbstractBaseFunction;
import me.torvilix.epos.function.FunctionManager;

public class FiscalItalyXFunction extends AbstractBaseFunction {

	public void register(FunctionManager fm) {
		fm.registerFunction(new Integer(2405), this);
	}
	@Override
	public void execute(Button b, View v) {
		ItalyFiscalPrint.exportXZ("=C2");
	}

}
