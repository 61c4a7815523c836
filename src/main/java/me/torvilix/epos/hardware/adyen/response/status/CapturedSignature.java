/*
 * Groups the AreaSize with the ordered list of SignaturePoint X/Y pairs, as fastjson reads them.
 */
package me.torvilix.epos.hardware.adyen.response.status;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

public class CapturedSignature {

    @JSONField(name = "AreaSize")
    public AreaSize areaSize;

    /**
     * Stays null when the JSON has no SignaturePoint key.
     */
    @JSONField(name = "SignaturePoint")
    public List<SignaturePoint> signaturePoint;

}
