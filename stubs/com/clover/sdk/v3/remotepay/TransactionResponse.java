package com.clover.sdk.v3.remotepay;

import com.clover.sdk.v3.payments.CardTransaction;
import com.clover.sdk.v3.payments.Credit;
import com.clover.sdk.v3.payments.Payment;

/** Stand-in for the Clover SDK (vendor SDK; Maven Central serves clover-android-sdk 340 only, which lacks the remote pay connector and this API): the outcome of a request to the device. */
public class TransactionResponse {
    private final boolean success;
    private final String reason;
    private final String message;
    private final Payment payment;
    private final Credit credit;

    public TransactionResponse(boolean success, String reason, long amount, String authCode) {
        this.success = success;
        this.reason = reason;
        this.message = reason;
        this.payment = success ? new Payment(amount, new CardTransaction(authCode)) : null;
        this.credit = success ? new Credit(amount, new CardTransaction(authCode)) : null;
    }

    public boolean isSuccess() { return success; }
    public Boolean getSuccess() { return success; }
    public String getReason() { return reason; }
    public String getMessage() { return message; }
    public Payment getPayment() { return payment; }
    public Credit getCredit() { return credit; }
}
