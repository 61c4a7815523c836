/*
 * Negates the price on each selected order line, so a charge becomes a refund and a second press
 * turns it back. Quantity entry is reset first. Each selected position is then looked up in the
 * order list adapter, and only rows holding an Orderitem have their price negated and line total
 * recomputed.
 */
package me.torvilix.epos.function.funcs;

import android.view.View;

import me.torvilix.epos.data.Button;
import me.torvilix.epos.data.Orderitem;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.function.AbstractBaseFunction;
import me.torvilix.epos.function.FunctionManager;
import me.torvilix.epos.ui.UIManager;
import me.torvilix.epos.ui.adapter.OrderListAdapter;

public class SelectRefundFunction extends AbstractBaseFunction {
	@Override
	public void register(FunctionManager tm) {
		tm.registerFunction(new Integer(6320), this);
	}

	@Override
	public void execute(Button b, View view) {
		try{
			ePOSApplication.resetQty(ePOSApplication.currentActivity);
			ePOSApplication.getCurrentOrder();

			for (int i = 0; i < ePOSApplication.selectedPositions.size(); i++) {
				int index = ePOSApplication.selectedPositions.get(i).intValue();
				Object obj = ((OrderListAdapter)UIManager.getSA().ola).getItem(index);
				if(obj instanceof Orderitem){
					Orderitem oi = (Orderitem)obj;
					oi.price = oi.price*-1;
					oi.updateLineTotal();
				}
			}
			UIManager.updateOrder();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
