/*
 * Payment line in ESR, with type written under the JSON key "_". Order2Json sets type to "Pay" and
 * leaves UID unset.
 */
package me.torvilix.epos.fiscal.model;

import com.alibaba.fastjson.annotation.JSONField;

public class PayA {
    @JSONField(name = "_", ordinal = 1)
    public String type;

    @JSONField(ordinal = 2)
    public String Dsc;

    @JSONField(ordinal = 3)
    public String Amt;

    @JSONField(ordinal = 4)
    public String UID;
}
