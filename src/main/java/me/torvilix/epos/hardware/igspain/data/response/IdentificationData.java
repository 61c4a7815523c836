/*
 * The response IDs, the authorisation number, and the transaction metadata.
 */
package me.torvilix.epos.hardware.igspain.data.response;

public class IdentificationData {

    public String transactionid;
    public String authNumber;
    public MetaData metadata;
}
