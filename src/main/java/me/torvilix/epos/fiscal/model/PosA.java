/*
 * Receipt line with type written under the key "_". Order2Json fills "Pos" lines with number,
 * item, tax group, amount, quantity and price; "Lin" lines with LAmt; and "Mod" lines with PN "*".
 * It never sets QtyU.
 */
package me.torvilix.epos.fiscal.model;

import com.alibaba.fastjson.annotation.JSONField;

public class PosA {
    @JSONField(name = "_", ordinal = 1)
    public String type;
    @JSONField(ordinal = 2)
    public String PN;
    @JSONField(ordinal = 3)
    public String IN;
    @JSONField(ordinal = 4)
    public String Dsc;
    @JSONField(ordinal = 5)
    public String TaxG;
    @JSONField(ordinal = 6)
    public String Amt;
    @JSONField(ordinal = 7)
    public String LAmt;
    @JSONField(ordinal = 8)
    public String Qty;
    @JSONField(ordinal = 9)
    public String QtyU;
    @JSONField(ordinal = 10)
    public String Pri;
}
