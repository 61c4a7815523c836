/*
 * Tax summary line for ESR.TaxA, with type under the key "_". Order2Json leaves ESR.TaxA null, so
 * fastjson omits it by default.
 */
package me.torvilix.epos.fiscal.model;

import com.alibaba.fastjson.annotation.JSONField;

public class TaxA {
    @JSONField(name = "_", ordinal = 1)
    public String type;
    @JSONField(ordinal = 2)
    public String TaxG;
    @JSONField(ordinal = 3)
    public String Prc;
    @JSONField(ordinal = 4)
    public String Net;
    @JSONField(ordinal = 5)
    public String TAmt;
    @JSONField(ordinal = 6)
    public String Amt;
}
