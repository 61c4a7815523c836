/*
 * Offers a list of Daily, Monthly and Yearly choices and hands the picked one to
 * FiskalTrustManager.sign as a number from 1 to 3. execute opens the dialog on
 * ePOSApplication.currentActivity. The item listener starts the signing on a background thread,
 * and the OK button just closes the dialog.
 */
package me.torvilix.epos.function.funcs;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;

import me.torvilix.epos.R;
import me.torvilix.epos.connect.fiskaltrust.FiskalTrustManager;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.function.AbstractBaseFunction;
import me.torvilix.epos.function.FunctionManager;
import me.torvilix.epos.ui.UIManager;
import me.torvilix.epos.ui.activity.BaseActivity;

public class FiskalTrustReportFunction extends AbstractBaseFunction {

    @Override
    public void register(FunctionManager fm) {
        fm.registerFunction(new Integer(31000), this);
    }

    @Override
    public void execute(me.torvilix.epos.data.Button button, View v) {
        try{
            // Any exception while building or showing the dialog is printed and swallowed, so the
            // button press then has no visible effect.
            showDialog();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public void showDialog(){
        final BaseActivity activity = ePOSApplication.currentActivity;
        final AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("PMS Functions").setItems(new String[]{"Daily","Monthly","Yearly","Cancel"}, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The 'which' argument contains the index position
                // of the selected item
                if(which <3){
                    // Only indexes 0 to 2 reach here, and index 3, Cancel, does nothing; sign runs
                    // on its own thread so the click handler returns at once.
                    new Thread(new Runnable(){
                        public void run(){
                            UIManager.showProgressTextInUI("Processing...");
                            // The index is shifted by one, so Daily gives 1, Monthly 2 and Yearly
                            // 3; the first argument is always null here.
                            FiskalTrustManager.getInstance().sign(null, which +1);
                        }
                    }).start();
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
                // The button exists only once the dialog is shown, which is why its text size is
                // set in the show listener.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(30f);
            }
        });
        dialog.show();
    }
}
