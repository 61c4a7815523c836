/*
 * Maps the header of a sale message to and from JSON through fastjson. Each field is bound by
 * @JSONField to its capitalised key, for example pOIID to POIID.
 */
package me.torvilix.epos.hardware.adyen.response.sale;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * The Nexo message header of a sale (payment or refund) message.
 */
public class MessageHeader {

    @JSONField(name = "ProtocolVersion")
    public String protocolVersion;

    @JSONField(name = "MessageClass")
    public String messageClass;

    @JSONField(name = "MessageCategory")
    public String messageCategory;

    @JSONField(name = "MessageType")
    public String messageType;

    @JSONField(name = "POIID")
    public String pOIID;

    @JSONField(name = "SaleID")
    public String saleID;

    @JSONField(name = "ServiceID")
    public String serviceID;
}
