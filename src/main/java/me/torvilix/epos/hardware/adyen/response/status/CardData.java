/*
 * Card details under PaymentInstrumentData: brand, masked PAN, country code, entry modes and a
 * nested SensitiveCardData object.
 */
package me.torvilix.epos.hardware.adyen.response.status;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

public class CardData {

    @JSONField(name = "PaymentBrand")
    public String paymentBrand;

    @JSONField(name = "MaskedPan")
    public String maskedPan;

    @JSONField(name = "CardCountryCode")
    public String cardCountryCode;

    /**
     * EntryMode arrives as a JSON array, so it maps to a list rather than one string.
     */
    @JSONField(name = "EntryMode")
    public List<String> entryMode;

    @JSONField(name = "SensitiveCardData")
    public SensitiveCardData sensitiveCardData;

}
