/*
 * Voids the most recently added order line, together with up to two linked lines found through
 * getBottle or getCup, and logs their combined value. execute resets voidCount, ignores closed
 * orders and calls voidLast. voidLast checks OrderManager's permission, removes the lines,
 * restores stock for the last item and records a function log entry. It then refreshes promotions,
 * combos, the order view and the display job.
 */
package me.torvilix.epos.function.funcs;

import android.view.View;

import me.torvilix.epos.ComboManager;
import me.torvilix.epos.FunctionList;
import me.torvilix.epos.OrderManager;
import me.torvilix.epos.PiDisplayManager;
import me.torvilix.epos.data.Order;
import me.torvilix.epos.data.Orderitem;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.function.FunctionManager;
import me.torvilix.epos.promotion.PromotionManager;
import me.torvilix.epos.service.db.DBService;
import me.torvilix.epos.service.db.DBServiceType;
import me.torvilix.epos.stock.StockManager;
import me.torvilix.epos.ui.UIManager;
import me.torvilix.epos.ui.activity.ScreenShowActivity;

import org.jgroups.util.Triple;

public class LastItemVoidFunction extends VoidFunction {

    /**
     * Counts voids done since the last execute; voidLast acts only while it is zero, so a second
     * call without a new execute does nothing.
     */
    long voidCount = 0;

    @Override
    public void register(FunctionManager fm) {
        fm.registerFunction(new Integer(2012), this);
        fm.registerFunction(new Integer(93), this);
    }

    @Override
    public void execute(me.torvilix.epos.data.Button button, View v) {
        try{
            voidCount = 0;
            ScreenShowActivity activity = (ScreenShowActivity) ePOSApplication.currentActivity;
            // A null isClosed is treated as an open order.
            Boolean isClosed = ePOSApplication.getCurrentOrder().isClosed;
            if(isClosed != null && isClosed.booleanValue())
                return;

            voidLast();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public void voidLast(){
        if(OrderManager.getInstance().isVoidAllowed()){
            if(voidCount == 0) {
                ePOSApplication.resetQty(ePOSApplication.currentActivity);
                Order order = ePOSApplication.getCurrentOrder();
                if (order.orderitems.size() >= 1) {
                    // Items already carrying an id belong to an earlier round, so only an unsaved
                    // last item can be voided.
                    Orderitem oi = order.orderitems.get(order.orderitems.size()-1);
                    if (oi.id != null) {
                        UIManager.alert("No New Item This Round!");
                        return;
                    }
                    double amount = oi.price * oi.qty;
                    Orderitem combo = null;
                    // A positive parent_index is passed to getBottle; otherwise getCup is asked
                    // with the item itself.
                    if (oi.parent_index > 0) {
                        combo = getBottle(oi.parent_index);
                    } else {
                        combo = getCup(oi);
                    }
                    if (combo != null) {
                        // Worked example: a last item at 2.50 x 2 gives 5.00, a linked item at
                        // 10.00 x 1 raises it to 15.00, and a second link adds its own price times
                        // quantity.
                        amount += combo.price * combo.qty;
                        OrderManager.getInstance().removeItem(combo);
                    }
                    Orderitem element = null;
                    // The second link is searched from the first link, so at most three lines are
                    // removed in one void.
                    if(combo!= null){
                        if(combo.parent_index > 0){
                            element = getBottle(combo.parent_index);
                        } else {
                            element = getCup(combo);
                        }
                    }
                    if (element != null) {
                        amount += element.price * element.qty;
                        OrderManager.getInstance().removeItem(element);
                    }
                    OrderManager.getInstance().removeItem(oi);
                    // Stock is given back only for the last item's own quantity, not for the
                    // linked lines.
                    StockManager.getInstance().updateQty(oi.itemID, oi.qty);
                    ePOSApplication.lastOI = null;
                    try {
                        DBService.getInstance().submit(DBServiceType.UPDATE_FUNCTION_LOG,
                                new Triple<>(FunctionList.LAST_ITEM_VOID, "Last Item Voids", amount));
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                    PromotionManager.getInstance().checkPromotion();
                    ComboManager.getInstance().checkCombo();
                    UIManager.updateOrder();
                    PiDisplayManager.getInstance().addJob(order);
                }

                // The counter rises even when the order had no items, which still blocks a repeat
                // call.
                voidCount ++;
            }
        }else{
            // When voids are not allowed the order view is only refreshed.
            UIManager.updateOrder();
        }
    }

}
