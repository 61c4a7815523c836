/*
 * Models the ccAuthService element of a request for Simple XML, where each optional element maps
 * one field and the run attribute is always written as true. Instances are immutable and are made
 * through AuthRequestDataBuilder, whose setters fill fields and whose build passes them to the
 * public constructor. toBuilder goes the other way, so a copy can be changed field by field. The
 * package-private annotated constructor lets Simple rebuild an instance from XML, and basic
 * returns one shared instance with every element unset.
 */
package com.valrefen.network.freeway.models;

import java.math.BigDecimal;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * strict = false makes Simple skip elements and attributes in incoming XML that no field maps,
 * instead of failing the read.
 */
@Root(name = "ccAuthService", strict = false)
public class AuthRequestData implements IServiceRequest {
    /**
     * Built once at class load from an empty builder, so every element field is null and no child
     * element is written for it. All fields are final, so this one instance is handed to every
     * basic caller.
     */
    private static final AuthRequestData BASIC = builder().build();

    /**
     * Fixed at true and never taken from a constructor, so every instance serializes run="true"
     * and shouldRun returns true, also for objects read from XML.
     */
    @Attribute(name = "run")
    private final boolean run = true;

    /**
     * Every element here is optional: a null field is left out on write, and a missing element
     * reads back as null.
     */
    @Element(name = "transType", required = false)
    final AuthServiceTransType transType;

    @Element(name = "allowPartial", required = false)
    final YesNoParam allowPartial;

    @Element(name = "returnBalance", required = false)
    final YesNoParam returnBalance;

    @Element(name = "authType", required = false)
    final AuthType authType;

    @Element(name = "verbalAuthCode", required = false)
    final String verbalAuthCode;

    @Element(name = "originalAuthAmount", required = false)
    final BigDecimal originalAuthAmount;

    @Element(name = "enableAvs", required = false)
    final YesNoParam enableAvs;

    @Element(name = "offline", required = false)
    final String offline;

    @Element(name = "commerceIndicator", required = false)
    final EciCommerceIndicator commerceIndicator;

    @Element(name = "recurring", required = false)
    final YesNoParam recurring;

    @Element(name = "installmentCount", required = false)
    final Integer installmentCount;

    @Element(name = "installmentNumber", required = false)
    final Integer installmentNumber;

    /**
     * The XML name is industryDatatype with a lower-case t, unlike the field; the constructor
     * parameter annotation uses the same spelling so Simple can match them on read.
     */
    @Element(name = "industryDatatype", required = false)
    final IndustryDataType industryDataType;

    /**
     * Used by Simple when reading XML: each parameter's annotation names the element or attribute
     * it receives. The run argument is accepted to match the run attribute but is not stored,
     * since the field is already fixed at true.
     */
    AuthRequestData(
            @Attribute(name = "run") boolean run,
            @Element(name = "transType") AuthServiceTransType transType,
            @Element(name = "allowPartial") YesNoParam allowPartial,
            @Element(name = "returnBalance") YesNoParam returnBalance,
            @Element(name = "authType") AuthType authType,
            @Element(name = "verbalAuthCode") String verbalAuthCode,
            @Element(name = "originalAuthAmount") BigDecimal originalAuthAmount,
            @Element(name = "enableAvs") YesNoParam enableAvs,
            @Element(name = "offline") String offline,
            @Element(name = "commerceIndicator") EciCommerceIndicator commerceIndicator,
            @Element(name = "recurring") YesNoParam recurring,
            @Element(name = "installmentCount") Integer installmentCount,
            @Element(name = "installmentNumber") Integer installmentNumber,
            @Element(name = "industryDatatype") IndustryDataType industryDataType
    ) {

        this.transType = transType;
        this.allowPartial = allowPartial;
        this.returnBalance = returnBalance;
        this.authType = authType;
        this.verbalAuthCode = verbalAuthCode;
        this.originalAuthAmount = originalAuthAmount;
        this.enableAvs = enableAvs;
        this.offline = offline;
        this.commerceIndicator = commerceIndicator;
        this.recurring = recurring;
        this.installmentCount = installmentCount;
        this.installmentNumber = installmentNumber;
        this.industryDataType = industryDataType;
    }

    /**
     * Returns the same shared empty instance on every call rather than a new one; callers needing
     * values should start from builder or toBuilder.
     */
    public static AuthRequestData basic() {
        return BASIC;
    }

    /**
     * Takes all thirteen element values in declaration order and is what build calls, so a field
     * added here must also be added to the builder, toBuilder and the Simple constructor.
     */
    public AuthRequestData(
            AuthServiceTransType transType,
            YesNoParam allowPartial,
            YesNoParam returnBalance,
            AuthType authType,
            String verbalAuthCode,
            BigDecimal originalAuthAmount,
            YesNoParam enableAvs,
            String offline,
            EciCommerceIndicator commerceIndicator,
            YesNoParam recurring,
            Integer installmentCount,
            Integer installmentNumber,
            IndustryDataType industryDataType
    ) {

        this.transType = transType;
        this.allowPartial = allowPartial;
        this.returnBalance = returnBalance;
        this.authType = authType;
        this.verbalAuthCode = verbalAuthCode;
        this.originalAuthAmount = originalAuthAmount;
        this.enableAvs = enableAvs;
        this.offline = offline;
        this.commerceIndicator = commerceIndicator;
        this.recurring = recurring;
        this.installmentCount = installmentCount;
        this.installmentNumber = installmentNumber;
        this.industryDataType = industryDataType;
    }

    /**
     * Starts a builder with every field null; the builder constructor is package-private, so
     * callers outside the package reach it only here or through toBuilder.
     */
    public static AuthRequestDataBuilder builder() {
        return new AuthRequestDataBuilder();
    }

    /**
     * Copies every field into a fresh builder and leaves this instance unchanged;
     * AdjustmentRequestDataBuilder relies on this to edit an existing request. For example,
     * basic().toBuilder().authType(t).build() yields a new object with only authType set.
     */
    public AuthRequestDataBuilder toBuilder() {
        return new AuthRequestDataBuilder().transType(this.transType).allowPartial(this.allowPartial).returnBalance(this.returnBalance).authType(this.authType).verbalAuthCode(this.verbalAuthCode).originalAuthAmount(this.originalAuthAmount).enableAvs(this.enableAvs).offline(this.offline).commerceIndicator(this.commerceIndicator).recurring(this.recurring).installmentCount(this.installmentCount).installmentNumber(this.installmentNumber).industryDataType(this.industryDataType);
    }

    /**
     * These accessors return the stored value as is, which is null for any element never set.
     */
    public AuthServiceTransType transType() {
        return this.transType;
    }

    public YesNoParam allowPartial() {
        return this.allowPartial;
    }

    public YesNoParam returnBalance() {
        return this.returnBalance;
    }

    public AuthType authType() {
        return this.authType;
    }

    public String verbalAuthCode() {
        return this.verbalAuthCode;
    }

    public BigDecimal originalAuthAmount() {
        return this.originalAuthAmount;
    }

    public YesNoParam enableAvs() {
        return this.enableAvs;
    }

    public String offline() {
        return this.offline;
    }

    public EciCommerceIndicator commerceIndicator() {
        return this.commerceIndicator;
    }

    public YesNoParam recurring() {
        return this.recurring;
    }

    public Integer installmentCount() {
        return this.installmentCount;
    }

    public Integer installmentNumber() {
        return this.installmentNumber;
    }

    public IndustryDataType industryDataType() {
        return this.industryDataType;
    }

    /**
     * Returns the run field, so the result is always true.
     */
    @Override
    public boolean shouldRun() {
        return run;
    }


    /**
     * Mutable, unsynchronized holder for the same thirteen fields; each setter overwrites its
     * field and returns this for chaining, so the last call for a field wins.
     */
    public static class AuthRequestDataBuilder {
        private AuthServiceTransType transType;
        private YesNoParam allowPartial;
        private YesNoParam returnBalance;
        private AuthType authType;
        private String verbalAuthCode;
        private BigDecimal originalAuthAmount;
        private YesNoParam enableAvs;
        private String offline;
        private EciCommerceIndicator commerceIndicator;
        private YesNoParam recurring;
        private Integer installmentCount;
        private Integer installmentNumber;
        private IndustryDataType industryDataType;

        AuthRequestDataBuilder() {
        }

        public AuthRequestDataBuilder transType(AuthServiceTransType transType) {
            this.transType = transType;
            return this;
        }

        public AuthRequestDataBuilder allowPartial(YesNoParam allowPartial) {
            this.allowPartial = allowPartial;
            return this;
        }

        public AuthRequestDataBuilder returnBalance(YesNoParam returnBalance) {
            this.returnBalance = returnBalance;
            return this;
        }

        public AuthRequestDataBuilder authType(AuthType authType) {
            this.authType = authType;
            return this;
        }

        public AuthRequestDataBuilder verbalAuthCode(String verbalAuthCode) {
            this.verbalAuthCode = verbalAuthCode;
            return this;
        }

        public AuthRequestDataBuilder originalAuthAmount(BigDecimal originalAuthAmount) {
            this.originalAuthAmount = originalAuthAmount;
            return this;
        }

        public AuthRequestDataBuilder enableAvs(YesNoParam enableAvs) {
            this.enableAvs = enableAvs;
            return this;
        }

        public AuthRequestDataBuilder offline(String offline) {
            this.offline = offline;
            return this;
        }

        public AuthRequestDataBuilder commerceIndicator(EciCommerceIndicator commerceIndicator) {
            this.commerceIndicator = commerceIndicator;
            return this;
        }

        public AuthRequestDataBuilder recurring(YesNoParam recurring) {
            this.recurring = recurring;
            return this;
        }

        public AuthRequestDataBuilder installmentCount(Integer installmentCount) {
            this.installmentCount = installmentCount;
            return this;
        }

        public AuthRequestDataBuilder installmentNumber(Integer installmentNumber) {
            this.installmentNumber = installmentNumber;
            return this;
        }

        public AuthRequestDataBuilder industryDataType(IndustryDataType industryDataType) {
            this.industryDataType = industryDataType;
            return this;
        }

        /**
         * Performs no validation, so any combination, including all nulls, yields an instance.
         * Later setter calls do not change objects already built, since the values are copied into
         * final fields.
         */
        public AuthRequestData build() {
            return new AuthRequestData(transType, allowPartial, returnBalance, authType, verbalAuthCode, originalAuthAmount, enableAvs, offline, commerceIndicator, recurring, installmentCount, installmentNumber, industryDataType);
        }

        /**
         * Lists every field, printing null for unset ones, and describes the builder rather than a
         * built AuthRequestData.
         */
        public String toString() {
            return "AuthRequestData.AuthRequestDataBuilder(transType=" + this.transType + ", allowPartial=" + this.allowPartial + ", returnBalance=" + this.returnBalance + ", authType=" + this.authType + ", verbalAuthCode=" + this.verbalAuthCode + ", originalAuthAmount=" + this.originalAuthAmount + ", enableAvs=" + this.enableAvs + ", offline=" + this.offline + ", commerceIndicator=" + this.commerceIndicator + ", recurring=" + this.recurring + ", installmentCount=" + this.installmentCount + ", installmentNumber=" + this.installmentNumber + ", industryDataType=" + this.industryDataType + ")";
        }
    }
}
