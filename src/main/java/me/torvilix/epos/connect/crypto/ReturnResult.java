package me.torvilix.epos.connect.crypto;

import me.torvilix.epos.connect.crypto.pojo.PayResult;

/**
 * What a payment or refund check gives back to the screen: the parsed result and its raw JSON, or
 * an error text.
 */
public class ReturnResult {
    public String errorResult;
    public String paymentID;
    public String raw;
    public PayResult payResult;
    public RefundResult refundResult;

    /**
     * Error result: payResult, refundResult and raw stay null.
     */
    public ReturnResult(String errorResult, String paymentID) {
        this.errorResult = errorResult;
        this.paymentID = paymentID;
    }

    /**
     * Each constructor sets only one of errorResult, payResult and refundResult; the other two
     * stay null.
     */
    public ReturnResult(PayResult payResult, String raw, String paymentID) {
        this.payResult = payResult;
        this.raw = raw;
        this.paymentID = paymentID;
    }

    public ReturnResult(RefundResult refundResult, String raw, String paymentID) {
        this.refundResult = refundResult;
        this.raw = raw;
        this.paymentID = paymentID;
    }
}
