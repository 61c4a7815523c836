/*
 * Sends the current order by saving it with SaveOrderTask and true as its third argument. Before
 * that it runs a quick-repeat guard, an empty check and the area manager's update check. A table
 * order with no table ID is sent to QtyActivity to collect one first.
 */
package me.torvilix.epos.function.funcs;

import android.content.Intent;
import android.view.View;

import me.torvilix.epos.area.AreaManager;
import me.torvilix.epos.data.Order;
import me.torvilix.epos.db.SaveOrderTask;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.function.AbstractBaseFunction;
import me.torvilix.epos.function.FunctionManager;
import me.torvilix.epos.ui.activity.QtyActivity;
import me.torvilix.epos.ui.activity.ScreenShowActivity;

public class HoldSendFunction extends AbstractBaseFunction {
    @Override
    public void register(FunctionManager fm) {
        fm.registerFunction(new Integer(16), this);
    }

    @Override
    public void execute(me.torvilix.epos.data.Button button, View v) {
        if (isTooQuick())
            return;
        ScreenShowActivity activity = (ScreenShowActivity) ePOSApplication.currentActivity;
        Order currentOrder = ePOSApplication.getCurrentOrder();
        // Each guard returns without saving, so a rejected press leaves the order untouched by
        // this method.
        if(activity.checkIsEmpty())
            return;
        if(!AreaManager.getInstance().checkUpdateOrder())
            return;

        // a table order needs a table ID before it can be sent
        if(currentOrder.orderType == Order.TABLE_TYPE && currentOrder.tableID == null){
            Intent intent = new Intent(activity,
                    QtyActivity.class);
            // The result comes back to the current activity under SET_TABLE_ID_REQUEST, and this
            // press ends without saving the order.
            intent.putExtra("MODE", "MODE_TABLE_ID");
            ePOSApplication.currentActivity.startActivityForResult(intent, ScreenShowActivity.SET_TABLE_ID_REQUEST);
            return;
        }

        //Save it
        new SaveOrderTask(ePOSApplication.getCurrentOrder(), ePOSApplication.employee, true).execute();
    }
}
