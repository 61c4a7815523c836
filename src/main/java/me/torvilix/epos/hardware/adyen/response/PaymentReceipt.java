package me.torvilix.epos.hardware.adyen.response;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

/**
 * One receipt (CashierReceipt or CustomerReceipt) of a Nexo payment response: its lines of text.
 */
public class PaymentReceipt {

    /**
     * JSONField maps the capitalised Nexo keys onto these fields. An absent key leaves its field
     * null.
     */
    @JSONField(name = "DocumentQualifier")
    public String documentQualifier;

    @JSONField(name = "OutputContent")
    public OutputContent outputContent;

    /**
     * The nested classes are static, so fastjson can create them without an outer instance.
     */
    public static class OutputContent {
        @JSONField(name = "OutputFormat")
        public String outputFormat;

        @JSONField(name = "OutputText")
        public List<OutputText> outputText;
    }

    public static class OutputText {
        @JSONField(name = "Text")
        public String text;
    }
}
