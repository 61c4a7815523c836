/*
 * Lets the user enter an IP address and PIN for CreditCardService4PCCW and reconnects it with
 * them. execute opens a dialog inflated from view_ip_pin. OK stores both fields in settings under
 * CREDITCARDIP and CREDITCARDPIN and then calls setNewConnection, while Cancel closes without
 * saving.
 */
package me.torvilix.epos.function.funcs;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import me.torvilix.epos.R;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.function.AbstractBaseFunction;
import me.torvilix.epos.function.FunctionManager;
import me.torvilix.epos.hardware.pccw.CreditCardService4PCCW;
import me.torvilix.epos.ui.UIManager;
import me.torvilix.epos.utils.SettingsUtils;

public class HKTFunction extends AbstractBaseFunction {
    @Override
    public void register(FunctionManager fm) {
        fm.registerFunction(new Integer(18006), this);
    }

    @Override
    public void execute(me.torvilix.epos.data.Button button, View v) {
        inputDialog();
    }

    private void inputDialog(){
        final Activity activity = ePOSApplication.currentActivity;
        View v = activity.getLayoutInflater().inflate(R.layout.view_ip_pin, null);
        final EditText etIP = (EditText)v.findViewById(R.id.etIP);
        final EditText etPIN = (EditText)v.findViewById(R.id.etPIN);
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Input IP and PIN")
                .setView(v)
                .setPositiveButton(UIManager.getString(R.string.OK), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The values are saved before setNewConnection runs; any exception in
                        // these three calls is swallowed, so a failed save or connect shows the
                        // user nothing.
                        try {
                            // The text is stored as typed, with no format check on the IP or the
                            // PIN.
                            SettingsUtils.setValue("CREDITCARDIP", etIP.getText().toString());
                            SettingsUtils.setValue("CREDITCARDPIN", etPIN.getText().toString());
                            CreditCardService4PCCW.getInstance().setNewConnection();
                        }catch(Exception e){}
                    }
                }).setNegativeButton(UIManager.getString(R.string.CANCEL), null).create();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                // Both button sizes are set in the show listener because the buttons exist only
                // after the dialog is shown.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(30f);
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(30f);
            }
        });

        dialog.show();
    }
}
