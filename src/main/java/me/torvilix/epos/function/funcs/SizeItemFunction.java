/*
 * Turns nine function codes, 8101 to 8109, into a size from 1 to 9. It stores a prefix built from
 * that size in the static PREFIX and shows a size message.
 */
package me.torvilix.epos.function.funcs;

import android.view.View;

import me.torvilix.epos.StringUtil;
import me.torvilix.epos.data.Button;
import me.torvilix.epos.function.AbstractBaseFunction;
import me.torvilix.epos.function.FunctionManager;
import me.torvilix.epos.ui.UIManager;

public class SizeItemFunction extends AbstractBaseFunction {
	public static String PREFIX = "";
	public void register(FunctionManager tm){
		tm.registerFunction(8101, this);
		tm.registerFunction(8102, this);
		tm.registerFunction(8103, this);
		tm.registerFunction(8104, this);
		tm.registerFunction(8105, this);
		tm.registerFunction(8106, this);
		tm.registerFunction(8107, this);
		tm.registerFunction(8108, this);
		tm.registerFunction(8109, this);
	}

	@Override
	public void execute(Button bi, View v){
		// For example, code 8103 gives size 3 and the message "Size 3".
		int size = bi.itemLink - 8100;

		PREFIX = StringUtil.leftAdjust(""+size, 4, ""+size);
		UIManager.showMessage("Size "+size, false, false);
	}
}
