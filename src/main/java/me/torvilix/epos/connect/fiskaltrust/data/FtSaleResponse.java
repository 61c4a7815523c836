package me.torvilix.epos.connect.fiskaltrust.data;

import java.util.List;

/**
 * The signed answer of the fiskaltrust queue; field names are the JSON keys.
 */
public class FtSaleResponse {
    public String ftCashBoxID;
    public String ftQueueID;
    public String ftQueueItemID;
    public long ftQueueRow;
    public String cbTerminalID;
    public String cbReceiptReference;
    public String ftCashBoxIdentification;
    public String ftReceiptIdentification;
    public String ftReceiptMoment;
    public List<FtSignature> ftSignatures;
    /**
     * The queue's state as a number, kept as a long so that a full 64-bit value fits.
     */
    public long ftState;
}
