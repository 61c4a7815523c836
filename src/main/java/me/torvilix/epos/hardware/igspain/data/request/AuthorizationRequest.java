/*
 * The sale request that is serialised to JSON, with trxTimeout defaulting to 20.
 */
package me.torvilix.epos.hardware.igspain.data.request;

public class AuthorizationRequest {

    public PaymentInformation paymentInformation;
    public IdentificationData identificationData;
    public int trxTimeout = 20;
    public AlypayData alypayData;

}
