/*
 * Loads one order by id on a background thread and, on the UI thread, installs it as the app's
 * working order. A server terminal reads it from its own store through OrderManager; any other
 * terminal asks for it with an "ORDER_GET" request through WSClient. A progress indicator is shown
 * before the work and hidden after it. On success the task switches screen, refreshes the order,
 * merges any unsaved order into it and hands it to ePOSApplication. It then either asks for the
 * guest count in a dialog or refreshes the order display.
 */
package me.torvilix.epos.db;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.util.Log;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Date;
import java.util.HashMap;

import me.torvilix.epos.OrderManager;
import me.torvilix.epos.R;
import me.torvilix.epos.data.Order;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.socketio.WSClient;
import me.torvilix.epos.socketio.data.OrderInfo;
import me.torvilix.epos.ui.UIManager;
import me.torvilix.epos.ui.activity.BaseActivity;
import me.torvilix.epos.utils.LogUtils;

/**
 * The Boolean result is TRUE only when an order was obtained, and onPostExecute uses nothing else
 * to choose between installing the order and showing the error alert.
 */
public class RecallTableTask extends AsyncTask<Void, Integer, Boolean> {

    private static final String TAG = "WSWS";
    private static HashMap<String, Object> payMap = new HashMap<>();
    /**
     * Set to -1 when the network fetch fails.
     */
    long orderID = 0;
    /**
     * Zero or less means onPostExecute does not switch screens.
     */
    private long screenID = 0;
    private Order order;
    /**
     * Order whose content is appended to the recalled one before it is installed; null skips the
     * merge.
     */
    private Order appendUnsavedOrder;

    /**
     * orderId is unboxed into a long, so a null Long throws here. OrderManager.ORDER_SCREEN_ID is
     * written at construction, before execute, so it changes even if the task is never run.
     */
    public RecallTableTask(Long orderId, long screenID, Order unsavedOrder) {
        this.orderID = orderId;
        this.screenID = screenID;
        OrderManager.ORDER_SCREEN_ID = screenID;
        this.appendUnsavedOrder = unsavedOrder;
    }

    /**
     * Any exception, including the one a null reply causes when the tax count is logged, is caught
     * here, yields FALSE and sets orderID to -1.
     */
    private Boolean getOrderNet(){
        try {
            order = WSClient.getInstance().execClient("ORDER_GET",
                    new OrderInfo(this.orderID,new Long(ePOSApplication.termID)), Order.class);

            Log.e("HKHK","order taxs "+order.ordertaxs.size());

            return Boolean.TRUE;
        } catch(Exception e) {
            LogUtils.e(TAG,"error "+e.toString());
            this.orderID = -1;
            return Boolean.FALSE;
        }
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        // Returns TRUE exactly when the local lookup finds a non-null order.
        if(ePOSApplication.IS_SERVER) {
            order = OrderManager.getInstance().getLocalOrder(""+orderID,new Long(ePOSApplication.termID));
            if (order != null)
                return Boolean.TRUE;
            else
                return Boolean.FALSE;
        } else return this.getOrderNet();
    }

    @Override
    protected void onPreExecute() {
        try {
            // Runs on the UI thread before the background work. A failure here, such as a missing
            // current activity, is printed and does not stop the task.
            ePOSApplication.currentActivity.showProgressNew();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {

    }

    @Override
    protected void onPostExecute(Boolean result) {
        try {
            // Hidden first, so the indicator also goes away when the fetch failed.
            ePOSApplication.currentActivity.hideProgressNew();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (result) {
            if(order != null) {
                if(screenID > 0) {
                    UIManager.showScreen(screenID);
                }

                // Runs again after appendOrder so that it also covers the appended items.
                order.updateItems();

                // A recalled order always starts with the split-pay bit cleared.
                order.setStatusBit(Order.STATUS_SPLIT_PAY,false);

                if(appendUnsavedOrder != null){
                    order.appendOrder(appendUnsavedOrder);
                    order.updateItems();
                }

                // The order is handed over before the dialog can open. The dialog's OK handler
                // reads it back through getCurrentOrder, not through this task's field.
                ePOSApplication.setOrder(order);
                order.addSC();
                // Asks for guests only when guest counts are required, the order is a table order
                // and the cover bit is still unset. In the dialog path the display refresh happens
                // in the OK handler, so Cancel leaves it unrefreshed.
                if(OrderManager.NEED_GUEST_COUNT && order.orderType.longValue() == Order.TABLE_TYPE
                        && !order.getStatusBit(Order.STATUS_GUEST_COVER_SET)){
                    this.showChangeCoverDialog();
                } else {
                    UIManager.updateOrderWithSplits();
                }
            }
        } else {
            // Reached both for a failed network fetch and for a local miss.
            UIManager.alert("Server Error, Please Retry!");
        }
    }

    /**
     * Builds a numeric-input dialog in code for the guest count. It must run on the UI thread,
     * because it creates views from the current activity.
     */
    public void showChangeCoverDialog() {
        BaseActivity mActivity = ePOSApplication.currentActivity;
        final EditText taskEditText = new EditText(mActivity);
        taskEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        taskEditText.setTextSize(30f);

        // The field is wrapped in a FrameLayout so that its left margin is honoured by a parent
        // layout.
        ViewGroup container = new FrameLayout(mActivity);
        FrameLayout.LayoutParams params = new  FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.leftMargin = 50;
        taskEditText.setLayoutParams(params);

        container.addView(taskEditText);


        // The title is a custom view so that its text size and margins can be set.
        ViewGroup container2 = new FrameLayout(mActivity);
        FrameLayout.LayoutParams params2 = new  FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params2.topMargin = 50;
        params2.leftMargin = 50;

        TextView textView = new TextView(mActivity);
        textView.setTextSize(30f);
        textView.setText(UIManager.getString(R.string.input_guest));
        textView.setLayoutParams(params2);
        container2.addView(textView);


        AlertDialog dialog = new AlertDialog.Builder(mActivity)
                .setCustomTitle(container2)
                .setView(container)
                .setPositiveButton(UIManager.getString(R.string.OK),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Order order = ePOSApplication.getCurrentOrder();
                                try {
                                    // Empty or overflowing input makes parseLong throw. For "" the
                                    // NumberFormatException is caught, guests and the cover bit
                                    // stay unchanged, and the table check and refresh still run.
                                    order.guests = Long.parseLong(taskEditText.getText().toString());
                                    order.setStatusBit(Order.STATUS_GUEST_COVER_SET,true);
                                    order.lastTime = new Date();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                if(ePOSApplication.IS_GLOBAL()){
                                    new CheckTableStatusTask(null).execute();
                                }
                                UIManager.updateOrderWithSplits();
                            }
                        })
                .setNegativeButton(UIManager.getString(R.string.CANCEL),
                        new DialogInterface.OnClickListener() {
                            // Cancel leaves the cover bit unset, so recalling the same table asks
                            // again.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if(ePOSApplication.IS_GLOBAL()){
                                    new CheckTableStatusTask(null).execute();
                                }
                            }
                        }).create();
        // Lets the dialog window resize when the soft keyboard opens.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Button sizes are set in onShow because the dialog's buttons only exist once it is shown.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dilaog) {
                Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setTextSize(30f);
                button = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                button.setTextSize(30f);
            }
        });

        dialog.show();


    }

}
