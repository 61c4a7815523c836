/*
 * Logs the employee out only when the current order is blank: no table ID or name, no voids and no
 * items.
 */
package me.torvilix.epos.function.funcs;

import android.view.View;

import me.torvilix.epos.data.Order;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.function.AbstractBaseFunction;
import me.torvilix.epos.function.FunctionManager;
import me.torvilix.epos.ui.UIManager;

public class LogoutFunction extends AbstractBaseFunction {
    @Override
    public void register(FunctionManager fm) {
        fm.registerFunction(new Integer(2001), this);
        fm.registerFunction(new Integer(7), this);
    }

    @Override
    public void execute(me.torvilix.epos.data.Button button, View v) {
        Order order = ePOSApplication.getCurrentOrder();

        if(order.tableID != null || order.tableName != null
                || order.voids.size() != 0
                || order.orderitems.size() != 0){
            // Voids take priority in the message, so an order with both voids and items is told to
            // be closed rather than held or sent.
            if(order.voids.size() > 0){
                UIManager.alert("Order Has Voids! Please Close It First!");
            }else {
                UIManager.alert("Please Hold/Send Order Or Close it!");
            }
            return;
        }
        ePOSApplication.logout();
    }
}
