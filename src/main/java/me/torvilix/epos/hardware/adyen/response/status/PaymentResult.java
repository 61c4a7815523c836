/*
 * Details of a payment: acquirer data, card instrument, authorized amounts, online flag, any
 * captured signature and the authentication methods.
 */
package me.torvilix.epos.hardware.adyen.response.status;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

public class PaymentResult {

    @JSONField(name = "PaymentAcquirerData")
    public PaymentAcquirerData paymentAcquirerData;

    @JSONField(name = "PaymentInstrumentData")
    public PaymentInstrumentData paymentInstrumentData;

    @JSONField(name = "AmountsResp")
    public AmountsResp amountsResp;

    /**
     * A primitive boolean, so an absent OnlineFlag key reads as false rather than null.
     */
    @JSONField(name = "OnlineFlag")
    public boolean onlineFlag;

    @JSONField(name = "CapturedSignature")
    public CapturedSignature capturedSignature;

    @JSONField(name = "AuthenticationMethod")
    public List<String> authenticationMethod;

}
