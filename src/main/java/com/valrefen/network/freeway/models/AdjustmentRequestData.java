package com.valrefen.network.freeway.models;

import com.valrefen.network.freeway.FreewayConfig;

import java.math.BigDecimal;

import lombok.NonNull;

/**
 * This field can be used to adjust an authorization. For example a Restaurant can allow a tip to be added
 * to the original authorization hold before the check is closed.
 * <p>
 * A Pre Authorization can be adjusted
 * by using the request_id of the original Pre Authorization as part of the Adjustment request.
 * <p>
 * If allowPartial is set for the original Pre Authorization, then it can also be partially adjusted.
 * All voids and adjustments are associated with the original authorization’s request_id.
 * <p>
 * An Adjustment must be done on the original Pre Authorization’s ‘Authorization Remaining Balance’.
 * <p>
 * */
public class AdjustmentRequestData {
    /**
     * Holds every auth field with authType already set to ADJUSTMENT, since builder() starts from
     * that type.
     */
    private final AuthRequestData authRequestData;
    /**
     * The request_id of the original Pre Authorization that this adjustment applies to.
     */
    private final String requestId;
    private final PurchaseTotals purchaseTotals;

    private AdjustmentRequestData(AuthRequestData authRequestData, String requestId, PurchaseTotals purchaseTotals) {

        this.authRequestData = authRequestData;
        this.requestId = requestId;
        this.purchaseTotals = purchaseTotals;
    }

    /**
     * The config argument is never read; only requestId and purchaseTotals reach the builder, and
     * Lombok rejects either one when null.
     */
    public static AdjustmentRequestDataBuilder builder(FreewayConfig config, @NonNull String requestId, @NonNull PurchaseTotals purchaseTotals) {

        // Sets authType to ADJUSTMENT here, and the builder has no setter for it, so every
        // adjustment built from scratch keeps that type.
        return new AdjustmentRequestDataBuilder(AuthType.ADJUSTMENT, requestId, purchaseTotals);
    }

    /**
     * Copies the inner auth data field by field, so authType is kept from the current instance
     * rather than reset.
     */
    public AdjustmentRequestDataBuilder toBuilder() {
        return new AdjustmentRequestDataBuilder(authRequestData, requestId, purchaseTotals);
    }

    public AuthRequestData authRequestData() {
        return this.authRequestData;
    }

    public String requestId() {
        return this.requestId;
    }

    public PurchaseTotals purchaseTotals() {
        return this.purchaseTotals;
    }

    /**
     * Wraps an AuthRequestData builder. The request id and totals are fixed when the builder is
     * created, and only auth fields can be changed afterwards.
     */
    public static class AdjustmentRequestDataBuilder {
        private final AuthRequestData.AuthRequestDataBuilder builder;
        private final String requestId;
        private final PurchaseTotals purchaseTotals;

        AdjustmentRequestDataBuilder(AuthType authType, String requestId, PurchaseTotals purchaseTotals) {
            this.builder = new AuthRequestData.AuthRequestDataBuilder().authType(authType);
            this.requestId = requestId;
            this.purchaseTotals = purchaseTotals;
        }

        /**
         * Assumes authRequestData is non-null; a null value throws NullPointerException here.
         */
        AdjustmentRequestDataBuilder(AuthRequestData authRequestData, String requestId, PurchaseTotals purchaseTotals) {
            this.builder = authRequestData.toBuilder();
            this.requestId = requestId;
            this.purchaseTotals = purchaseTotals;
        }

        /**
         * Each call builds a new AuthRequestData from the current state of the wrapped builder.
         */
        public AdjustmentRequestData build() {
            return new AdjustmentRequestData(this.builder.build(), this.requestId, this.purchaseTotals);
        }


        public AdjustmentRequestData.AdjustmentRequestDataBuilder transType(AuthServiceTransType transType) {
            this.builder.transType(transType);
            return this;
        }

        public AdjustmentRequestData.AdjustmentRequestDataBuilder allowPartial(YesNoParam allowPartial) {
            this.builder.allowPartial(allowPartial);
            return this;
        }

        public AdjustmentRequestData.AdjustmentRequestDataBuilder returnBalance(YesNoParam returnBalance) {
            this.builder.returnBalance(returnBalance);
            return this;
        }

        public AdjustmentRequestData.AdjustmentRequestDataBuilder verbalAuthCode(String verbalAuthCode) {
            this.builder.verbalAuthCode(verbalAuthCode);
            return this;
        }

        public AdjustmentRequestData.AdjustmentRequestDataBuilder originalAuthAmount(BigDecimal originalAuthAmount) {
            this.builder.originalAuthAmount(originalAuthAmount);
            return this;
        }

        public AdjustmentRequestData.AdjustmentRequestDataBuilder enableAvs(YesNoParam enableAvs) {
            this.builder.enableAvs(enableAvs);
            return this;
        }

        public AdjustmentRequestData.AdjustmentRequestDataBuilder offline(String offline) {
            this.builder.offline(offline);
            return this;
        }

        public AdjustmentRequestData.AdjustmentRequestDataBuilder commerceIndicator(EciCommerceIndicator commerceIndicator) {
            this.builder.commerceIndicator(commerceIndicator);
            return this;
        }

        public AdjustmentRequestData.AdjustmentRequestDataBuilder recurring(YesNoParam recurring) {
            this.builder.recurring(recurring);
            return this;
        }

        public AdjustmentRequestData.AdjustmentRequestDataBuilder installmentCount(Integer installmentCount) {
            this.builder.installmentCount(installmentCount);
            return this;
        }

        public AdjustmentRequestData.AdjustmentRequestDataBuilder installmentNumber(Integer installmentNumber) {
            this.builder.installmentNumber(installmentNumber);
            return this;
        }

        public AdjustmentRequestData.AdjustmentRequestDataBuilder industryDataType(IndustryDataType industryDataType) {
            this.builder.industryDataType(industryDataType);
            return this;
        }

    }

}
