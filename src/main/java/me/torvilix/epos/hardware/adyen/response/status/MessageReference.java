/*
 * Holds the MessageCategory, POIID, SaleID and ServiceID keys of a TransactionStatusResponse's
 * reference, with the same ID keys as MessageHeader.
 */
package me.torvilix.epos.hardware.adyen.response.status;

import com.alibaba.fastjson.annotation.JSONField;

public class MessageReference {

    @JSONField(name = "MessageCategory")
    public String messageCategory;

    @JSONField(name = "POIID")
    public String pOIID;

    @JSONField(name = "SaleID")
    public String saleID;

    @JSONField(name = "ServiceID")
    public String serviceID;

}
