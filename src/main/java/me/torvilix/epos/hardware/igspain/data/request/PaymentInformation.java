package me.torvilix.epos.hardware.igspain.data.request;

import java.math.BigDecimal;

/**
 * The payment part of an authorisation or rebate request.
 */
public class PaymentInformation {
    /**
     * The amount travels as text; only tip is numeric.
     */
    public String amount;
    public String cardReference;
    public String currency;
    public String externalCardData;
    public BigDecimal tip;
    public String payerReference;
}
