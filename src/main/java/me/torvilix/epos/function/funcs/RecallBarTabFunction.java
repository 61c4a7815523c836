/*
 * Starts a bar tab recall for code 2041 so that the current check can be added to an existing tab.
 * It is refused when the check already belongs to a table or a bar tab.
 */
package me.torvilix.epos.function.funcs;

import android.view.View;

import com.litesuits.common.utils.VibrateUtil;
import com.tapadoo.alerter.Alerter;

import me.torvilix.epos.R;
import me.torvilix.epos.data.Button;
import me.torvilix.epos.db.RecallTask;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.function.AbstractBaseFunction;
import me.torvilix.epos.function.FunctionManager;
import me.torvilix.epos.ui.activity.ScreenShowActivity;

public class RecallBarTabFunction extends AbstractBaseFunction {

    /**
     * These request codes for RecallTask have the same values as the same-named fields in
     * RecallCheckFunction, so both classes send matching codes.
     */
    public static int RECALL_BAR_TAB_OR_TABLE_ORDER = 150;
    public static int SET_BAR_TAB = 140;
    public static int ADD_TO_BAR_TAB = 160;
    public static int SET_TABLE_ID_REQUEST=111;
    public static int SET_TABLE_ID_REQUEST_ONLY=112;

    @Override
    public void register(FunctionManager fm) {
        fm.registerFunction(new Integer(2041), this);
    }

    @Override
    public void execute(Button b, View v) {
        ScreenShowActivity ssa = (ScreenShowActivity) ePOSApplication.currentActivity;
        // An order already tied to a table or tab gets a red alert and a short vibration, and no
        // task starts.
        if (ePOSApplication.getCurrentOrder().alreadyTableOrBarTab()) {
            Alerter.create(ssa)
                    .setTitle("Current Check Is Table Or Bar Tab!")
                    .setBackgroundColorRes(R.color.material_red_600)
                    .setIcon(R.drawable.ic_error_white_24dp)
                    .show();
            VibrateUtil.vibrate(400);
            return;
        }

        addToBarTab();
    }

    /**
     * This bypasses the check in execute. It lists tabs of BARTAB_TYPE with request code
     * ADD_TO_BAR_TAB (160).
     */
    public void addToBarTab(){
        new RecallTask((ScreenShowActivity) ePOSApplication.currentActivity,
                ePOSApplication.BARTAB_TYPE,
                ADD_TO_BAR_TAB).execute();
    }


}
