/*
 * The request's order ID and reference number, both set from build time.
 */
package me.torvilix.epos.hardware.igspain.data.request;

public class IdentificationData {
    public String orderId;
    public String referenceNumber;
}
