/*
 * Toggles refund mode on the current order from code 2303 or any of 2311 to 2320. Turning it on
 * sets the app mode to 100 and records the pressed code in REFUND_FUNCTION. Turning it off resets
 * both to 0, whichever code was pressed.
 */
package me.torvilix.epos.function.funcs;

import android.view.View;

import me.torvilix.epos.data.Button;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.function.AbstractBaseFunction;
import me.torvilix.epos.function.FunctionManager;
import me.torvilix.epos.ui.UIManager;

public class SetRefundModeFunction extends AbstractBaseFunction {
	public static SetRefundModeFunction instance;
	public static int REFUND_FUNCTION = 0;
	@Override
	public void register(FunctionManager tm) {
		tm.registerFunction(new Integer(2303), this);
		for(int i = 2311;i<=2320;i++){
			tm.registerFunction(new Integer(i), this);
		}
		instance = this;
	}

	@Override
	public void execute(Button b, View view) {
		try{
			if(ePOSApplication.getCurrentOrder().is_refund){
				ePOSApplication.getCurrentOrder().is_refund = false;
				ePOSApplication.mode = 0;
				REFUND_FUNCTION = 0;
			}else {
				ePOSApplication.getCurrentOrder().is_refund = true;
				ePOSApplication.mode = 100;
				// For example, pressing code 2315 leaves REFUND_FUNCTION at 2315 until the next
				// toggle.
				REFUND_FUNCTION = b.itemLink;
			}
			UIManager.updateOrder();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
