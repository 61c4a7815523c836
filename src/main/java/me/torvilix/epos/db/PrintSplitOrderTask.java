/*
 * Reprints the invoice for each order in a list of order IDs, then marks each order as closing and
 * saves it. Each order is loaded from the local OrderManager on a server terminal, or otherwise by
 * an ORDER_GET request over WSClient. Printing goes through a HardwareManager job queue. Saving is
 * handed to a SaveOrderTask that is started on the main thread.
 */
package me.torvilix.epos.db;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.List;

import me.torvilix.epos.HardwareManager;
import me.torvilix.epos.OrderManager;
import me.torvilix.epos.data.Order;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.hardware.printing.PrintMode;
import me.torvilix.epos.hardware.printing.ToPrint;
import me.torvilix.epos.socketio.WSClient;
import me.torvilix.epos.socketio.data.OrderInfo;

public class PrintSplitOrderTask  extends AsyncTask<Void, Integer, Boolean> {

    private static HashMap <String, Object>payMap=new HashMap<>();



    List<Long> orderIDs;
    public PrintSplitOrderTask(List<Long> orderIDs) {

        this.orderIDs = orderIDs;

    }


    /**
     * Returns null when the request throws, and the caller then skips that ID.
     */
    private Order getOrderNet(Long orderID){
        try {
            return  WSClient.getInstance().execClient("ORDER_GET", new OrderInfo(orderID, new Long(ePOSApplication.termID)), Order.class);

        } catch (Exception e) {

        }


        return null;
    }

    @Override
    protected Boolean doInBackground(Void... params) {

        try {

            for (int i = 0; i < orderIDs.size(); i++) {
                // Each ID has its own try block, so one failed lookup or print does not stop the
                // remaining orders.
                try{
                    Long orderID = orderIDs.get(i);
                    Order order = null;
                    if(ePOSApplication.IS_SERVER){
                        order =  OrderManager.getInstance().getLocalOrder(orderID+"", new Long(ePOSApplication.termID));
                    }else {
                        order = getOrderNet(orderID);
                    }

                    if(order != null){
                        order.isReprint = true;
                        HardwareManager.getHM(ePOSApplication.currentActivity).addJob(ToPrint.getToPrint(order, PrintMode.PRINT_INVOICE));
                        order.setStatusBit(Order.TS_IS_CLOSING, true);

                        final Order finalOrder = order;
                        // AsyncTask.execute must be called from the main thread, so the
                        // SaveOrderTask launch is posted to the main Looper. finalOrder exists
                        // because the anonymous Runnable can only capture an effectively final
                        // local.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                new SaveOrderTask(finalOrder, ePOSApplication.employee, false).execute();
                            }
                        });
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // The result is false whether or not anything printed, and onPostExecute does nothing with
        // it.
        return false;
    }

   @Override
    protected void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);

    }
}
