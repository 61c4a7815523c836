/*
 * Wraps a repeated message as a header plus a body whose PaymentResponse holds the payment
 * details.
 */
package me.torvilix.epos.hardware.adyen.response.status;

import com.alibaba.fastjson.annotation.JSONField;

public class RepeatedMessageResponse {

    /**
     * This is this package's MessageHeader, whereas SaleToPOIResponse uses the one from the sale
     * package.
     */
    @JSONField(name = "MessageHeader")
    public MessageHeader messageHeader;

    @JSONField(name = "RepeatedResponseMessageBody")
    public RepeatedResponseMessageBody repeatedResponseMessageBody;

}
