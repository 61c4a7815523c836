/*
 * Holds the transaction status response, a message header and the NexoBlob string.
 */
package me.torvilix.epos.hardware.adyen.response.status;

import com.alibaba.fastjson.annotation.JSONField;

public class SaleToPOIResponse {

    /**
     * The field shares its type's capitalised name; the annotation still maps it to the
     * TransactionStatusResponse key.
     */
    @JSONField(name = "TransactionStatusResponse")
    public TransactionStatusResponse TransactionStatusResponse;

    /**
     * Fully qualified because this package has its own MessageHeader class.
     */
    @JSONField(name = "MessageHeader")
    public me.torvilix.epos.hardware.adyen.response.sale.MessageHeader messageHeader;

    @JSONField(name = "NexoBlob")
    public String nexoBlob;

}
