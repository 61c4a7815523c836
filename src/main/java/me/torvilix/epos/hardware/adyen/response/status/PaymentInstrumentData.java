/*
 * Pairs the PaymentInstrumentType string with CardData; cardData stays null if the JSON has no
 * CardData key.
 */
package me.torvilix.epos.hardware.adyen.response.status;

import com.alibaba.fastjson.annotation.JSONField;

public class PaymentInstrumentData {

    @JSONField(name = "PaymentInstrumentType")
    public String paymentInstrumentType;

    @JSONField(name = "CardData")
    public CardData cardData;

}
