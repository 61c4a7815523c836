/*
 * Pairs a POITransactionID object with the POIReconciliationID string, both filled from
 * PaymentResponse's POIData key.
 */
package me.torvilix.epos.hardware.adyen.response.status;

import com.alibaba.fastjson.annotation.JSONField;

public class POIData {

    @JSONField(name = "POITransactionID")
    public POITransactionID pOITransactionID;

    @JSONField(name = "POIReconciliationID")
    public String pOIReconciliationID;

}
