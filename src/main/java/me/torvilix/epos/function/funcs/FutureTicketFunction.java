/*
 * Registers under function code 7000 and, when its button is pressed, calls test on the FTManager
 * singleton with no checks or error handling.
 */
package me.torvilix.epos.function.funcs;

import android.view.View;

import me.torvilix.epos.data.Button;
import me.torvilix.epos.function.AbstractBaseFunction;
import me.torvilix.epos.function.FunctionManager;
import me.torvilix.epos.ticketing.ft.FTManager;

public class FutureTicketFunction extends AbstractBaseFunction {
    @Override
    public void register(FunctionManager fm) {
        fm.registerFunction(new Integer(7000), this);
    }

    @Override
    public void execute(Button button, View v) {
        FTManager.INSTANCE.test();
    }
}
