/*
 * Flips the order list adapter's static showOperator flag for code 2500, then rebuilds and redraws
 * the current screen's order list; toggleShowDetail is static, so it can be called without going
 * through execute.
 */
package me.torvilix.epos.function.funcs;

import android.view.View;

import me.torvilix.epos.data.Button;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.function.AbstractBaseFunction;
import me.torvilix.epos.function.FunctionManager;
import me.torvilix.epos.ui.activity.ScreenShowActivity;
import me.torvilix.epos.ui.adapter.OrderListAdapter;

public class ToggleOrderListDetailFunction extends AbstractBaseFunction {

    @Override
    public void register(FunctionManager manager) {
        manager.registerFunction(Integer.valueOf(2500), this);
    }

    @Override
    public void execute(Button btn, View v) {
        toggleShowDetail();
    }

    public static void toggleShowDetail() {
        try{
            // A failed cast here aborts before the flag flips; a failure after the flip leaves it
            // flipped but not redrawn, and is only printed.
            ScreenShowActivity activity = (ScreenShowActivity) ePOSApplication.currentActivity;
            OrderListAdapter.showOperator=!OrderListAdapter.showOperator;
            ((OrderListAdapter) activity.ola).updateList();
            activity.ola.notifyDataSetChanged();
        }catch(Exception e){
            e.printStackTrace();
        }
    }
}
