/*
 * Opens ClosedOrderListActivity for code 2251 after setting OrderManager.closed_order_type to 2,
 * with no server-till check.
 */
package me.torvilix.epos.function.funcs;

import android.content.Intent;
import android.view.View;

import me.torvilix.epos.OrderManager;
import me.torvilix.epos.data.Button;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.function.AbstractBaseFunction;
import me.torvilix.epos.function.FunctionManager;
import me.torvilix.epos.ui.activity.ClosedOrderListActivity;
import me.torvilix.epos.ui.activity.ScreenShowActivity;

public class RecallMissingCheckFunction extends AbstractBaseFunction {

    @Override
    public void register(FunctionManager fm) {
        fm.registerFunction(new Integer(2251), this);
    }

    @Override
    public void execute(Button b, View v) {
        // The field is static and shared, so it stays 2 until another function, such as
        // RecallClosedCheckFunction, sets it again.
        OrderManager.closed_order_type = 2;
        ScreenShowActivity ssa = (ScreenShowActivity) ePOSApplication.currentActivity;
        Intent intent = new Intent(ssa, ClosedOrderListActivity.class);
        ssa.startActivity(intent);
    }
}
