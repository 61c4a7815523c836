/*
 * Holds the current order by saving it with SaveOrderTask, passing false as its third argument
 * where HoldSendFunction passes true.
 */
package me.torvilix.epos.function.funcs;

import android.view.View;

import me.torvilix.epos.area.AreaManager;
import me.torvilix.epos.data.Order;
import me.torvilix.epos.db.SaveOrderTask;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.function.AbstractBaseFunction;
import me.torvilix.epos.function.FunctionManager;
import me.torvilix.epos.ui.UIManager;
import me.torvilix.epos.ui.activity.ScreenShowActivity;

public class HoldOrderFunction extends AbstractBaseFunction {
    @Override
    public void register(FunctionManager fm) {
        fm.registerFunction(new Integer(2008), this);
    }

    @Override
    public void execute(me.torvilix.epos.data.Button button, View v) {
        ScreenShowActivity activity = (ScreenShowActivity) ePOSApplication.currentActivity;
        // In HK-new mode the update check and the empty check are skipped and the order is saved
        // as it is.
        if(!ePOSApplication.isHKNew()){
            ePOSApplication.getCurrentOrder();
            if(!AreaManager.getInstance().checkUpdateOrder())
                return;
            if(isEmpty()){
                UIManager.alert("Hold Empty Check Not Allowed!");
                return;
            }
        }
        //Save it
        new SaveOrderTask(ePOSApplication.getCurrentOrder(), ePOSApplication.employee, false).execute();
    }

    private boolean isEmpty(){
        Order o = ePOSApplication.getCurrentOrder();
        // An order counts as empty only when its total is zero and it has neither items nor voids;
        // a zero-total order with one item can still be held.
        return o.getTotal() == 0 && o.orderitems.size() == 0 && o.voids.size() == 0;
    }
}
