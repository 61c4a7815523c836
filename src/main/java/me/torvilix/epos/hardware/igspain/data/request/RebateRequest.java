/*
 * The rebate payload, with the same fields as AuthorizationRequest and filled by copying from one.
 */
package me.torvilix.epos.hardware.igspain.data.request;

public class RebateRequest {

    public PaymentInformation paymentInformation;
    public IdentificationData identificationData;
    public int trxTimeout = 20;
    public AlypayData alypayData;

}
