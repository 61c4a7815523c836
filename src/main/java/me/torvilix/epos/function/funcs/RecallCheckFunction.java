/*
 * Recalls a held check into the current order for code 2009. execute first refuses while the
 * current order already has a table id or tab name. recallOrder then picks a lookup: a table-type
 * request with text in the shared qty buffer loads that table through RecallTableIDTask. Anything
 * else opens the general RecallTask listing.
 */
package me.torvilix.epos.function.funcs;

import android.view.View;

import me.torvilix.epos.data.Button;
import me.torvilix.epos.data.Order;
import me.torvilix.epos.db.RecallTableIDTask;
import me.torvilix.epos.db.RecallTask;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.function.AbstractBaseFunction;
import me.torvilix.epos.function.FunctionManager;
import me.torvilix.epos.ui.UIManager;
import me.torvilix.epos.ui.activity.ScreenShowActivity;

public class RecallCheckFunction extends AbstractBaseFunction {

    public static int RECALL_ALL_TYPE = 15;
    public static int RECALL_BAR_TAB_OR_TABLE_ORDER = 150;
    public static int SET_BAR_TAB = 140;
    public static int ADD_TO_BAR_TAB = 160;
    public static int SET_TABLE_ID_REQUEST=111;
    public static int SET_TABLE_ID_REQUEST_ONLY=112;

    @Override
    public void register(FunctionManager fm) {
        fm.registerFunction(new Integer(2009), this);
    }

    @Override
    public void execute(Button b, View v) {
        Order o = ePOSApplication.getCurrentOrder();
        // Either field being set counts as an open table or tab, and the user is told to hold or
        // send it before recalling another.
        if (o.tableID != null || o.tabName != null) {
            UIManager.alert("Please Hold Or Send The Current Order First!");
            return;
        }
        ScreenShowActivity ssa = (ScreenShowActivity) ePOSApplication.currentActivity;
        // The button's itemLink is used as the type that recallOrder compares with TABLE_TYPE.
        recallOrder(b.itemLink);
    }

    public void recallOrder(int type){
        // qty holds a typed table id as text; when it is empty, even a table-type request falls
        // through to the full listing.
        if (type == ePOSApplication.TABLE_TYPE && ePOSApplication.qty.length() > 0) {
            try {
                new RecallTableIDTask(getSA(),ePOSApplication.qty).execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else{
            // Lists every kind (RECALL_ALL_TYPE, 15) with request code 150.
            new RecallTask(getSA(),
                    RECALL_ALL_TYPE,
                    RECALL_BAR_TAB_OR_TABLE_ORDER).execute();
        }
    }

    /**
     * Reads currentActivity again on each call instead of keeping a reference.
     */
    public ScreenShowActivity getSA(){
        return (ScreenShowActivity) ePOSApplication.currentActivity;
    }

}
