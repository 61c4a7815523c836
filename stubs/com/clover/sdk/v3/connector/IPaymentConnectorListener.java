package com.clover.sdk.v3.connector;

import com.clover.sdk.v3.remotepay.*;

/** Stand-in for the Clover SDK (vendor SDK; Maven Central serves clover-android-sdk 340 only, which lacks the remote pay connector and this API): what the payment service on the Clover device reports. */
public interface IPaymentConnectorListener {
    void onSaleResponse(SaleResponse response);
    void onAuthResponse(AuthResponse response);
    void onPreAuthResponse(PreAuthResponse response);
    void onCapturePreAuthResponse(CapturePreAuthResponse response);
    void onManualRefundResponse(ManualRefundResponse response);
    void onRefundPaymentResponse(RefundPaymentResponse response);
    void onVoidPaymentResponse(VoidPaymentResponse response);
    void onVoidPaymentRefundResponse(VoidPaymentRefundResponse response);
    void onTipAdjustAuthResponse(TipAdjustAuthResponse response);
    void onRetrievePaymentResponse(RetrievePaymentResponse response);
    void onRetrievePendingPaymentsResponse(RetrievePendingPaymentsResponse response);
    void onCloseoutResponse(CloseoutResponse response);
    void onVaultCardResponse(VaultCardResponse response);
    void onReadCardDataResponse(ReadCardDataResponse response);
    void onConfirmPaymentRequest(ConfirmPaymentRequest request);
    void onVerifySignatureRequest(VerifySignatureRequest request);
    void onDeviceConnected();
    void onDeviceDisconnected();
    void onTipAdded(TipAdded tipAdded);
}
