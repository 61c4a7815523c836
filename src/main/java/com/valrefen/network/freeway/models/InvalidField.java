/*
 * Wraps the text content of an InvalidField XML element, built either by the builder or by Simple
 * XML when reading.
 */
package com.valrefen.network.freeway.models;

import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

@Root(name = "InvalidField",
        strict = false)
public final class InvalidField {
    @Text
    private String text;

    public static InvalidFieldBuilder builder() {
        return new InvalidFieldBuilder();
    }

    public String text() {
        return text;
    }

    public InvalidField(String text) {
        this.text = text;
    }

    /**
     * Leaves text null and gives Simple XML a no-argument way to create the object before filling
     * in text.
     */
    public InvalidField() {}

    public static class InvalidFieldBuilder {
        private String text;

        InvalidFieldBuilder() {}

        public InvalidFieldBuilder text(String text) {
            this.text = text;
            return this;
        }

        public InvalidField build() {
            return new InvalidField(text);
        }

        @Override
        public String toString() {
            return "InvalidField.InvalidFieldBuilder(text=" + text + ")";
        }
    }
}
