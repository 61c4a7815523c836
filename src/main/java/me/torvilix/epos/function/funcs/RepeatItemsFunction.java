/*
 * Duplicates the order lines the user has selected, together with their modifiers, at the end of
 * the current order for code 2014. repeatItem walks the shared selectedPositions through the
 * screen's OrderListAdapter, keeps top-level Orderitem rows, and passes that list to OIUtils for
 * processing. Each kept item, its modifiers and their children are then copied with consecutive
 * item indexes, and each child points at its parent copy. Afterwards the selection, lastOI and
 * modifierCallingOI are cleared and the display is refreshed; any exception is printed and
 * swallowed.
 */
package me.torvilix.epos.function.funcs;

import android.view.View;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import me.torvilix.epos.ObjectUtils;
import me.torvilix.epos.R;
import me.torvilix.epos.data.Button;
import me.torvilix.epos.data.Employee;
import me.torvilix.epos.data.OIUtils;
import me.torvilix.epos.data.Orderitem;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.function.AbstractBaseFunction;
import me.torvilix.epos.function.FunctionManager;
import me.torvilix.epos.ui.UIManager;
import me.torvilix.epos.ui.activity.ScreenShowActivity;
import me.torvilix.epos.ui.adapter.OrderListAdapter;

public class RepeatItemsFunction extends AbstractBaseFunction {

    @Override
    public void register(FunctionManager fm) {
        fm.registerFunction(new Integer(2014), this);
    }

    @Override
    public void execute(Button b, View v) {
        repeatItem();
    }


    public void repeatItem() {
        try {
            ePOSApplication.getCurrentOrder();
            ScreenShowActivity ssa  = (ScreenShowActivity)ePOSApplication.currentActivity;
            List<Orderitem> items = new ArrayList();
            List<Orderitem> selectedItems = new ArrayList();
            for (int index = 0; index < ePOSApplication.selectedPositions.size(); index++) {
                int position = ePOSApplication.selectedPositions.get(index);
                Object obj = ((OrderListAdapter)ssa.ola).getItem(position);
                // Adapter rows that are not order items are skipped.
                if (!(obj instanceof Orderitem))
                    continue;

                Orderitem oi = (Orderitem) obj;
                // When a row wraps nested items, the first nested item stands in for the row.
                if(oi.items.size() > 0){
                    oi = oi.items.get(0);
                }
                // Only level-0 items are kept; their modifiers are copied later through the
                // parent.
                if (oi.modifierLevel == 0L)
                    items.add(oi);
            }

            items = OIUtils.INSTANCE.processAllItem(items);
            // If nothing is left after processing, an alert asks the user to select an item and
            // nothing is copied.
            if (items.size() == 0) {
                UIManager.alert(UIManager.getString(R.string.MSG_SELECT_ITEM));
                return;
            }
            long lastIndex;

            for (int i = 0; i < items.size(); i++) {
                Orderitem oi = items.get(i);
                // Indexes start from the item's getLastIndex value and rise by one per copy. With
                // a value of 10, an item with one modifier that has one child yields copies
                // indexed 10, 11 and 12.
                lastIndex = oi.getLastIndex();
                Orderitem nP = repeatItem(oi, lastIndex, 0l);
                lastIndex++;
                for(int j=0;j<oi.items.size();j++){
                    Orderitem mi = oi.items.get(j);
                    // Children take the new copy's itemIndex as their parent, so they attach to
                    // the duplicate rather than the original.
                    Orderitem mP = repeatItem(mi, lastIndex, nP.itemIndex);
                    lastIndex++;
                    for(int k = 0;k<mi.items.size();k++){
                        Orderitem cm = mi.items.get(k);
                        repeatItem(cm, lastIndex, mP.itemIndex);
                        lastIndex++;
                    }
                }

            }
            // This clean-up is inside the try, so an exception part-way leaves the selection in
            // place.
            ePOSApplication.selectedPositions.clear();
            ePOSApplication.lastOI = null;
            ePOSApplication.modifierCallingOI.clear();
            UIManager.updateOrder();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies fields with restrictFieldCopy and then resets identity and ownership: a null id, new
     * and unprinted, the current time, and the logged-in employee's id and first name.
     */
    private Orderitem repeatItem(Orderitem oi, long lastIndex,long parentIndex ) {
        Orderitem nOi = new Orderitem();
        ObjectUtils.restrictFieldCopy(oi, nOi);
        nOi.itemIndex = lastIndex;
        if (oi.modifierLevel > 0L) {
            // Modifiers (level above 0) take the given parent index; top-level copies get -1.
            nOi.parent_index = parentIndex;
        } else
            nOi.parent_index = -1l;
        nOi.id = null;
        nOi.order = oi.order;
        nOi.isNewItem = true;
        nOi.isPrinted = false;
        nOi.recordTime = new Date();
        Employee employee = ePOSApplication.employee;
        nOi.employee_id = employee.recordID;
        nOi.employee_name = employee.FirstName;
        // The copy is appended to the original's order, so it becomes a line of that same order.
        oi.order.orderitems.add(nOi);
        return nOi;
    }
}
