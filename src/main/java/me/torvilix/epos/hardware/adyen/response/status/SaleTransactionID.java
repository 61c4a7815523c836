/*
 * TransactionID and TimeStamp strings under SaleData, laid out like POITransactionID.
 */
package me.torvilix.epos.hardware.adyen.response.status;

import com.alibaba.fastjson.annotation.JSONField;

public class SaleTransactionID {

    @JSONField(name = "TransactionID")
    public String transactionID;

    @JSONField(name = "TimeStamp")
    public String timeStamp;

}
