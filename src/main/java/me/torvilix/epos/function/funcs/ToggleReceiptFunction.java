/*
 * Toggles receipt printing for code 2029: flips the global recieptOn flag, saves its inverse in
 * the default shared preferences and repaints the toggle button to show the new state.
 */
package me.torvilix.epos.function.funcs;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.View;

import me.torvilix.epos.data.Button;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.function.AbstractBaseFunction;
import me.torvilix.epos.function.FunctionManager;

public class ToggleReceiptFunction extends AbstractBaseFunction {

    @Override
    public void register(FunctionManager manager) {
        manager.registerFunction(Integer.valueOf(2029), this);
    }

    @Override
    public void execute(Button btn, View v) {
        ePOSApplication.recieptOn = !ePOSApplication.recieptOn;
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(ePOSApplication.context);
        // The flag is stored inverted, so recieptOn true writes SKIPPRINTRECEIPT false; apply
        // writes in the background.
        p.edit().putBoolean("SKIPPRINTRECEIPT", !ePOSApplication.recieptOn).apply();
        // A null view casts to null and falls back to the button mapped under "2029".
        updateBtns((android.widget.Button) v);
    }

    private void updateBtns(android.widget.Button b) {
        android.widget.Button recieptB = ePOSApplication.btns.get("2029");
        // When a button is mapped under "2029" it is repainted instead of the clicked view.
        if (recieptB != null) b = recieptB;
        if (b != null) {
            b.setText("RECEIPT " + (ePOSApplication.recieptOn ? "ON":"OFF"));
            b.setBackgroundColor(ePOSApplication.recieptOn ? Color.GREEN:Color.RED);
            b.setTextColor(ePOSApplication.recieptOn ? Color.BLACK:Color.WHITE);
        }
    }
}
