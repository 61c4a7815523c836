/*
 * Maps the ASCII status digit at the start of a variable response to a status, where '2' through
 * '6' have meanings and any other byte yields UNKNOWN.
 */
package com.valrefen.upp.variable;

public enum VariableMessageStatus {
    SUCCESS,
    ERROR,
    INSUFFICIENT_MEMORY,
    INVALID_ID,
    NO_DATA,
    UNKNOWN;

    public static VariableMessageStatus getStatus(byte statusCode) {
        switch (statusCode) {
            case '2':
                return SUCCESS;
            case '3':
                return ERROR;
            case '4':
                return INSUFFICIENT_MEMORY;
            case '5':
                return INVALID_ID;
            case '6':
                return NO_DATA;
        }

        return UNKNOWN;
    }
}
