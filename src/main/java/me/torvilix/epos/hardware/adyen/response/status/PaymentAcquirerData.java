/*
 * Acquirer side of a payment result: a nested AcquirerTransactionID plus the AcquirerPOIID,
 * ApprovalCode and MerchantID strings.
 */
package me.torvilix.epos.hardware.adyen.response.status;

import com.alibaba.fastjson.annotation.JSONField;

public class PaymentAcquirerData {

    @JSONField(name = "AcquirerTransactionID")
    public AcquirerTransactionID acquirerTransactionID;

    @JSONField(name = "AcquirerPOIID")
    public String acquirerPOIID;

    @JSONField(name = "ApprovalCode")
    public String approvalCode;

    @JSONField(name = "MerchantID")
    public String merchantID;

}
