package com.clover.sdk.v3.remotepay;

/** Stand-in for the Clover SDK (vendor SDK; Maven Central serves clover-android-sdk 340 only, which lacks the remote pay connector and this API): the amount, id and options of a sale or refund request. */
public class TransactionRequest {
    private long amount;
    private String externalId;
    private Integer cardEntryMethods;
    private Boolean disableReceiptSelection, autoAcceptPaymentConfirmations, disableDuplicateChecking,
            autoAcceptSignature, disableCashback, disablePrinting;

    public TransactionRequest() {
    }

    public TransactionRequest(long amount, String externalId) {
        this.amount = amount;
        this.externalId = externalId;
    }

    public long getAmount() { return amount; }
    public void setAmount(long amount) { this.amount = amount; }
    public String getExternalId() { return externalId; }
    public void setExternalId(String externalId) { this.externalId = externalId; }
    public void setCardEntryMethods(int methods) { this.cardEntryMethods = methods; }
    public void setDisableReceiptSelection(boolean v) { this.disableReceiptSelection = v; }
    public void setAutoAcceptPaymentConfirmations(boolean v) { this.autoAcceptPaymentConfirmations = v; }
    public void setDisableDuplicateChecking(boolean v) { this.disableDuplicateChecking = v; }
    public void setAutoAcceptSignature(boolean v) { this.autoAcceptSignature = v; }
    public void setDisableCashback(boolean v) { this.disableCashback = v; }
    public void setDisablePrinting(boolean v) { this.disablePrinting = v; }
}
