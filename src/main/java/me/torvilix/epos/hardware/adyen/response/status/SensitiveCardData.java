/*
 * ExpiryDate and CardSeqNumb strings held under CardData, kept unparsed.
 */
package me.torvilix.epos.hardware.adyen.response.status;

import com.alibaba.fastjson.annotation.JSONField;

public class SensitiveCardData {

    @JSONField(name = "ExpiryDate")
    public String expiryDate;

    @JSONField(name = "CardSeqNumb")
    public String cardSeqNumb;

}
