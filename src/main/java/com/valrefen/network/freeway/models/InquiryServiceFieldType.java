/*
 * Lists the inquiry fields, each mapped to a one-character request code.
 */
package com.valrefen.network.freeway.models;

import java.util.EnumSet;

public enum InquiryServiceFieldType {
    CURRENT_BALANCE('B'),
    AVAILABLE_CREDIT('C'),
    NEXT_PAYMENT('P'),
    LAST_PAYMENT('L'),
    CUSTOMER_SERVICE_NUM('#');

    private final char mRequestValue;

    InquiryServiceFieldType(char value) {
        mRequestValue = value;
    }

    /**
     * Joins the codes in EnumSet iteration order, which is declaration order: {LAST_PAYMENT,
     * CURRENT_BALANCE} yields "BL", and an empty set yields an empty string.
     */
    public static String format(EnumSet<InquiryServiceFieldType> fieldTypes) {
        StringBuilder sBuilder = new StringBuilder();
        for (InquiryServiceFieldType fieldType : fieldTypes) {
            sBuilder.append(fieldType.mRequestValue);
        }
        return sBuilder.toString();
    }

    @Override
    public String toString() {
        return String.valueOf(mRequestValue);
    }
}
