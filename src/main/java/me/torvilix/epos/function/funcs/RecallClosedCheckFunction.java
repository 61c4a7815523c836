/*
 * Opens the closed order list for codes 2032 and 2250, but only when IS_SERVER is true. Other
 * tills get an alert asking the user to perform the action on the server till.
 */
package me.torvilix.epos.function.funcs;

import android.content.Intent;
import android.view.View;

import me.torvilix.epos.OrderManager;
import me.torvilix.epos.data.Button;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.function.AbstractBaseFunction;
import me.torvilix.epos.function.FunctionManager;
import me.torvilix.epos.ui.UIManager;
import me.torvilix.epos.ui.activity.ClosedOrderListActivity;
import me.torvilix.epos.ui.activity.ScreenShowActivity;

public class RecallClosedCheckFunction extends AbstractBaseFunction {

    @Override
    public void register(FunctionManager fm) {
        fm.registerFunction(new Integer(2032), this);
        fm.registerFunction(new Integer(2250), this);
    }

    @Override
    public void execute(Button b, View v) {
        if (ePOSApplication.IS_SERVER) {
            // Setting the shared static type before startActivity separates this list from the one
            // that RecallMissingCheckFunction opens with type 2.
            OrderManager.closed_order_type = 0;
            ScreenShowActivity ssa = (ScreenShowActivity) ePOSApplication.currentActivity;
            Intent intent = new Intent(ssa, ClosedOrderListActivity.class);
            ssa.startActivity(intent);
        } else {
            // The alert is in Chinese when isHK() returns true and in English otherwise.
            if (ePOSApplication.isHK()) {
                UIManager.alert("請在主機上操作！");
            } else {
                UIManager.alert("Please Perform On Server Till！");
            }
        }
    }
}
