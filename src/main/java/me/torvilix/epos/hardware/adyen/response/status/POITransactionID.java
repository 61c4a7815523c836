/*
 * Same TransactionID and TimeStamp string pair as AcquirerTransactionID and SaleTransactionID,
 * used under POIData.
 */
package me.torvilix.epos.hardware.adyen.response.status;

import com.alibaba.fastjson.annotation.JSONField;

public class POITransactionID {

    @JSONField(name = "TransactionID")
    public String transactionID;

    @JSONField(name = "TimeStamp")
    public String timeStamp;

}
