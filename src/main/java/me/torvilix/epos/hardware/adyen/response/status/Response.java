/*
 * Result string and AdditionalResponse text, shared by TransactionStatusResponse and
 * PaymentResponse.
 */
package me.torvilix.epos.hardware.adyen.response.status;

import com.alibaba.fastjson.annotation.JSONField;

public class Response {

    @JSONField(name = "Result")
    public String result;

    @JSONField(name = "AdditionalResponse")
    public String additionalResponse;

}
