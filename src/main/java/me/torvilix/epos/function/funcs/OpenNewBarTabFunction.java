/*
 * Turns the current order into a bar tab. Function ID 2040 rejects an order already of
 * BAR_TAB_TYPE with an alert and vibration, and otherwise shows a text prompt. On OK the order
 * gets BAR_TAB_TYPE, the typed tab name and a null splitID, and the screen is refreshed; Cancel
 * changes nothing. showInputBarTabTextDialog is static and reads ePOSApplication.currentActivity,
 * so that activity must be a ScreenShowActivity when it is called.
 */
package me.torvilix.epos.function.funcs;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.litesuits.common.utils.VibrateUtil;
import com.tapadoo.alerter.Alerter;

import me.torvilix.epos.R;
import me.torvilix.epos.data.Button;
import me.torvilix.epos.data.Order;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.function.AbstractBaseFunction;
import me.torvilix.epos.function.FunctionManager;
import me.torvilix.epos.ui.activity.ScreenShowActivity;

public class OpenNewBarTabFunction extends AbstractBaseFunction {
    @Override
    public void register(FunctionManager fm) {
        fm.registerFunction(new Integer(2040), this );
    }

    @Override
    public void execute(final Button bInfo, View view) {
        ScreenShowActivity ssa = (ScreenShowActivity) ePOSApplication.currentActivity;
        // An order that is already a bar tab is not renamed here; holding it is the way to keep
        // it.
        if(ePOSApplication.getCurrentOrder().orderType == Order.BAR_TAB_TYPE){
            Alerter.create(ssa)
                    .setTitle("Already Bar Tab Order, Use Hold to Save!")
                    .setBackgroundColorRes(R.color.material_red_600)
                    .setIcon(R.drawable.ic_error_white_24dp)
                    .show();
            VibrateUtil.vibrate(400);
        }else {
            OpenNewBarTabFunction.showInputBarTabTextDialog();
        }
    }


    /**
     * Builds the prompt in code: a text field with a 50px left margin, and a custom title view
     * with top and left margins of 50px.
     */
    public static void showInputBarTabTextDialog() {

        final ScreenShowActivity ssa = (ScreenShowActivity) ePOSApplication.currentActivity;
        final EditText taskEditText = new EditText(ssa);
        taskEditText.setInputType(InputType.TYPE_CLASS_TEXT);
        taskEditText.setTextSize(30);
        ViewGroup container = new FrameLayout(ssa);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = 50;
        taskEditText.setLayoutParams(params);
        container.addView(taskEditText);


        ViewGroup container1 = new FrameLayout(ssa);
        FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params1.topMargin = 50;
        params1.leftMargin = 50;
        TextView et = new TextView(ssa);
        et.setTextSize(30);
        et.setText("Input Bar Tab Info");

        et.setLayoutParams(params1);


        container1.addView(et);
        final AlertDialog dialog = new AlertDialog.Builder(ssa)
                .setCustomTitle(container1)
                .setView(container)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Order order = ePOSApplication.getCurrentOrder();
                        // Even an empty input converts the order, leaving tabName empty.
                        order.orderType = new Long(Order.BAR_TAB_TYPE);
                        order.tabName = taskEditText.getText().toString();
                        // splitID is cleared whenever the order becomes a bar tab.
                        order.splitID = null;
                        ssa.updateOrder();
                    }
                })
                .setNegativeButton("Cancel", null)
                .create();

        // Resizes the window when the soft keyboard opens so the input field stays visible.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // The dialog's buttons exist only once it is shown, so their text size is set in this
        // listener.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                        .setTextSize(30);

                dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                        .setTextSize(30);
            }
        });
        dialog.show();
    }
}
