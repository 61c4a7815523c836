/*
 * Lists the authorization service transaction types and turns them to and from their lowercase XML
 * text. The nested converter reads the exact lowercase names and writes each constant through
 * toString.
 */
package com.valrefen.network.freeway.models;

import org.simpleframework.xml.convert.Converter;
import org.simpleframework.xml.stream.InputNode;
import org.simpleframework.xml.stream.OutputNode;

public enum AuthServiceTransType {
    PURCHASE, VERIFY, CASHOUT, INQUIRY, DEACTIVATE;

    @Override
    public String toString() {
        // Gives the wire form, for example CASHOUT becomes "cashout".
        return name().toLowerCase();
    }

    public static class AuthServiceTransTypeConverter implements Converter<AuthServiceTransType> {
        @Override
        public AuthServiceTransType read(InputNode node) throws Exception {
            switch (node.getValue()) {
                case "purchase":
                    return PURCHASE;
                case "verify":
                    return VERIFY;
                case "cashout":
                    return CASHOUT;
                case "inquiry":
                    return INQUIRY;
                case "deactivate":
                    return DEACTIVATE;
                default:
                    // Text that is not exactly one of the five lowercase names, including other
                    // letter case, yields null.
                    return null;
            }
        }

        @Override
        public void write(OutputNode node, AuthServiceTransType value) throws Exception {
            node.setValue(value.toString());
        }
    }
}
