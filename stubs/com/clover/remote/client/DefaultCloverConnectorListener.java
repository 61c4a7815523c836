/*
 * Gives every callback an empty body and keeps the connector passed in, so a subclass overrides
 * only the events it handles.
 */
package com.clover.remote.client;

import com.clover.remote.client.messages.CloverDeviceEvent;
import com.clover.remote.client.messages.ConfirmPaymentRequest;
import com.clover.remote.client.messages.ManualRefundResponse;
import com.clover.remote.client.messages.PrintManualRefundDeclineReceiptMessage;
import com.clover.remote.client.messages.PrintManualRefundReceiptMessage;
import com.clover.remote.client.messages.PrintPaymentDeclineReceiptMessage;
import com.clover.remote.client.messages.PrintPaymentReceiptMessage;
import com.clover.remote.client.messages.RetrievePaymentResponse;
import com.clover.remote.client.messages.SaleResponse;

/** Stand-in for the Clover SDK (vendor SDK; Maven Central serves clover-android-sdk 340 only, which lacks the remote pay connector and this API): a listener that ignores what it does not override. */
public abstract class DefaultCloverConnectorListener implements ICloverConnectorListener {
    protected final ICloverConnector cloverConnector;

    public DefaultCloverConnectorListener(ICloverConnector cloverConnector) {
        this.cloverConnector = cloverConnector;
    }

    public void onDeviceDisconnected() {}
    public void onDeviceConnected() {}
    public void onDeviceReady(MerchantInfo merchantInfo) {}
    public void onDeviceActivityStart(CloverDeviceEvent event) {}
    public void onSaleResponse(SaleResponse response) {}
    public void onManualRefundResponse(ManualRefundResponse response) {}
    public void onRetrievePaymentResponse(RetrievePaymentResponse response) {}
    public void onConfirmPaymentRequest(ConfirmPaymentRequest request) {}
    public void onPrintPaymentReceipt(PrintPaymentReceiptMessage message) {}
    public void onPrintPaymentDeclineReceipt(PrintPaymentDeclineReceiptMessage message) {}
    public void onPrintManualRefundReceipt(PrintManualRefundReceiptMessage message) {}
    public void onPrintManualRefundDeclineReceipt(PrintManualRefundDeclineReceiptMessage message) {}
}
