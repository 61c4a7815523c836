package com.telredex.cdlib.protocol;

import com.google.gson.annotations.SerializedName;

/**
 * A request to the payment terminal: the action, the uuid its answer carries back, and the data of the action.
 */
public class ReqBean {
    static public class ReqData {
        @SerializedName("amount")
        private String amount;

        @SerializedName("currency")
        private String currency;

        @SerializedName("payment_method")
        private String paymentMethod;

        @SerializedName("mode")
        private String mode;

        @SerializedName("org_uuid")
        private String orgUuid;

        @SerializedName("org_brn")
        private String orgBrn;

        public String getAmount() {
            return amount;
        }

        public void setAmount(String amount) {
            this.amount = amount;
        }

        public String getCurrency() {
            return currency;
        }

        public void setCurrency(String currency) {
            this.currency = currency;
        }

        public String getPaymentMethod() {
            return paymentMethod;
        }

        public void setPaymentMethod(String paymentMethod) {
            this.paymentMethod = paymentMethod;
        }

        public String getMode() {
            return mode;
        }

        public void setMode(String mode) {
            this.mode = mode;
        }

        public String getOrgUuid() {
            return orgUuid;
        }

        public void setOrgUuid(String orgUuid) {
            this.orgUuid = orgUuid;
        }

        public String getOrgBrn() {
            return orgBrn;
        }

        public void setOrgBrn(String orgBrn) {
            this.orgBrn = orgBrn;
        }
    }

    @SerializedName("action")
    private String action;

    @SerializedName("uuid")
    private String uuid;

    @SerializedName("data")
    private ReqData data;

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public ReqData getData() {
        return data;
    }

    public void setData(ReqData data) {
        this.data = data;
    }
}
