/*
 * Maps a receiptData XML element, holding an optional pan value and an optional list of receipt
 * messages, into an object with final fields, and compares instances by value. There is no public
 * way to create one, so the XML library builds it reflectively.
 */
package com.valrefen.network.freeway.models;

import java.util.ArrayList;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "receiptData", strict = false)
public class ReceiptData {
    @Element(required = false)
    final String pan;

    @ElementList(required = false)
    final ArrayList<ReceiptMessage> receiptMessages;

    private ReceiptData() {
        pan= null;
        receiptMessages= null;
    }

    /**
     * The names in these parameter annotations must match the field names, because the library
     * pairs constructor parameters with the annotated fields by name to fill the final fields.
     */
    private ReceiptData(@Element(name = "pan") String pan,
                        @ElementList(name = "receiptMessages") ArrayList<ReceiptMessage> receiptMessages) {
        this.pan = pan;
        this.receiptMessages = receiptMessages;
    }

    public String pan() {
        return this.pan;
    }

    public ArrayList<ReceiptMessage> receiptMessages() {
        return this.receiptMessages;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof ReceiptData)) {
            return false;
        }
        ReceiptData other = (ReceiptData) o;
        if (!other.canEqual(this)) {
            return false;
        }
        String thisPan = this.pan();
        String otherPan = other.pan();
        if (thisPan == null ? otherPan != null : !thisPan.equals(otherPan)) {
            return false;
        }
        ArrayList<ReceiptMessage> thisMessages = this.receiptMessages();
        ArrayList<ReceiptMessage> otherMessages = other.receiptMessages();
        // ArrayList equality compares elements in order, and ReceiptMessage does not override
        // equals, so the lists match only when they hold the same message objects.
        if (thisMessages == null ? otherMessages != null : !thisMessages.equals(otherMessages)) {
            return false;
        }
        return true;
    }

    protected boolean canEqual(Object o) {
        return o instanceof ReceiptData;
    }

    @Override
    public int hashCode() {
        final int prime = 59;
        int result = 1;
        String thisPan = this.pan();
        // A null field contributes 43. With both fields null the result is (1 * 59 + 43) * 59 + 43
        // = 6061.
        result = result * prime + (thisPan == null ? 43 : thisPan.hashCode());
        ArrayList<ReceiptMessage> thisMessages = this.receiptMessages();
        result = result * prime + (thisMessages == null ? 43 : thisMessages.hashCode());
        return result;
    }
}
