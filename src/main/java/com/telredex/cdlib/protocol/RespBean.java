/*
 * Gson-mapped response envelope carrying an action, a uuid and a RespData payload. @SerializedName
 * ties each snake_case JSON key to a camelCase field, so renaming a Java field is safe but
 * changing an annotation changes the wire format. RespData holds the transaction outcome, amount,
 * currency, terminal and acquirer identifiers, and two optional nested blocks, CreditCard and
 * Octopus. Setters exist only for the envelope fields and for transState, errorDesc and errorCode,
 * so a response can be filled in by code without parsing JSON.
 */
package com.telredex.cdlib.protocol;

import com.google.gson.annotations.SerializedName;

public class RespBean {
    /**
     * Amounts, dates and identifiers are kept as Strings, so they hold the exact JSON text and any
     * numeric or date parsing is left to callers.
     */
    static public class RespData {
        @SerializedName("transaction_state")
        private String transState;

        @SerializedName("error_desc")
        private String errorDesc;

        @SerializedName("error_code")
        private String errorCode;

        @SerializedName("amount")
        private String amount;

        @SerializedName("currency")
        private String currency;

        @SerializedName("payment_method")
        private String paymentMethod;

        /**
         * Both arrays stay null when their key is absent from the JSON, because Gson leaves
         * missing fields at their default.
         */
        @SerializedName("support_payment_method")
        private String[] supportPaymentMethod;

        @SerializedName("support_transaction_type")
        private String[] supportTransactionType;

        @SerializedName("sn")
        private String sn;

        @SerializedName("date_time")
        private String dateTime;

        @SerializedName("merchant_id")
        private String merchantId;

        @SerializedName("terminal_id")
        private String terminalId;

        @SerializedName("rrn")
        private String rrn;

        @SerializedName("brn")
        private String brn;

        @SerializedName("acquirer_name")
        private String acquirerName;

        @SerializedName("acquirer_type")
        private String acquirerType;

        /**
         * Null unless the JSON contains a credit_card object; the same holds for octopus.
         */
        @SerializedName("credit_card")
        private CreditCard creditCard;

        public String getTransState() {
            return transState;
        }

        public String getErrorDesc() {
            return errorDesc;
        }

        public String getErrorCode() {
            return errorCode;
        }

        /**
         * Declared among the getters, which does not matter to Gson; it is read by getOctopus.
         */
        @SerializedName("octopus")
        private Octopus octopus;

        public String getAmount() {
            return amount;
        }

        public String getCurrency() {
            return currency;
        }

        public String getPaymentMethod() {
            return paymentMethod;
        }

        public String getSn() {
            return sn;
        }

        public String getDateTime() {
            return dateTime;
        }

        public String getMerchantId() {
            return merchantId;
        }

        public String getTerminalId() {
            return terminalId;
        }

        public String getRrn() {
            return rrn;
        }

        public String getBrn() {
            return brn;
        }

        public String getAcquirerName() {
            return acquirerName;
        }

        public String getAcquirerType() {
            return acquirerType;
        }

        public CreditCard getCreditCard() {
            return creditCard;
        }

        public Octopus getOctopus() {
            return octopus;
        }

        /**
         * The only setters on RespData; they cover the outcome fields, so a result built in code
         * can report a state and an error without any payment details.
         */
        public void setTransState(String transState) {
            this.transState = transState;
        }

        public void setErrorDesc(String errorDesc) {
            this.errorDesc = errorDesc;
        }

        public void setErrorCode(String errorCode) {
            this.errorCode = errorCode;
        }

        /**
         * Returns the array itself, so changes to its elements are seen through this object.
         */
        public String[] getSupportPaymentMethod() {
            return supportPaymentMethod;
        }

        public String[] getSupportTransactionType() {
            return supportTransactionType;
        }

        /**
         * Getter names keep the snake_case of the fields they return, for example getCard_id reads
         * card_id.
         */
        static public class Octopus {
            public String getCard_id() {
                return card_id;
            }

            public String getRemaining_value() {
                return remaining_value;
            }

            public String getReceipt_id() {
                return receipt_id;
            }

            public String getGateway_ref() {
                return gateway_ref;
            }

            public String getGateway_id() {
                return gateway_id;
            }

            @SerializedName("card_id")
            private String card_id;

            @SerializedName("remaining_value")
            private String remaining_value;

            @SerializedName("receipt_id")
            private String receipt_id;

            @SerializedName("gateway_ref")
            private String gateway_ref;

            @SerializedName("gateway_id")
            private String gateway_id;
        }

        /**
         * Card and EMV details of a card payment; every field is a String except cardFallback.
         */
        static public class CreditCard {
            public String getCardReaderMode() {
                return cardReaderMode;
            }

            public String getCardExpDate() {
                return cardExpDate;
            }

            /**
             * Reads false when card_fallback is missing, because the field initializer runs in the
             * no-arg constructor that Gson uses.
             */
            public boolean isCardFallback() {
                return cardFallback;
            }

            /**
             * Returns the card_number String despite its is- prefix.
             */
            public String isCardNumber() {
                return cardNumber;
            }

            public String getCardHolderName() {
                return cardHolderName;
            }

            public String getTraceNo() {
                return traceNo;
            }

            public String getBatchNo() {
                return batchNo;
            }

            public String getInvoiceNo() {
                return invoiceNo;
            }

            public String getAuthCode() {
                return authCode;
            }

            public String getEmvTc() {
                return emvTc;
            }

            public String getEmvTvr() {
                return emvTvr;
            }

            public String getEmvAid() {
                return emvAid;
            }

            public String getEmvTsi() {
                return emvTsi;
            }

            public String getEmvApplab() {
                return emvApplab;
            }

            @SerializedName("card_exp_date")
            private String cardExpDate;

            @SerializedName("card_fallback")
            private boolean cardFallback = false;

            @SerializedName("invoice_no")
            private String invoiceNo;

            @SerializedName("trace_no")
            private String traceNo;

            @SerializedName("card_holder_name")
            private String cardHolderName;

            @SerializedName("card_number")
            private String cardNumber;

            @SerializedName("auth_code")
            private String authCode;

            @SerializedName("batch_no")
            private String batchNo;

            @SerializedName("emv_tc")
            private String emvTc;

            @SerializedName("emv_tvr")
            private String emvTvr;

            @SerializedName("emv_aid")
            private String emvAid;

            @SerializedName("emv_tsi")
            private String emvTsi;

            @SerializedName("emv_applab")
            private String emvApplab;

            @SerializedName("card_reader_mode")
            private String cardReaderMode;
        }
    }

    /**
     * action and uuid come from the top level of the JSON, alongside the data object.
     */
    @SerializedName("action")
    private String action;

    @SerializedName("uuid")
    private String uuid;

    public String getAction() {
        return action;
    }

    public String getUuid() {
        return uuid;
    }

    public RespData getData() {
        return data;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setData(RespData data) {
        this.data = data;
    }

    /**
     * Null when the JSON has no data key, so callers must check getData before reading its fields.
     */
    @SerializedName("data")
    private RespData data;
}
