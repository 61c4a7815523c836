/*
 * The parsed terminal response, used for both sale and rebate results.
 */
package me.torvilix.epos.hardware.igspain.data.response;

import java.math.BigDecimal;

public class AuthorisationResponse {

    public IdentificationData identificationData;
    public Data data;
    public String exchange;
    public AliPayData aliPayData;
    public BigDecimal amountDCC;
    public String currencyDCC;
    public String timeStamp;
    public Tokens tokens;
}
