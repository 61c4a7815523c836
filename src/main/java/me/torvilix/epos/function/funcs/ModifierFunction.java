/*
 * Under function ID 18007, asks ModifierManager to check modifiers with a null first argument and
 * true, ignoring the pressed button and view.
 */
package me.torvilix.epos.function.funcs;

import android.view.View;

import me.torvilix.epos.data.Button;
import me.torvilix.epos.function.AbstractBaseFunction;
import me.torvilix.epos.function.FunctionManager;
import me.torvilix.epos.modifier.ModifierManager;

public class ModifierFunction extends AbstractBaseFunction {
    @Override
    public void register(FunctionManager fm) {
        fm.registerFunction(new Integer(18007), this);
    }

    @Override
    public void execute(final Button bInfo, View view) {
        ModifierManager.getInstance().checkMods(null,true);

    }
}
