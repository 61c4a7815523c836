/*
 * Turns every line of a new, unsaved check into a refund when one of codes 2371 to 2380 is
 * pressed; the pressed code becomes the items' service round. refundAll first rejects orders that
 * already carry stored ids. It then negates positive item quantities and discounts, marks those
 * items refunded and printed, and records who voided them. Next it negates positive ticket
 * quantities and tax totals, recalculates each financial total and refreshes the screen.
 */
package me.torvilix.epos.function.funcs;

import android.util.Log;
import android.view.View;

import java.util.List;

import me.torvilix.epos.data.Button;
import me.torvilix.epos.data.DataSource;
import me.torvilix.epos.data.Employee;
import me.torvilix.epos.data.Order;
import me.torvilix.epos.data.OrderFinancial;
import me.torvilix.epos.data.OrderTax;
import me.torvilix.epos.data.OrderTender;
import me.torvilix.epos.data.Orderitem;
import me.torvilix.epos.data.Orderticket;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.function.AbstractBaseFunction;
import me.torvilix.epos.function.FunctionManager;
import me.torvilix.epos.ui.UIManager;
import me.torvilix.epos.ui.activity.ScreenShowActivity;

public class RefundAllFunction extends AbstractBaseFunction {
    /**
     * register sets this field and refundAll reads the authorised employee from it, so register
     * has to have run before any refund.
     */
    public static RefundAllFunction instance;

    @Override
    public void register(FunctionManager fm) {
        // Ten consecutive codes route here. The pressed code is passed on unchanged as
        // serviceRound; for example, 2373 sets serviceRound to 2373.
        for (int i = 2371; i <= 2380; i++) {
            fm.registerFunction(new Integer(i), this);
        }
        instance = this;
    }

    @Override
    public void execute(Button b, View v) {
        int sr = b.itemLink;
        refundAll(sr);
    }


    /**
     * An order counts as old as soon as any item, any financial other than a service charge, or
     * any tender has a non-null id. Empty lists, or all ids null, return false.
     */
    private boolean isOldOrder(Order o) {
        List<Orderitem> ois = o.orderitems;
        Log.e("WEI", "check now ");
        for (int i = 0; i < ois.size(); i++) {
            Orderitem oi = ois.get(i);
            Log.e("WEI", "oi " + oi.id);
            if (oi.id != null)
                return true;
        }
        List<OrderFinancial> ofs = o.orderFinancials;
        for (int i = 0; i < ofs.size(); i++) {
            OrderFinancial of = ofs.get(i);
            Log.e("WEI", "of " + of.id);
            // Service charge rows are skipped, so a stored service charge on its own does not
            // block the refund.
            if (of.type == OrderFinancial.FINANCIAL_SERVICE_CHARGE)
                continue;
            if (of.id != null)
                return true;
        }
        List<OrderTender> ots = o.orderTenders;
        for (int i = 0; i < ots.size(); i++) {
            OrderTender ot = ots.get(i);
            Log.e("WEI", "ot " + ot.id);
            if (ot.id != null)
                return true;
        }
        return false;
    }

    private void refundAll(int servicRound) {
        ScreenShowActivity ssa = (ScreenShowActivity) ePOSApplication.currentActivity;
        Order current = ePOSApplication.getCurrentOrder();
        if (isOldOrder(current)) {
            UIManager.alert("Not Allowed On Holded Order!");
            return;
        }
        for (int i = 0; i < current.orderitems.size(); i++) {
            Orderitem oi = current.orderitems.get(i);
            // Only positive quantities flip, so a line that is already negative is left alone on a
            // second press. For example, qty 2 with discount 1.50 becomes -2 and -1.50.
            if (oi.qty > 0) {
                oi.qty = oi.qty * -1;
                oi.setStatus(Orderitem.STATUS_REFUND, true);

                oi.discAmount = oi.discAmount * -1;
                oi.serviceRound = servicRound;
                oi.isPrinted = true;

                // The total is recomputed after the qty and discount signs change, so it comes out
                // negative too.
                oi.updateLineTotal();
                // An authorising employee, when present, is recorded as the voider; otherwise the
                // employee who rang the item up is used. An id of 0 leaves void_by_name unset.
                if (instance.getAuthorized() != null) {
                    oi.void_by_id = instance.getAuthorized().recordID;
                    if (oi.void_by_id != 0L) {
                        Employee voidby = DataSource.getUserByID(oi.void_by_id);
                        oi.void_by_name = voidby.FirstName + " " + voidby.LastName;
                    }
                } else {
                    oi.void_by_id = oi.employee_id;
                    if (oi.void_by_id != 0L) {
                        Employee voidby = DataSource.getUserByID(oi.employee_id);
                        oi.void_by_name = voidby.FirstName + " " + voidby.LastName;
                    }
                }
            }
        }
        for (int i = 0; i < current.ordertickets.size(); i++) {
            Orderticket ot = current.ordertickets.get(i);
            // Ticket and tax lines flip only when positive, so a second run leaves them negative,
            // like the item lines.
            if (ot.qty > 0)
                ot.qty = ot.qty * -1;
        }
        for (int i = 0; i < current.ordertaxs.size(); i++) {
            OrderTax ot = current.ordertaxs.get(i);
            if (ot.total > 0)
                ot.total = ot.total * -1;
        }

        // Financial totals are recomputed from the order after all lines have flipped. A null list
        // is skipped here.
        if (current.orderFinancials != null) {
            for (int i = 0; i < current.orderFinancials.size(); i++) {
                OrderFinancial of = current.orderFinancials.get(i);
                of.total = of.calcTotal(current);
            }
        }

        ssa.updateOrder();
    }
}
