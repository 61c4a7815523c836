/*
 * Error codes stored under ErrorCode in Print's result maps.
 */
package com.global.cl.print;

public enum PrintError {
    NONE,
    BAD_PARAMETER,
    OUT_OF_PAPER,
    OVERHEAT,
    OPERATION_NOT_SUPPORTED,
    HARDWARE_ERROR,
    BARCODE_ERROR,
    UNKNOWN_ERROR

}
