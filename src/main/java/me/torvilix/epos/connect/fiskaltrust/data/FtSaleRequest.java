package me.torvilix.epos.connect.fiskaltrust.data;

import java.util.List;

/**
 * A receipt request to the fiskaltrust queue; field names are the JSON keys.
 */
public class FtSaleRequest {
    public String ftCashBoxID;
    public String ftPosSystemId;
    public String cbTerminalID;
    public String cbReceiptReference;
    public String cbReceiptMoment;
    public List<ChargeItem> cbChargeItems;
    public List<PayItem> cbPayItems;
    /**
     * Sent as a JSON number, unlike the string fields around it.
     */
    public long ftReceiptCase;
    public String ftReceiptCaseData;
    public String cbUser;
}
