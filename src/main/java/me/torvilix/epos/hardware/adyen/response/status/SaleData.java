/*
 * Wraps the SaleTransactionID object under a PaymentResponse's SaleData key.
 */
package me.torvilix.epos.hardware.adyen.response.status;

import com.alibaba.fastjson.annotation.JSONField;

public class SaleData {

    @JSONField(name = "SaleTransactionID")
    public SaleTransactionID saleTransactionID;

}
