/*
 * Runs the promotion check with true for code 8010; any exception it throws is discarded without
 * being logged.
 */
package me.torvilix.epos.function.funcs;

import android.view.View;

import me.torvilix.epos.data.Button;
import me.torvilix.epos.function.AbstractBaseFunction;
import me.torvilix.epos.function.FunctionManager;
import me.torvilix.epos.promotion.PromotionManager;

public class TriggerPromotionFunction extends AbstractBaseFunction {


    @Override
    public void register(FunctionManager manager) {
        manager.registerFunction(Integer.valueOf(8010), this);
    }

    @Override
    public void execute(Button btn, View v) {
        try {
            // VoidFunction, by contrast, calls the no-argument checkPromotion after voiding.
            PromotionManager.getInstance().checkPromotion(true);
        } catch (Exception ex) {
        }
    }


}
