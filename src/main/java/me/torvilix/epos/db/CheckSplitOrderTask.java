/*
 * AsyncTask whose background step reports success through getOrderNet. onPostExecute then calls
 * updateItems on the held order and posts a ClosedOrderRecalled event on the default EventBus.
 */
package me.torvilix.epos.db;

import android.os.AsyncTask;

import me.torvilix.epos.data.Order;
import me.torvilix.epos.ui.event.ClosedOrderRecalled;

import org.greenrobot.eventbus.EventBus;

/**
 * order is never assigned, and getOrderNet always returns true, so onPostExecute only calls
 * updateItems once order has been set.
 */
public class CheckSplitOrderTask extends AsyncTask<Void, Integer, Boolean> {
    Order order;

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return getOrderNet();
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);

    }

    @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);
        if (success && this.order != null) {
            // updateItems is called before the event is posted, so subscribers get the order after
            // that call.
            this.order.updateItems();
            EventBus.getDefault().post(new ClosedOrderRecalled(this.order));
        }
    }

    private Boolean getOrderNet() {
        return true;
    }

}
