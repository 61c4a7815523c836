/*
 * Holds card details nested in Data: card id, receipt id and remaining value as strings. It
 * follows the same pattern as Data, with a getter, a setter and a chainable with-method for each
 * property, and an additionalProperties map for any other keys.
 */
package me.torvilix.epos.hardware.pccw;

import java.util.HashMap;
import java.util.Map;

public class Octopus {
    private String cardId;
    private String receiptId;
    /**
     * Kept as a string, so the value is returned exactly as stored, with no numeric conversion.
     */
    private String remainingValue;
    /**
     * One map per instance, created up front; an entry with the same name replaces the earlier
     * one.
     */
    private Map<String, Object> additionalProperties = new HashMap<String, Object>();

    /**
     * 
     * @return
     *     The cardId
     */
    public String getCardId() {
        return cardId;
    }

    /**
     * 
     * @param cardId
     *     The cardId
     */
    public void setCardId(String cardId) {
        this.cardId = cardId;
    }

    public Octopus withCardId(String cardId) {
        this.cardId = cardId;
        return this;
    }

    /**
     * 
     * @return
     *     The receiptId
     */
    public String getReceiptId() {
        return receiptId;
    }

    /**
     * 
     * @param receiptId
     *     The receiptId
     */
    public void setReceiptId(String receiptId) {
        this.receiptId = receiptId;
    }

    public Octopus withReceiptId(String receiptId) {
        this.receiptId = receiptId;
        return this;
    }

    /**
     * 
     * @return
     *     The remainingValue
     */
    public String getRemainingValue() {
        return remainingValue;
    }

    /**
     * 
     * @param remainingValue
     *     The remainingValue
     */
    public void setRemainingValue(String remainingValue) {
        this.remainingValue = remainingValue;
    }

    public Octopus withRemainingValue(String remainingValue) {
        this.remainingValue = remainingValue;
        return this;
    }

    /**
     * Exposes the internal map itself, so changes made by callers alter this Octopus.
     */
    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    public void setAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
    }

    public Octopus withAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
        return this;
    }

}
