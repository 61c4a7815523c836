/*
 * Status values in Print maps; DATA_READY comes only from print-start callbacks.
 */
package com.global.cl.print;

public enum PrintStatus {
    OK,
    OUT_OF_PAPER,
    PRINTING,
    ERROR,
    DATA_READY,
    DISABLED

}
