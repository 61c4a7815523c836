/*
 * Single-field wrapper that maps the body's PaymentResponse key to a PaymentResponse object.
 */
package me.torvilix.epos.hardware.adyen.response.status;

import com.alibaba.fastjson.annotation.JSONField;

public class RepeatedResponseMessageBody {

    @JSONField(name = "PaymentResponse")
    public PaymentResponse paymentResponse;

}
