/*
 * Fastjson target for the X and Y extents of a signature area, kept as unparsed strings.
 */
package me.torvilix.epos.hardware.adyen.response.status;

import com.alibaba.fastjson.annotation.JSONField;

public class AreaSize {

    @JSONField(name = "X")
    public String x;

    @JSONField(name = "Y")
    public String y;

}
