/*
 * Receipt header serialized by fastjson. The ordinals fix the JSON key order, and since no field
 * uses 5, PosA follows T directly. Order2Json never sets TaxA.
 */
package me.torvilix.epos.fiscal.model;

import com.alibaba.fastjson.annotation.JSONField;

public class ESR {
    @JSONField(ordinal = 1)
    public String D;

    @JSONField(ordinal = 2)
    public String TT;

    @JSONField(ordinal = 3)
    public String TN;

    @JSONField(ordinal = 4)
    public String T;

    @JSONField(ordinal = 6)
    public PosA[] PosA;

    @JSONField(ordinal = 7)
    public PayA[] PayA;

    @JSONField(ordinal = 8)
    public TaxA[] TaxA;
}
