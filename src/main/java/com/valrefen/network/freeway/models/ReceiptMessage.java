/*
 * Wraps the text content of one receiptMessage XML element, with a builder for creating instances
 * in code, while the library uses the no-argument constructor when reading.
 */
package com.valrefen.network.freeway.models;

import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

@Root(name = "receiptMessage", strict = false)
public class ReceiptMessage {

    @Text
    private String text;

    public static ReceiptMessageBuilder builder() {
        return new ReceiptMessageBuilder();
    }

    public String text() {
        return this.text;
    }

    public ReceiptMessage(String text) {
        this.text = text;
    }

    public ReceiptMessage() {
    }

    public static class ReceiptMessageBuilder {
        private String text;

        ReceiptMessageBuilder() {
        }

        public ReceiptMessageBuilder text(String text) {
            this.text = text;
            return this;
        }

        public ReceiptMessage build() {
            return new ReceiptMessage(this.text);
        }

        public String toString() {
            return "ReceiptMessage.ReceiptMessageBuilder(text=" + this.text + ")";
        }
    }
}
