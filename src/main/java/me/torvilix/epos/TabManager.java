/*
 * Merges another check into the current order held by ePOSApplication. It refuses with a red alert
 * and a vibration when the source id equals the current order's id. When both the current order's
 * tab name and the target name are set, it first asks for confirmation in a dialog. Otherwise it
 * starts a RecallBarTabToAddTask at once. The OK button of the dialog leads to the same task
 * start.
 */
package me.torvilix.epos;

import android.graphics.Color;
import android.view.Gravity;

import com.flyco.dialog.listener.OnBtnClickL;
import com.flyco.dialog.widget.NormalDialog;
import com.litesuits.common.utils.VibrateUtil;
import com.tapadoo.alerter.Alerter;

import me.torvilix.epos.data.Order;
import me.torvilix.epos.db.RecallBarTabToAddTask;

public class TabManager {

    public static void addToTab(Long fromID, String toTabName){
        Order currentOrder = ePOSApplication.getCurrentOrder();
        // The null check comes first, so a current order without an id never counts as the same
        // check. equals compares the Long values.
        if(currentOrder.id != null && currentOrder.id.equals(fromID)) {
            warn("Same check not allowed!");
            return;
        }
        String fromTabName = currentOrder.tabName;
        // The confirmation is shown only when both names are non-null; a single missing name skips
        // the dialog.
        if(fromTabName != null && toTabName != null){
            showConfirmMerge(fromID, fromTabName, toTabName);
        }else{
            execute(fromID);
        }
    }

    private static void execute(Long fromID){
        // The task receives the source id, a fixed 0L and the current order at the moment of the
        // call.
        new RecallBarTabToAddTask(fromID,0L,  ePOSApplication.getCurrentOrder()).execute();
    }


    private static void showConfirmMerge(final Long fromID,String fromTabName,String toTabName) {
        final NormalDialog dialog = new NormalDialog(ePOSApplication.currentActivity);
        // Both dialog layouts are identical except for width: 90% of the screen on hand-held
        // devices and 45% elsewhere.
        if(ePOSApplication.IS_HAND_HELD) {
            ((NormalDialog) ((NormalDialog) ((NormalDialog) ((NormalDialog) ((NormalDialog) ((NormalDialog) dialog.isTitleShow(false).cornerRadius(5).content("\n" +
                    "Merge "+fromTabName+ " to "+toTabName+"?\n").contentTextSize(20).contentGravity(Gravity.CENTER)).contentTextColor(Color.BLACK)).dividerColor(Color.parseColor("#222222"))
                    .btnTextSize(30, 30)).btnText("Cancel", "OK")).widthScale(0.9f)).heightScale(0.8f)).show();
        }else{
            ((NormalDialog) ((NormalDialog) ((NormalDialog) ((NormalDialog) ((NormalDialog) ((NormalDialog) dialog.isTitleShow(false).cornerRadius(5).content("\n" +
                    "Merge "+fromTabName+ " to "+toTabName+"?\n").contentTextSize(20).contentGravity(Gravity.CENTER)).contentTextColor(Color.BLACK)).dividerColor(Color.parseColor("#222222"))
                    .btnTextSize(30, 30)).btnText("Cancel", "OK")).widthScale(0.45f)).heightScale(0.8f)).show();
        }

        // The listeners follow the btnText order, so the first is Cancel and the second is OK. OK
        // dismisses the dialog before starting the task.
        dialog.setOnBtnClickL(
                new OnBtnClickL() {
                    @Override
                    public void onBtnClick() {
                        dialog.dismiss();
                    }
                },
                new OnBtnClickL() {
                    @Override
                    public void onBtnClick() {
                        dialog.dismiss();
                        execute(fromID);
                    }
                });
    }

    private static void warn(String errorMessage){
        Alerter.create(ePOSApplication.currentActivity)
                .setTitle(errorMessage)
                .setBackgroundColorRes(R.color.material_red_600)
                .setIcon(R.drawable.ic_error_white_24dp)
                .show();
        VibrateUtil.vibrate(400);
    }

}
