/*
 * Under function code 8001, lets the user change a modifier line on the current order. It reads
 * the first selected position and, if that line is an Orderitem with a nonzero modifierLevel,
 * hands it to AutoModManager.changeMod.
 */
package me.torvilix.epos.function.funcs;

import android.view.View;

import me.torvilix.epos.R;
import me.torvilix.epos.data.Button;
import me.torvilix.epos.data.Orderitem;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.function.AbstractBaseFunction;
import me.torvilix.epos.function.FunctionManager;
import me.torvilix.epos.ui.UIManager;
import me.torvilix.epos.ui.activity.ScreenShowActivity;
import me.torvilix.epos.ui.adapter.OrderListAdapter;
import me.torvilix.epos.ui.automenu.AutoModManager;

public class ChangeModFunction extends AbstractBaseFunction {

	@Override
	public void register(FunctionManager fm) {
		fm.registerFunction(new Integer(8001),this);
	}

	@Override
	public void execute(Button button, View view) {
		try {
			ScreenShowActivity a = ((ScreenShowActivity) ePOSApplication.currentActivity);
			if (ePOSApplication.selectedPositions.size() == 0) {
				UIManager.alert(UIManager
						.getString(R.string.MSG_SELECT_ITEM));
				return;
			}
			ePOSApplication.getCurrentOrder();
			int selectedId = ePOSApplication.selectedPositions.get(0);
			Object selected = ((OrderListAdapter) a.ola)
					.getItem(selectedId);
			// Items that are not modifiers, and lines that are not Orderitems, fall through
			// without any message.
			if (selected instanceof Orderitem
					&& ((Orderitem) selected).modifierLevel != 0) {
				// A non-null id means the item was already saved by hold or send, so it is refused
				// with an alert instead of being changed.
				if(((Orderitem) selected).id!=null){
					UIManager.alert("Not changeable after hold and send");
					return;
				}
				AutoModManager.getInstance().changeMod((Orderitem) selected);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
