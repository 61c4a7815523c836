/*
 * Reprints the last order as an NCS ticket, choosing the customer, merchant or invoice form by
 * which of codes 20201, 20202 and 20203 the button carries. The code is turned into a bit mask.
 * Then either the in-memory lastOrder is marked as a reprint and queued through HardwareManager,
 * or NCSRecallPrintLastOrderTask runs with that mask. Exceptions are printed and dropped.
 */
package me.torvilix.epos.function.funcs;

import android.view.View;

import me.torvilix.epos.HardwareManager;
import me.torvilix.epos.data.Button;
import me.torvilix.epos.data.Order;
import me.torvilix.epos.db.NCSRecallPrintLastOrderTask;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.function.AbstractBaseFunction;
import me.torvilix.epos.function.FunctionManager;
import me.torvilix.epos.hardware.printing.NCSTicket;
import me.torvilix.epos.hardware.printing.ToPrint;
import me.torvilix.epos.ui.activity.ScreenShowActivity;
import me.torvilix.epos.utils.BitUtils;

public class RePrintCheckNCSFunction extends AbstractBaseFunction {

    @Override
    public void register(FunctionManager fm) {
        fm.registerFunction(new Integer(20201), this);
        fm.registerFunction(new Integer(20202), this);
        fm.registerFunction(new Integer(20203), this);
    }

    @Override
    public void execute(Button b, View v) {
        try {
            ScreenShowActivity ssa = (ScreenShowActivity) ePOSApplication.currentActivity;
            // Each registered code matches exactly one branch, so the mask ends with a single bit
            // set; for example, 20202 sets only the MODE_MERCHANT bit.
            long type = 0l;
            if (b.itemLink == 20201){
                type = BitUtils.setBit(type, NCSTicket.MODE_CUSTOMER);
            }
            if (b.itemLink == 20202){
                type = BitUtils.setBit(type, NCSTicket.MODE_MERCHANT);
            }
            if (b.itemLink == 20203){
                type = BitUtils.setBit(type, NCSTicket.MODE_INVOICE);
            }
            Order order = ePOSApplication.lastOrder;
            if (order != null) {
                order.isReprint = true;
                ToPrint tp = NCSTicket.getToPrint(order, type, -1);
                HardwareManager.getHM(ssa).addJob(tp);
            } else {
                // With no cached order, the same mask goes to the recall task, with null as its
                // second argument.
                new NCSRecallPrintLastOrderTask(type, null).execute();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
