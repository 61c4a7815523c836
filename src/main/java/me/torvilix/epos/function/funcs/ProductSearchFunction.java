/*
 * Adds a product straight to the current order, or opens the product search screen. It is
 * registered under codes 2030, 100 and 105. execute reads the shared qty text kept on
 * ePOSApplication. When that text names a known item id, one unit is added through OrderManager
 * and the order display is refreshed; an unknown id brings an alert and clears the buffer. An
 * empty buffer starts SearchActivity from the current screen.
 */
package me.torvilix.epos.function.funcs;

import android.content.Intent;
import android.view.View;

import me.torvilix.epos.OrderManager;
import me.torvilix.epos.data.Button;
import me.torvilix.epos.data.DataSource;
import me.torvilix.epos.data.PLU;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.function.AbstractBaseFunction;
import me.torvilix.epos.function.FunctionManager;
import me.torvilix.epos.ui.UIManager;
import me.torvilix.epos.ui.activity.ScreenShowActivity;
import me.torvilix.epos.ui.activity.SearchActivity;

public class ProductSearchFunction extends AbstractBaseFunction {

    @Override
    public void register(FunctionManager fm) {
        fm.registerFunction(new Integer(2030), this);
        fm.registerFunction(new Integer(100), this);
        fm.registerFunction(new Integer(105), this);
    }

    @Override
    public void execute(Button b, View v) {
        ScreenShowActivity ssa = (ScreenShowActivity) ePOSApplication.currentActivity;
        // A non-empty qty buffer is treated as an item id; non-digit text is treated as not found.
        if(ePOSApplication.qty.length()>0){
            PLU item = null;
            try {
                item = DataSource.getItem(new Long(ePOSApplication.qty));
            } catch (NumberFormatException e) {
                // A parse failure is folded into the same path as an id with no matching item, so
                // both reach the alert below.
                item = null;
            }
            if(item!=null){
                // Adds a quantity of one and passes the item id as text in the third argument.
                OrderManager.getInstance().addItem(item,(long)(1),""+item.id,null,null,0L);
                UIManager.updateOrder();
            }else{
                UIManager.alertUI("Item Not Found For "+ePOSApplication.qty,5000);
                ePOSApplication.qty="";
            }
        }else {
            // The activity cast is only used here, to launch search from the screen currently
            // shown.
            Intent intent = new Intent(ssa, SearchActivity.class);
            ssa.startActivity(intent);
        }
    }
}
