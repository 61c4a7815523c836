/*
 * Registers under function code 16, the same code HoldSendFunction uses, and when executed only
 * runs the isTooQuick check, printing any exception it throws.
 */
package me.torvilix.epos.function.funcs;

import android.view.View;

import me.torvilix.epos.function.AbstractBaseFunction;
import me.torvilix.epos.function.FunctionManager;

public class HoldSend16Function extends AbstractBaseFunction {
    @Override
    public void register(FunctionManager fm) {
        fm.registerFunction(new Integer(16), this);
    }

    @Override
    public void execute(me.torvilix.epos.data.Button button, View v) {
        try {
            if (isTooQuick())
                return;

        }catch(Exception e){
            e.printStackTrace();
        }
    }
}
