/*
 * Outermost object of the status tree; its only key is SaleToPOIResponse.
 */
package me.torvilix.epos.hardware.adyen.response.status;

import com.alibaba.fastjson.annotation.JSONField;

public class Root {

    @JSONField(name = "SaleToPOIResponse")
    public SaleToPOIResponse saleToPOIResponse;

}
