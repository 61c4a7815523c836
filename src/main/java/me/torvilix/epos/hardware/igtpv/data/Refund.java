/*
 * Holds a refund request as public mutable fields: order id, transaction id, amount and
 * description, each with a preset default.
 */
package me.torvilix.epos.hardware.igtpv.data;

public class Refund {
    public String orderId = "";
    public double amount = 0;
    public String description = "BLEEP";
    public String transactionId = "";

}
