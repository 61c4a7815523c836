/*
 * Holds one refund answer in five private fields, each with a getter and a setter. Nothing is
 * checked or converted, so any key missing from the JSON leaves its field at null or 0.
 */
package me.torvilix.epos.connect.crypto;

/**
 * The pay service's answer about a refund; field names are the JSON keys.
 */
public class RefundResult {
    private String id;
    private String payment_id;
    /**
     * A primitive float, so a missing amount key reads as 0 rather than null.
     */
    private float amount;
    private String currency;
    private String status;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPayment_id() {
        return payment_id;
    }

    public void setPayment_id(String payment_id) {
        this.payment_id = payment_id;
    }

    public float getAmount() {
        return amount;
    }

    public void setAmount(float amount) {
        this.amount = amount;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
