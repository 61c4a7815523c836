package com.clover.connector.sdk.v3;

import android.accounts.Account;
import android.content.Context;
import android.preference.PreferenceManager;

import com.alibaba.fastjson.JSONObject;
import com.clover.remote.client.DeviceLink;
import com.clover.sdk.v3.connector.IPaymentConnectorListener;
import com.clover.sdk.v3.remotepay.ManualRefundRequest;
import com.clover.sdk.v3.remotepay.ManualRefundResponse;
import com.clover.sdk.v3.remotepay.SaleRequest;
import com.clover.sdk.v3.remotepay.SaleResponse;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the Clover SDK (vendor SDK; Maven Central serves clover-android-sdk 340 only, which lacks the remote pay connector and this API): the payment service of the Clover device the app runs on. In the stand-in the service is
 * reached over the DeviceLink at the app's card terminal setting (CREDITCARDIP, host[:port]).
 */
public class PaymentConnector {
    private final DeviceLink link;
    private IPaymentConnectorListener listener;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public PaymentConnector(Context context, Account account, IPaymentConnectorListener listener, String remoteApplicationId) {
        this.link = new DeviceLink(PreferenceManager.getDefaultSharedPreferences(context).getString("CREDITCARDIP", "127.0.0.1"));
        this.listener = listener;
        // bound to the device's payment service: the listener hears whether it is there
        executor.submit(() -> {
            IPaymentConnectorListener l = this.listener;
            if (l == null) return;
            if (link.reachable()) l.onDeviceConnected();
            else l.onDeviceDisconnected();
        });
    }

    public void sale(final SaleRequest request) {
        executor.submit(() -> {
            JSONObject r = link.call("sale", request.getAmount(), request.getExternalId());
            if (listener != null)
                listener.onSaleResponse(new SaleResponse(r.getBooleanValue("success"), r.getString("reason"), request.getAmount(), r.getString("authCode")));
        });
    }

    public void manualRefund(final ManualRefundRequest request) {
        executor.submit(() -> {
            JSONObject r = link.call("refund", request.getAmount(), request.getExternalId());
            if (listener != null)
                listener.onManualRefundResponse(new ManualRefundResponse(r.getBooleanValue("success"), r.getString("reason"), request.getAmount(), r.getString("authCode")));
        });
    }

    public void removeCloverConnectorListener(IPaymentConnectorListener l) {
        if (listener == l) listener = null;
    }

    /**
     * Does nothing in this stub; the Clover payment connector asks the device to reset.
     */
    public void resetDevice() {}
}
