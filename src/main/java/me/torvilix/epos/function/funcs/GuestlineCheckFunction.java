/*
 * Shows a four-entry PMS menu and dispatches the picked entry to the GLManager singleton: Product
 * calls anal, Payment pay, Room Info booking and Post Z Read zRead. execute builds the dialog on
 * the current activity and prints any exception instead of passing it on. The OK button only
 * closes the dialog.
 */
package me.torvilix.epos.function.funcs;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;

import me.torvilix.epos.R;
import me.torvilix.epos.connect.guestline.GLManager;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.function.AbstractBaseFunction;
import me.torvilix.epos.function.FunctionManager;
import me.torvilix.epos.ui.UIManager;
import me.torvilix.epos.ui.activity.BaseActivity;

public class GuestlineCheckFunction extends AbstractBaseFunction {

    @Override
    public void register(FunctionManager fm) {
        fm.registerFunction(new Integer(30001), this);
    }

    @Override
    public void execute(me.torvilix.epos.data.Button button, View v) {
        try{
            showPMSDialog();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public void showPMSDialog(){
        final BaseActivity activity = ePOSApplication.currentActivity;
        final AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("PMS Functions").setItems(new String[]{"Product","Payment","Room Info","Post Z Read"}, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The 'which' argument contains the index position
                // of the selected item
                if(which <1){
                    // Index 0, Product, lands here; each later index has its own exact check, so
                    // exactly one branch runs for any index from 0 to 3.
                    GLManager.INSTANCE.anal();
                }
                if(which ==1){
                    GLManager.INSTANCE.pay();
                }
                if(which ==2){
                    GLManager.INSTANCE.booking();
                }
                if(which ==3){
                    // The Z read is posted only from the server instance; on any other device the
                    // user instead gets a timed alert telling them to run it on the server.
                    if(ePOSApplication.IS_SERVER)
                        GLManager.INSTANCE.zRead();
                    else
                        UIManager.alertUI("Perform ZRead On Server", 5000);
                }
            }
        }).setPositiveButton(UIManager.getString(R.string.OK), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                // Text size can only be set once the dialog is shown and its button exists.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(30f);
            }
        });
        dialog.show();
    }
}
