/*
 * Shows the automatic menu, either from function code 8000 or through the static showAutoMenu for
 * callers that have no button.
 */
package me.torvilix.epos.function.funcs;

import android.view.View;

import me.torvilix.epos.data.Button;
import me.torvilix.epos.function.AbstractBaseFunction;
import me.torvilix.epos.function.FunctionManager;
import me.torvilix.epos.ui.automenu.AutoMenuManager;

public class ShowAutoMenuFunction extends AbstractBaseFunction {
	public void register(FunctionManager tm){
		tm.registerFunction(new Integer(8000), this);
	}

	@Override
	public void execute(Button bi, View v){
		AutoMenuManager.getInstance().showMenu();
	}

	public static void showAutoMenu(){
		AutoMenuManager.getInstance().showMenu();
	}
}
