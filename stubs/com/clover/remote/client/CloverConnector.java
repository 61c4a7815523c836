/*
 * Runs each request on one background thread, sends it over the DeviceLink and passes the reply to
 * every listener; connecting is a single reachability check.
 */
package com.clover.remote.client;

import com.alibaba.fastjson.JSONObject;
import com.clover.remote.client.messages.CloverDeviceEvent;
import com.clover.remote.client.messages.ManualRefundRequest;
import com.clover.remote.client.messages.ManualRefundResponse;
import com.clover.remote.client.messages.RetrievePaymentRequest;
import com.clover.remote.client.messages.RetrievePaymentResponse;
import com.clover.remote.client.messages.SaleRequest;
import com.clover.remote.client.messages.SaleResponse;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the Clover SDK (vendor SDK; Maven Central serves clover-android-sdk 340 only, which lacks the remote pay connector and this API): sends the POS's requests to the device over the DeviceLink, one at a time off the caller's
 * thread, and reports the device's answers to the listeners.
 */
public class CloverConnector implements ICloverConnector {
    private final DeviceLink link;
    private final List<ICloverConnectorListener> listeners = new CopyOnWriteArrayList<>();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public CloverConnector(CloverDeviceConfiguration configuration) {
        this.link = new DeviceLink(configuration.getDeviceAddress());
    }

    public void addCloverConnectorListener(ICloverConnectorListener l) { listeners.add(l); }
    public void removeCloverConnectorListener(ICloverConnectorListener l) { listeners.remove(l); }

    public void initializeConnection() {
        executor.submit(() -> {
            if (link.reachable()) {
                // The real SDK reports the device's merchant here; this stub always passes an
                // empty MerchantInfo.
                for (ICloverConnectorListener l : listeners) { l.onDeviceConnected(); l.onDeviceReady(new MerchantInfo()); }
            } else {
                for (ICloverConnectorListener l : listeners) l.onDeviceDisconnected();
            }
        });
    }

    public void sale(final SaleRequest request) {
        executor.submit(() -> {
            for (ICloverConnectorListener l : listeners)
                l.onDeviceActivityStart(new CloverDeviceEvent(CloverDeviceEvent.DeviceEventState.PROCESSING, "Processing"));
            JSONObject r = link.call("sale", request.getAmount(), request.getExternalId());
            SaleResponse response = new SaleResponse(r.getBooleanValue("success"), r.getString("reason"), request.getAmount(), r.getString("authCode"));
            for (ICloverConnectorListener l : listeners) l.onSaleResponse(response);
        });
    }

    public void manualRefund(final ManualRefundRequest request) {
        executor.submit(() -> {
            JSONObject r = link.call("refund", request.getAmount(), request.getExternalId());
            ManualRefundResponse response = new ManualRefundResponse(r.getBooleanValue("success"), r.getString("reason"), request.getAmount(), r.getString("authCode"));
            for (ICloverConnectorListener l : listeners) l.onManualRefundResponse(response);
        });
    }

    public void retrievePayment(RetrievePaymentRequest request) {
        executor.submit(() -> {
            JSONObject r = link.call("retrieve", 0, request.getExternalPaymentId());
            RetrievePaymentResponse response = new RetrievePaymentResponse(r.getBooleanValue("success"), r.getString("reason"), r.getLongValue("amount"), r.getString("authCode"));
            for (ICloverConnectorListener l : listeners) l.onRetrievePaymentResponse(response);
        });
    }

    /**
     * Empty in this stub, unlike the SDK, which shows the welcome screen on the device.
     */
    public void showWelcomeScreen() {}

    public void dispose() {
        listeners.clear();
        executor.shutdownNow();
    }
}
