/*
 * A request block holding a partner transaction id, empty by default.
 */
package me.torvilix.epos.hardware.igspain.data.request;

public class AlypayData {
    public String partnerTransId = "";
}
