/*
 * Holds a payment result as bean properties: acquirer, amount, currency, date and time, merchant
 * and reference identifiers, transaction state, and an optional Octopus section. Each property has
 * a getter, a setter and a with-method that assigns the same field and returns this, so calls can
 * be chained. For example, new Data().withAmount("10").withCurrency(c) sets both fields and yields
 * that same object. Keys without a named property go into additionalProperties, which starts as an
 * empty HashMap per instance and is handed out by reference.
 */
package me.torvilix.epos.hardware.pccw;

import java.util.HashMap;
import java.util.Map;

public class Data {
    private String acquirerName;
    private String acquirerType;
    /**
     * The amount is kept as text, so no numeric parsing or rounding happens here.
     */
    private String amount;
    private String brn;
    private String currency;
    private String dateTime;

    private String merchantId;

    /**
     * Null unless set, so callers reading getOctopus() must check before dereferencing.
     */
    private Octopus octopus;

    private String paymentMethod;

    private String rrn;

    private String transactionState;

    /**
     * Created eagerly so that put calls never meet null; a duplicate name overwrites the earlier
     * value, and HashMap keeps no insertion order.
     */
    private Map<String, Object> additionalProperties = new HashMap<String, Object>();

    /**
     * 
     * @return
     *     The acquirerName
     */
    public String getAcquirerName() {
        return acquirerName;
    }

    /**
     * 
     * @param acquirerName
     *     The acquirerName
     */
    public void setAcquirerName(String acquirerName) {
        this.acquirerName = acquirerName;
    }

    /**
     * Does the same assignment as setAcquirerName but returns this; with-methods mutate the
     * receiver rather than building a copy.
     */
    public Data withAcquirerName(String acquirerName) {
        this.acquirerName = acquirerName;
        return this;
    }

    /**
     * 
     * @return
     *     The acquirerType
     */
    public String getAcquirerType() {
        return acquirerType;
    }

    /**
     * 
     * @param acquirerType
     *     The acquirerType
     */
    public void setAcquirerType(String acquirerType) {
        this.acquirerType = acquirerType;
    }

    public Data withAcquirerType(String acquirerType) {
        this.acquirerType = acquirerType;
        return this;
    }

    /**
     * 
     * @return
     *     The amount
     */
    public String getAmount() {
        return amount;
    }

    /**
     * 
     * @param amount
     *     The amount
     */
    public void setAmount(String amount) {
        this.amount = amount;
    }

    /**
     * Stores the string unchecked; empty or malformed amounts pass through unchanged.
     */
    public Data withAmount(String amount) {
        this.amount = amount;
        return this;
    }

    /**
     * 
     * @return
     *     The brn
     */
    public String getBrn() {
        return brn;
    }

    /**
     * 
     * @param brn
     *     The brn
     */
    public void setBrn(String brn) {
        this.brn = brn;
    }

    public Data withBrn(String brn) {
        this.brn = brn;
        return this;
    }

    /**
     * 
     * @return
     *     The currency
     */
    public String getCurrency() {
        return currency;
    }

    /**
     * 
     * @param currency
     *     The currency
     */
    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public Data withCurrency(String currency) {
        this.currency = currency;
        return this;
    }

    /**
     * 
     * @return
     *     The dateTime
     */
    public String getDateTime() {
        return dateTime;
    }

    /**
     * 
     * @param dateTime
     *     The dateTime
     */
    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    public Data withDateTime(String dateTime) {
        this.dateTime = dateTime;
        return this;
    }

    /**
     * 
     * @return
     *     The merchantId
     */
    public String getMerchantId() {
        return merchantId;
    }

    /**
     * 
     * @param merchantId
     *     The merchantId
     */
    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public Data withMerchantId(String merchantId) {
        this.merchantId = merchantId;
        return this;
    }

    /**
     * 
     * @return
     *     The octopus
     */
    public Octopus getOctopus() {
        return octopus;
    }

    /**
     * 
     * @param octopus
     *     The octopus
     */
    public void setOctopus(Octopus octopus) {
        this.octopus = octopus;
    }

    /**
     * Stores the given Octopus reference itself, so later changes to that object show through
     * getOctopus.
     */
    public Data withOctopus(Octopus octopus) {
        this.octopus = octopus;
        return this;
    }

    /**
     * 
     * @return
     *     The paymentMethod
     */
    public String getPaymentMethod() {
        return paymentMethod;
    }

    /**
     * 
     * @param paymentMethod
     *     The paymentMethod
     */
    public void setPaymentMethod(String paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public Data withPaymentMethod(String paymentMethod) {
        this.paymentMethod = paymentMethod;
        return this;
    }

    /**
     * 
     * @return
     *     The rrn
     */
    public String getRrn() {
        return rrn;
    }

    /**
     * 
     * @param rrn
     *     The rrn
     */
    public void setRrn(String rrn) {
        this.rrn = rrn;
    }

    public Data withRrn(String rrn) {
        this.rrn = rrn;
        return this;
    }

    /**
     * 
     * @return
     *     The transactionState
     */
    public String getTransactionState() {
        return transactionState;
    }

    /**
     * 
     * @param transactionState
     *     The transactionState
     */
    public void setTransactionState(String transactionState) {
        this.transactionState = transactionState;
    }

    /**
     * Like every with-method here, it returns the same instance, so a chain ending here yields the
     * object it started on.
     */
    public Data withTransactionState(String transactionState) {
        this.transactionState = transactionState;
        return this;
    }

    /**
     * Returns the live map, not a copy, so callers that put or clear entries change this object's
     * state directly.
     */
    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    /**
     * Adds or replaces one entry; a null name is accepted because HashMap allows one null key.
     */
    public void setAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
    }

    /**
     * Chaining form of setAdditionalProperty: does the same put, then returns this for further
     * with-calls.
     */
    public Data withAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
        return this;
    }

}
