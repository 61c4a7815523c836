/*
 * Under function code 6502, flips the sign of the total on the chosen order line when that line is
 * an OrderFinancial, then redraws the order. A chosen line of any other type is left alone, and
 * the redraw still happens.
 */
package me.torvilix.epos.function.funcs;

import android.util.Log;
import android.view.View;

import me.torvilix.epos.data.Button;
import me.torvilix.epos.data.OrderFinancial;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.function.AbstractBaseFunction;
import me.torvilix.epos.function.FunctionManager;
import me.torvilix.epos.ui.activity.ScreenShowActivity;
import me.torvilix.epos.ui.adapter.OrderListAdapter;

public class AdjustSCFunction extends AbstractBaseFunction {

	@Override
	public void register(FunctionManager fm) {
		fm.registerFunction(6502, this);
	}

	@Override
	public void execute(Button button, View view) {
		ScreenShowActivity a = ((ScreenShowActivity) ePOSApplication.currentActivity);
		// Only the first selected position is used; with nothing selected, the press is ignored.
		if (ePOSApplication.selectedPositions.isEmpty()) {
			return;
		}
		int selectedId = ePOSApplication.selectedPositions.get(0);
		Object selected = ((OrderListAdapter)a.ola).getItem(selectedId);
		Log.e("WEI","negate "+selected.getClass().toString());
		if(selected instanceof OrderFinancial){
			OrderFinancial of = ((OrderFinancial)selected);
			// Multiplying by -1 toggles the sign, so 2.50 becomes -2.50 and a second press turns
			// it back into 2.50.
			of.total =of.total*-1d;
			Log.e("WEI","negate "+of.total);
		}
		
		a.updateOrder();
	}

}
