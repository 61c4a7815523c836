/*
 * Holds the ccCreditReply part of a credit service response, read from XML through Simple XML
 * annotations where every element is optional. accountBalance and amount are kept as raw strings,
 * while directBillAmount and conversionRate are BigDecimal, accountBalanceCurrency is a Currency
 * and reasonCode an Integer, so those four need element text the reader can convert. Instances
 * come from the deserializer through the no-argument constructor, or from the builder, whose build
 * passes its values to the fourteen-argument constructor. equals and hashCode both walk all
 * fourteen fields through their accessors in the same order, so two replies with equal values
 * compare equal and hash alike.
 */
package com.valrefen.network.freeway.models;

import java.math.BigDecimal;
import java.util.Currency;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Non-strict mode lets the reader skip reply elements that have no field here instead of failing
 * the whole read.
 */
@Root(name = "ccCreditReply", strict = false)
/**
 * The ccCreditReply part of a credit service response.
 **/
public final class CreditResponseData {

    /**
     * Kept as the raw element text with no numeric parsing, unlike directBillAmount, so any
     * formatting in the reply is preserved as received.
     */
    @Element(name = "accountBalance", required = false)
    private String accountBalance;
    /**
     * Converted into a java.util.Currency on read, so when present the element text has to be a
     * code that Currency accepts.
     */
    @Element(name = "accountBalanceCurrency", required = false)
    private Currency accountBalanceCurrency;
    /**
     * Parsed from the element text into a BigDecimal that keeps the scale written in the reply; an
     * absent element leaves it null.
     */
    @Element(name = "directBillAmount", required = false)
    private BigDecimal directBillAmount;
    @Element(name = "amount", required = false)
    private String amount;
    @Element(name = "processorResponseCode", required = false)
    private String processorResponseCode;
    @Element(name = "processorResponseMessage", required = false)
    private String processorResponseMessage;
    /**
     * The XML name ends in uppercase ID while the field uses Id, so the mapping depends on this
     * explicit name and it must stay if the field is renamed.
     */
    @Element(name = "processorTransactionID", required = false)
    private String processorTransactionId;
    /**
     * An Integer so that a missing reasonCode stays null instead of reading as 0; callers must
     * check for null before unboxing it to int.
     */
    @Element(name = "reasonCode", required = false)
    private Integer reasonCode;
    @Element(name = "reconciliationID", required = false)
    private String reconciliationId;
    @Element(name = "requestDateTime", required = false)
    private String requestDateTime;
    @Element(name = "settlementDate", required = false)
    private String settlementDate;
    @Element(name = "conversionRate", required = false)
    private BigDecimal conversionRate;
    @Element(name = "authorizationCode", required = false)
    private String authorizationCode;
    /**
     * Kept as the raw element text; nothing in this class decodes it.
     */
    @Element(name="chipData", required = false)
    private String chipData;

    /**
     * Returns a new builder per call, so separate builders never share values.
     */
    public static CreditResponseDataBuilder builder() {
        return new CreditResponseDataBuilder();
    }

    /**
     * These accessors return the stored fields directly, each null when its element was missing
     * from the reply or never set through the builder.
     */
    public String accountBalance() {
        return accountBalance;
    }

    public Currency accountBalanceCurrency() {
        return accountBalanceCurrency;
    }

    public BigDecimal directBillAmount() {
        return directBillAmount;
    }

    public String amount() {
        return amount;
    }

    public String processorResponseCode() {
        return processorResponseCode;
    }

    public String processorResponseMessage() {
        return processorResponseMessage;
    }

    public String processorTransactionId() {
        return processorTransactionId;
    }

    public Integer reasonCode() {
        return reasonCode;
    }

    public String reconciliationId() {
        return reconciliationId;
    }

    public String requestDateTime() {
        return requestDateTime;
    }

    public String settlementDate() {
        return settlementDate;
    }

    public BigDecimal conversionRate() {
        return conversionRate;
    }

    public String authorizationCode() {
        return authorizationCode;
    }

    public String chipData() {
        return chipData;
    }

    /**
     * Positional like the builder's build(); the parameter named processorResponse fills the
     * processorResponseCode field, and several neighbouring parameters share the String type, so a
     * swapped pair still compiles.
     */
    public CreditResponseData(String accountBalance, Currency accountBalanceCurrency, BigDecimal directBillAmount, String amount, String processorResponse, String processorResponseMessage, String processorTransactionId, Integer reasonCode, String reconciliationId, String requestDateTime, String settlementDate, BigDecimal conversionRate, String authorizationCode, String chipData) {
        this.accountBalance = accountBalance;
        this.accountBalanceCurrency = accountBalanceCurrency;
        this.directBillAmount = directBillAmount;
        this.amount = amount;
        this.processorResponseCode = processorResponse;
        this.processorResponseMessage = processorResponseMessage;
        this.processorTransactionId = processorTransactionId;
        this.reasonCode = reasonCode;
        this.reconciliationId = reconciliationId;
        this.requestDateTime = requestDateTime;
        this.settlementDate = settlementDate;
        this.conversionRate = conversionRate;
        this.authorizationCode = authorizationCode;
        this.chipData = chipData;
    }
    /**
     * Leaves every field null, giving the XML reader an empty instance to fill from the parsed
     * elements.
     */
    public CreditResponseData(){}

    /**
     * Compares all fourteen fields in declaration order through the accessors and returns false at
     * the first difference; two nulls count as equal, a null and a non-null do not.
     */
    public boolean equals(final Object o) {
        if (o == this) return true;
        // Because the class is final, instanceof admits only CreditResponseData itself, and a null
        // argument also fails this test, so equals(null) returns false.
        if (!(o instanceof CreditResponseData)) return false;
        final CreditResponseData other = (CreditResponseData) o;
        final Object this$accountBalance = this.accountBalance();
        final Object other$accountBalance = other.accountBalance();
        if (this$accountBalance == null ? other$accountBalance != null : !this$accountBalance.equals(other$accountBalance))
            return false;
        final Object this$accountBalanceCurrency = this.accountBalanceCurrency();
        final Object other$accountBalanceCurrency = other.accountBalanceCurrency();
        if (this$accountBalanceCurrency == null ? other$accountBalanceCurrency != null : !this$accountBalanceCurrency.equals(other$accountBalanceCurrency))
            return false;
        final Object this$directBillAmount = this.directBillAmount();
        final Object other$directBillAmount = other.directBillAmount();
        if (this$directBillAmount == null ? other$directBillAmount != null : !this$directBillAmount.equals(other$directBillAmount))
            return false;
        final Object this$amount = this.amount();
        final Object other$amount = other.amount();
        if (this$amount == null ? other$amount != null : !this$amount.equals(other$amount)) return false;
        // The local names say processorResponse but the values compared are the
        // processorResponseCode fields.
        final Object this$processorResponse = this.processorResponseCode();
        final Object other$processorResponse = other.processorResponseCode();
        if (this$processorResponse == null ? other$processorResponse != null : !this$processorResponse.equals(other$processorResponse))
            return false;
        final Object this$processorResponseMessage = this.processorResponseMessage();
        final Object other$processorResponseMessage = other.processorResponseMessage();
        if (this$processorResponseMessage == null ? other$processorResponseMessage != null : !this$processorResponseMessage.equals(other$processorResponseMessage))
            return false;
        final Object this$processorTransactionId = this.processorTransactionId();
        final Object other$processorTransactionId = other.processorTransactionId();
        if (this$processorTransactionId == null ? other$processorTransactionId != null : !this$processorTransactionId.equals(other$processorTransactionId))
            return false;
        final Object this$reasonCode = this.reasonCode();
        final Object other$reasonCode = other.reasonCode();
        // Integer.equals compares values, so two reason codes of 100 match even when held in
        // separate Integer objects.
        if (this$reasonCode == null ? other$reasonCode != null : !this$reasonCode.equals(other$reasonCode))
            return false;
        final Object this$reconciliationId = this.reconciliationId();
        final Object other$reconciliationId = other.reconciliationId();
        if (this$reconciliationId == null ? other$reconciliationId != null : !this$reconciliationId.equals(other$reconciliationId))
            return false;
        final Object this$requestDateTime = this.requestDateTime();
        final Object other$requestDateTime = other.requestDateTime();
        if (this$requestDateTime == null ? other$requestDateTime != null : !this$requestDateTime.equals(other$requestDateTime))
            return false;
        final Object this$settlementDate = this.settlementDate();
        final Object other$settlementDate = other.settlementDate();
        if (this$settlementDate == null ? other$settlementDate != null : !this$settlementDate.equals(other$settlementDate))
            return false;
        final Object this$conversionRate = this.conversionRate();
        final Object other$conversionRate = other.conversionRate();
        // BigDecimal.equals also compares scale, so a rate read as 1.0 differs from one read as
        // 1.00 and the two replies are unequal.
        if (this$conversionRate == null ? other$conversionRate != null : !this$conversionRate.equals(other$conversionRate))
            return false;
        final Object this$authorizationCode = this.authorizationCode();
        final Object other$authorizationCode = other.authorizationCode();
        if (this$authorizationCode == null ? other$authorizationCode != null : !this$authorizationCode.equals(other$authorizationCode))
            return false;
        final Object this$chipData = this.chipData();
        final Object other$chipData = other.chipData();
        if (this$chipData == null ? other$chipData != null : !this$chipData.equals(other$chipData))
            return false;
        // Reached only when every one of the fourteen fields matched.
        return true;
    }

    /**
     * Combines the same fourteen fields as equals, in the same order, so equal objects always get
     * equal hashes; BigDecimal hashes also depend on scale, which keeps them in line with equals.
     */
    public int hashCode() {
        // Each step multiplies the running result by 59 and adds the field's hash, or 43 for a
        // null field: with every field null the first step gives 1*59+43 = 102 and the second
        // 102*59+43 = 6061.
        final int PRIME = 59;
        int result = 1;
        final Object $accountBalance = this.accountBalance();
        result = result * PRIME + ($accountBalance == null ? 43 : $accountBalance.hashCode());
        final Object $accountBalanceCurrency = this.accountBalanceCurrency();
        result = result * PRIME + ($accountBalanceCurrency == null ? 43 : $accountBalanceCurrency.hashCode());
        final Object $directBillAmount = this.directBillAmount();
        result = result * PRIME + ($directBillAmount == null ? 43 : $directBillAmount.hashCode());
        final Object $amount = this.amount();
        result = result * PRIME + ($amount == null ? 43 : $amount.hashCode());
        final Object $processorResponse = this.processorResponseCode();
        result = result * PRIME + ($processorResponse == null ? 43 : $processorResponse.hashCode());
        final Object $processorResponseMessage = this.processorResponseMessage();
        result = result * PRIME + ($processorResponseMessage == null ? 43 : $processorResponseMessage.hashCode());
        final Object $processorTransactionId = this.processorTransactionId();
        result = result * PRIME + ($processorTransactionId == null ? 43 : $processorTransactionId.hashCode());
        final Object $reasonCode = this.reasonCode();
        result = result * PRIME + ($reasonCode == null ? 43 : $reasonCode.hashCode());
        final Object $reconciliationId = this.reconciliationId();
        result = result * PRIME + ($reconciliationId == null ? 43 : $reconciliationId.hashCode());
        final Object $requestDateTime = this.requestDateTime();
        result = result * PRIME + ($requestDateTime == null ? 43 : $requestDateTime.hashCode());
        final Object $settlementDate = this.settlementDate();
        result = result * PRIME + ($settlementDate == null ? 43 : $settlementDate.hashCode());
        final Object $conversionRate = this.conversionRate();
        result = result * PRIME + ($conversionRate == null ? 43 : $conversionRate.hashCode());
        final Object $authorizationCode = this.authorizationCode();
        result = result * PRIME + ($authorizationCode == null ? 43 : $authorizationCode.hashCode());
        final Object $chipData = this.chipData();
        result = result * PRIME + ($chipData == null ? 43 : $chipData.hashCode());
        // The repeated products overflow int and wrap around silently; that only changes the
        // number, not the rule that equal objects hash alike.
        return result;
    }

    /**
     * Collects reply values one setter at a time, mainly for building replies in code rather than
     * reading them from XML.
     */
    public static class CreditResponseDataBuilder {
        private String accountBalance;
        private Currency accountBalanceCurrency;
        private BigDecimal directBillAmount;
        private String amount;
        private String processorResponseCode;
        private String processorResponseMessage;
        private String processorTransactionId;
        private Integer reasonCode;
        private String reconciliationId;
        private String requestDateTime;
        private String settlementDate;
        private BigDecimal conversionRate;
        private String authorizationCode;
        private String chipData;

        /**
         * Package-private, so code outside this package obtains a builder through
         * CreditResponseData.builder().
         */
        CreditResponseDataBuilder() {
        }

        /**
         * Each setter stores its value without validation and returns this builder for chaining; a
         * repeated call keeps the last value.
         */
        public CreditResponseDataBuilder accountBalance(String accountBalance) {
            this.accountBalance = accountBalance;
            return this;
        }

        public CreditResponseDataBuilder accountBalanceCurrency(Currency accountBalanceCurrency) {
            this.accountBalanceCurrency = accountBalanceCurrency;
            return this;
        }

        public CreditResponseDataBuilder directBillAmount(BigDecimal directBillAmount) {
            this.directBillAmount = directBillAmount;
            return this;
        }

        public CreditResponseDataBuilder amount(String amount) {
            this.amount = amount;
            return this;
        }

        public CreditResponseDataBuilder processorResponseCode(String processorResponseCode) {
            this.processorResponseCode = processorResponseCode;
            return this;
        }

        public CreditResponseDataBuilder processorResponseMessage(String processorResponseMessage) {
            this.processorResponseMessage = processorResponseMessage;
            return this;
        }

        public CreditResponseDataBuilder processorTransactionId(String processorTransactionId) {
            this.processorTransactionId = processorTransactionId;
            return this;
        }

        /**
         * Takes a boxed Integer, so null is accepted and reaches the built object as a missing
         * reason code.
         */
        public CreditResponseDataBuilder reasonCode(Integer reasonCode) {
            this.reasonCode = reasonCode;
            return this;
        }

        public CreditResponseDataBuilder reconciliationId(String reconciliationId) {
            this.reconciliationId = reconciliationId;
            return this;
        }

        public CreditResponseDataBuilder requestDateTime(String requestDateTime) {
            this.requestDateTime = requestDateTime;
            return this;
        }

        public CreditResponseDataBuilder settlementDate(String settlementDate) {
            this.settlementDate = settlementDate;
            return this;
        }

        public CreditResponseDataBuilder conversionRate(BigDecimal conversionRate) {
            this.conversionRate = conversionRate;
            return this;
        }

        public CreditResponseDataBuilder authorizationCode(String authorizationCode) {
            this.authorizationCode = authorizationCode;
            return this;
        }

        public CreditResponseDataBuilder chipData(String chipData) {
            this.chipData = chipData;
            return this;
        }

        /**
         * Passes the values in constructor order, with null for anything never set, and creates a
         * new instance on each call while the builder keeps its values.
         */
        public CreditResponseData build() {
            return new CreditResponseData(accountBalance, accountBalanceCurrency, directBillAmount, amount, processorResponseCode, processorResponseMessage, processorTransactionId, reasonCode, reconciliationId, requestDateTime, settlementDate, conversionRate, authorizationCode, chipData);
        }

        /**
         * Lists every collected value by name, printing null for those not set, which shows
         * exactly what build() would pass on.
         */
        public String toString() {
            return "CreditResponseData.CreditResponseDataBuilder(accountBalance=" + this.accountBalance + ", accountBalanceCurrency=" + this.accountBalanceCurrency + ", directBillAmount=" + this.directBillAmount + ", amount=" + this.amount + ", processorResponseCode=" + this.processorResponseCode + ", processorResponseMessage=" + this.processorResponseMessage + ", processorTransactionId=" + this.processorTransactionId + ", reasonCode=" + this.reasonCode + ", reconciliationId=" + this.reconciliationId + ", requestDateTime=" + this.requestDateTime + ", settlementDate=" + this.settlementDate + ", conversionRate=" + this.conversionRate + ", authorizationCode=" + this.authorizationCode + ", chipData=" + this.chipData + ")";
        }
    }
}
