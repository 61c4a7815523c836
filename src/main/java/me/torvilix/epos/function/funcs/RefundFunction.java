/*
 * For codes 2013 and 92, sets the current order's is_refund flag; no line is changed and no screen
 * refresh is triggered here.
 */
package me.torvilix.epos.function.funcs;

import android.view.View;

import me.torvilix.epos.data.Button;
import me.torvilix.epos.data.Order;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.function.AbstractBaseFunction;
import me.torvilix.epos.function.FunctionManager;

public class RefundFunction extends AbstractBaseFunction {

    @Override
    public void register(FunctionManager fm) {
        fm.registerFunction(new Integer(2013), this);
        fm.registerFunction(new Integer(92), this);
    }

    @Override
    public void execute(Button b, View v) {
         Order o = ePOSApplication.getCurrentOrder();
         o.is_refund = true;
    }
}
