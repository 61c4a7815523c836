/*
 * Appends each pressed digit button's itemLink to the shared ePOSApplication.qty and shows the
 * result on screen; the tender function parses qty later and clears it.
 */
package me.torvilix.epos.function.funcs;

import android.view.View;

import me.torvilix.epos.data.Button;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.function.AbstractBaseFunction;
import me.torvilix.epos.function.FunctionManager;
import me.torvilix.epos.ui.activity.ScreenShowActivity;
import me.torvilix.epos.utils.LogUtils;

public class NumericTypeFunction extends AbstractBaseFunction {

    @Override
    public void register(FunctionManager fm) {
        fm.registerFunction("T9", this );
    }

    @Override
    public void execute(final Button bInfo, final View button) {
        final ScreenShowActivity ssa = (ScreenShowActivity)ePOSApplication.currentActivity;
        // Concatenation, not arithmetic: pressing 1 then 2 gives "12".
        ePOSApplication.qty = ePOSApplication.qty + bInfo.itemLink;
        LogUtils.e("TZZFCC","seting qty " + ePOSApplication.qty );
        ssa.showMessage(ePOSApplication.qty, false, false);

    }
}
