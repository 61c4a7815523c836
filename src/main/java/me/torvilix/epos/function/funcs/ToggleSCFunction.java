/*
 * Toggles the service charge on the current order for code 6501 by flipping its
 * STATUS_DISABLE_SERVICE_CHARGE status bit, recomputing totals and asking the current screen to
 * show the updated order.
 */
package me.torvilix.epos.function.funcs;

import android.view.View;

import me.torvilix.epos.data.Button;
import me.torvilix.epos.data.Order;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.function.AbstractBaseFunction;
import me.torvilix.epos.function.FunctionManager;
import me.torvilix.epos.ui.activity.ScreenShowActivity;

public class ToggleSCFunction extends AbstractBaseFunction {

    @Override
    public void register(FunctionManager manager) {
        manager.registerFunction(Integer.valueOf(6501), this);
    }

    @Override
    public void execute(Button btn, View v) {
        try {
            Order currentOrder = ePOSApplication.getCurrentOrder();

            // A null status becomes 0 first, so the bit read and write below have a value to work
            // on.
            if (currentOrder.status == null) {
                currentOrder.status = 0L;
            }

            boolean hasSC = currentOrder.getStatusBit(Order.STATUS_DISABLE_SERVICE_CHARGE);
            currentOrder.setStatusBit(Order.STATUS_DISABLE_SERVICE_CHARGE, !hasSC);
            currentOrder.getTotal(); // recalculate the order totals
            ((ScreenShowActivity) ePOSApplication.currentActivity).updateOrder();
        } catch (Exception ex) {
            // Any failure, such as a null current order or a screen that is not a
            // ScreenShowActivity, is only printed.
            ex.printStackTrace();
        }
    }
}
