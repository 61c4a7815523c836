/*
 * Declares only the twelve callbacks used here; the SDK's listener interface also has many others,
 * such as signature and tip events.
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

/** Stand-in for the Clover SDK (vendor SDK; Maven Central serves clover-android-sdk 340 only, which lacks the remote pay connector and this API): what the device reports to the POS. */
public interface ICloverConnectorListener {
    void onDeviceDisconnected();
    void onDeviceConnected();
    void onDeviceReady(MerchantInfo merchantInfo);
    void onDeviceActivityStart(CloverDeviceEvent event);
    void onSaleResponse(SaleResponse response);
    void onManualRefundResponse(ManualRefundResponse response);
    void onRetrievePaymentResponse(RetrievePaymentResponse response);
    void onConfirmPaymentRequest(ConfirmPaymentRequest request);
    void onPrintPaymentReceipt(PrintPaymentReceiptMessage message);
    void onPrintPaymentDeclineReceipt(PrintPaymentDeclineReceiptMessage message);
    void onPrintManualRefundReceipt(PrintManualRefundReceiptMessage message);
    void onPrintManualRefundDeclineReceipt(PrintManualRefundDeclineReceiptMessage message);
}
