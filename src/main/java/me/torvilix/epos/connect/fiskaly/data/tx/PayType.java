/*
 * The constructor sets payment_type to NORMAL and amount to 21.42, with the amount kept as text.
 */
package me.torvilix.epos.connect.fiskaly.data.tx;

public class PayType {
    public String payment_type;
    public String amount;

    public PayType() {
        this.payment_type = "NORMAL";
        this.amount = "21.42";
    }

}
