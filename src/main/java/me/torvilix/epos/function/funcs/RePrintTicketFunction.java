/*
 * For code 5000, shows the screen's print-token dialog when a lastOrder is cached; otherwise
 * RecallLastOrderTask is started from the current screen to load the last order, and no dialog is
 * opened here.
 */
package me.torvilix.epos.function.funcs;

import android.view.View;

import me.torvilix.epos.data.Button;
import me.torvilix.epos.db.RecallLastOrderTask;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.function.AbstractBaseFunction;
import me.torvilix.epos.function.FunctionManager;
import me.torvilix.epos.ui.activity.ScreenShowActivity;

public class RePrintTicketFunction extends AbstractBaseFunction {

    @Override
    public void register(FunctionManager fm) {
        fm.registerFunction(new Integer(5000), this);
    }

    @Override
    public void execute(Button b, View v) {
        ScreenShowActivity ssa = (ScreenShowActivity) ePOSApplication.currentActivity;
        if (ePOSApplication.lastOrder != null) {
            ssa.showPrintTokenDialog();
        }else{
            new RecallLastOrderTask(ssa).execute();
        }
    }
}
