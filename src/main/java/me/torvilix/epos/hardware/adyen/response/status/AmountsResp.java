/*
 * Fastjson target for the authorized amount and the currency string that goes with it.
 */
package me.torvilix.epos.hardware.adyen.response.status;

import com.alibaba.fastjson.annotation.JSONField;

public class AmountsResp {

    /**
     * A primitive double, so a missing key leaves 0.0.
     */
    @JSONField(name = "AuthorizedAmount")
    public double authorizedAmount;

    @JSONField(name = "Currency")
    public String currency;

}
