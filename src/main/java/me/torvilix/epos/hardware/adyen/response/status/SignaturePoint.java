/*
 * One X/Y point of a captured signature; CapturedSignature keeps these in a list.
 */
package me.torvilix.epos.hardware.adyen.response.status;

import com.alibaba.fastjson.annotation.JSONField;

public class SignaturePoint {

    @JSONField(name = "X")
    public String x;

    @JSONField(name = "Y")
    public String y;

}
