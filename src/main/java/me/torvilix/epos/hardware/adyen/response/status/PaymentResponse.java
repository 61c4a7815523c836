/*
 * Payment details carried inside a repeated message body: result status, payment result, sale
 * data, POIData and receipts.
 */
package me.torvilix.epos.hardware.adyen.response.status;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

import me.torvilix.epos.hardware.adyen.response.PaymentReceipt;

public class PaymentResponse {

    @JSONField(name = "Response")
    public Response response;

    @JSONField(name = "PaymentResult")
    public PaymentResult paymentResult;

    @JSONField(name = "SaleData")
    public SaleData saleData;

    @JSONField(name = "POIData")
    public POIData pOIData;

    /**
     * PaymentReceipt comes from the parent response package, not this one, and the JSON value is
     * an array of them.
     */
    @JSONField(name = "PaymentReceipt")
    public List<PaymentReceipt> paymentReceipt;

}
