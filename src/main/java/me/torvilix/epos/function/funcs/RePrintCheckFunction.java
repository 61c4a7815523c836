/*
 * Reprints the last closed check on whichever printer kind is configured, or recalls it from
 * storage when no usable order is held in memory. execute refuses while the current check has
 * items, showing a red alert and vibrating. With a cached lastOrder and isFiskalTrust false, it
 * marks the order as a reprint and sends it to a Clover ticket job, the TPV card service, or a
 * plain invoice job. Otherwise RecallPrintLastOrderTask fetches and prints it. Any exception is
 * printed and swallowed.
 */
package me.torvilix.epos.function.funcs;

import android.view.View;

import com.litesuits.common.utils.VibrateUtil;
import com.tapadoo.alerter.Alerter;

import me.torvilix.epos.HardwareManager;
import me.torvilix.epos.R;
import me.torvilix.epos.data.Button;
import me.torvilix.epos.data.Order;
import me.torvilix.epos.db.RecallPrintLastOrderTask;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.function.AbstractBaseFunction;
import me.torvilix.epos.function.FunctionManager;
import me.torvilix.epos.hardware.CreditcardManager;
import me.torvilix.epos.hardware.clover.CloverUtils;
import me.torvilix.epos.hardware.clover.CreditCardService4CloverNative;
import me.torvilix.epos.hardware.igtpv.CreditCardService4TPV;
import me.torvilix.epos.hardware.newcastles.NCSUtils;
import me.torvilix.epos.hardware.printing.CloverTicket;
import me.torvilix.epos.hardware.printing.PrintMode;
import me.torvilix.epos.hardware.printing.ToPrint;
import me.torvilix.epos.ui.activity.ScreenShowActivity;

public class RePrintCheckFunction extends AbstractBaseFunction {

    @Override
    public void register(FunctionManager fm) {
        fm.registerFunction(new Integer(2007), this);
        fm.registerFunction(new Integer(332), this);
        fm.registerFunction(new Integer(8902), this);
    }

    @Override
    public void execute(Button b, View v) {
        try {

            ScreenShowActivity ssa = (ScreenShowActivity) ePOSApplication.currentActivity;
            boolean isCopy = false;
            // Code 8902 is the only one that asks for a copy; 2007 and 332 print as an original.
            // The flag reaches only the plain invoice job and the recall task, not the Clover or
            // TPV paths.
            if(b.itemLink == 8902){
                isCopy = true;
            }
            if (!ePOSApplication.getCurrentOrder().isEmpty()) {
                Alerter.create(ssa)
                    .setTitle("Check Is Not Empty!")
                    .setBackgroundColorRes(R.color.material_red_600)
                    .setIcon(R.drawable.ic_error_white_24dp)
                    .show();
                VibrateUtil.vibrate(400);
                return;
            }

            // When isFiskalTrust is set, the in-memory order is ignored and the recall task runs
            // even though lastOrder exists.
            if (ePOSApplication.lastOrder != null && !ePOSApplication.isFiskalTrust) {
                Order order = ePOSApplication.lastOrder;
                // The flag is set on the shared lastOrder object itself, so it stays set for any
                // later use of that same order.
                order.isReprint = true;
                if (CloverUtils.isCLOVERPrinter()){
                    // The card service is started on demand when none is current, so the Clover
                    // and TPV print paths have one to work with.
                    if (CreditcardManager.getCM().currentCS == null) {
                        CreditCardService4CloverNative.getInstance().init(null);
                    }
                    ToPrint tp = CloverTicket.getToPrint(order);
                    HardwareManager.getHM(ePOSApplication.context).addJob(tp);
                } else if (NCSUtils.isTPVPrinter()){
                    if (CreditcardManager.getCM().currentCS == null) {
                        CreditCardService4TPV.getInstance().init(null);
                    }
                    CreditCardService4TPV.getInstance().printOrder(order);
                } else {
                    ToPrint tp = ToPrint.getToPrint(order, PrintMode.PRINT_INVOICE, isCopy);
                    // Unlike the Clover branch, this job is queued through a HardwareManager
                    // obtained with the activity rather than the application context.
                    HardwareManager.getHM(ssa).addJob(tp);
                }
            } else {
                new RecallPrintLastOrderTask(ssa, isCopy).execute();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
