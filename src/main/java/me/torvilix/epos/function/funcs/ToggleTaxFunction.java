/*
 * One instance serves codes 2151 through 2156, toggling the matching tax on the current order and
 * then refreshing the order display.
 */
package me.torvilix.epos.function.funcs;

import android.view.View;

import me.torvilix.epos.data.Button;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.function.AbstractBaseFunction;
import me.torvilix.epos.function.FunctionManager;
import me.torvilix.epos.ui.UIManager;

public class ToggleTaxFunction extends AbstractBaseFunction {

    @Override
    public void register(FunctionManager manager) {
        for(int i = 2151; i<=2156; i++)
            manager.registerFunction(Integer.valueOf(i), this);
    }

    @Override
    public void execute(Button btn, View v) {
        // Example: itemLink 2153 gives 2153 - 2151 - 1 = 1, so codes 2152 to 2156 map to tax
        // indices 0 to 4.
        int taxIndex = btn.itemLink - 2151 - 1;
        ePOSApplication.getCurrentOrder().toggleTax(taxIndex);
        UIManager.updateOrder();
    }

}
