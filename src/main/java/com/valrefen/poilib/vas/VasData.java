/*
 * Result of a VAS read: a merchant id, a payload string and a VasType. data and type are protected
 * so subclasses such as KeyCardVasData can print them. type has no public getter, and toString
 * needs type to be non-null.
 */
package com.valrefen.poilib.vas;

public class VasData {

    private final String merchantId;
    protected final String data;
    protected final VasType type;

    public VasData(String merchantId, String data, VasType type) {
        this.merchantId = merchantId;
        this.data = data;
        this.type = type;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public String getData() {
        return data;
    }

    @Override
    public String toString() {
        return "VasData{" +
                "merchantId='" + merchantId + '\'' +
                ", data='" + data + '\'' +
                ", type='" + type.name() + '\'' +
                '}';
    }
}
