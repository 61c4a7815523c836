package com.clover.remote.client;

import com.clover.remote.client.messages.ManualRefundRequest;
import com.clover.remote.client.messages.RetrievePaymentRequest;
import com.clover.remote.client.messages.SaleRequest;

/** Stand-in for the Clover SDK (vendor SDK; Maven Central serves clover-android-sdk 340 only, which lacks the remote pay connector and this API): the POS side of the remote pay link. */
public interface ICloverConnector {
    /**
     * Declares only part of the Clover connector's methods.
     */
    void addCloverConnectorListener(ICloverConnectorListener listener);
    void removeCloverConnectorListener(ICloverConnectorListener listener);
    void initializeConnection();
    void sale(SaleRequest request);
    void manualRefund(ManualRefundRequest request);
    void retrievePayment(RetrievePaymentRequest request);
    void showWelcomeScreen();
    void dispose();
}
