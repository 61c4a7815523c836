/*
 * Fastjson target for a message header: protocol version, message class, category and type, plus
 * the POIID, SaleID and ServiceID strings.
 */
package me.torvilix.epos.hardware.adyen.response.status;

import com.alibaba.fastjson.annotation.JSONField;

public class MessageHeader {

    @JSONField(name = "ProtocolVersion")
    public String protocolVersion;

    @JSONField(name = "MessageClass")
    public String messageClass;

    @JSONField(name = "MessageCategory")
    public String messageCategory;

    @JSONField(name = "MessageType")
    public String messageType;

    /**
     * The JSONField annotation sets the JSON key, so the lowercase p in pOIID does not affect
     * parsing.
     */
    @JSONField(name = "POIID")
    public String pOIID;

    @JSONField(name = "SaleID")
    public String saleID;

    @JSONField(name = "ServiceID")
    public String serviceID;

}
