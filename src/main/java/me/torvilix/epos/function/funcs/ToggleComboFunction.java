/*
 * Flips the global combo flag when code 6330 runs, then repaints the toggle button: green with
 * black "COMBO ON" text, or red with white "COMBO OFF" text.
 */
package me.torvilix.epos.function.funcs;

import android.graphics.Color;
import android.view.View;

import me.torvilix.epos.data.Button;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.function.AbstractBaseFunction;
import me.torvilix.epos.function.FunctionManager;

public class ToggleComboFunction extends AbstractBaseFunction {

    @Override
    public void register(FunctionManager manager) {
        manager.registerFunction(Integer.valueOf(6330), this);
    }

    @Override
    public void execute(Button btn, View v) {
        ePOSApplication.HAVE_COMBO = !ePOSApplication.HAVE_COMBO;
        // Passing null means only the button mapped under "6330" can be repainted; if none is
        // mapped, the flag still flips but nothing is redrawn.
        updateBtns(null);
    }

    private void updateBtns(android.widget.Button b) {
        android.widget.Button recieptB = ePOSApplication.btns.get("6330");
        if (recieptB != null) b = recieptB;
        if (b != null) {
            b.setText("COMBO " + (ePOSApplication.HAVE_COMBO ? "ON":"OFF"));
            b.setBackgroundColor(ePOSApplication.HAVE_COMBO ? Color.GREEN:Color.RED);
            b.setTextColor(ePOSApplication.HAVE_COMBO ? Color.BLACK:Color.WHITE);
        }
    }
}
