/*
 * Lets the user change the modifiers of one selected order line through AutoModManager.changeMod.
 * It uses only the first entry of ePOSApplication.selectedPositions and looks it up in the
 * activity's order list adapter. It acts only on a still-unsent Orderitem with a non-zero
 * modifierLevel.
 */
package me.torvilix.epos.function.funcs;

import android.view.View;

import me.torvilix.epos.R;
import me.torvilix.epos.data.Orderitem;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.function.AbstractBaseFunction;
import me.torvilix.epos.function.FunctionManager;
import me.torvilix.epos.ui.UIManager;
import me.torvilix.epos.ui.activity.ScreenShowActivity;
import me.torvilix.epos.ui.adapter.OrderListAdapter;
import me.torvilix.epos.ui.automenu.AutoModManager;

public class GuestlinePostFunction extends AbstractBaseFunction {

    /**
     * Registers nothing, so this function is never bound to a code by its own register method.
     */
    @Override
    public void register(FunctionManager fm) {
    }

    @Override
    public void execute(me.torvilix.epos.data.Button button, View v) {
        try{
            ScreenShowActivity activity = (ScreenShowActivity) ePOSApplication.currentActivity;
            if(ePOSApplication.selectedPositions.size() ==0){
                UIManager.alert(UIManager.getString(R.string.MSG_SELECT_ITEM));
                return;
            }
            ePOSApplication.getCurrentOrder();
            int position = ePOSApplication.selectedPositions.get(0);
            Object obj = ((OrderListAdapter)activity.ola).getItem(position);
            if(obj instanceof Orderitem){
                Orderitem oi = (Orderitem)obj;
                if(oi.modifierLevel == 0)
                    return;
                // An item that already has an id is treated as held or sent and is left unchanged,
                // with an alert.
                if(oi.id != null){
                    UIManager.alert("Not changeable after hold and send");
                    return;
                }

                AutoModManager.getInstance().changeMod(oi);
            }

        }catch(Exception e){
            e.printStackTrace();
        }
    }
}
