/*
 * Fastjson target for the acquirer's TransactionID and TimeStamp, both kept as raw strings.
 */
package me.torvilix.epos.hardware.adyen.response.status;

import com.alibaba.fastjson.annotation.JSONField;

public class AcquirerTransactionID {

    @JSONField(name = "TransactionID")
    public String transactionID;

    @JSONField(name = "TimeStamp")
    public String timeStamp;

}
