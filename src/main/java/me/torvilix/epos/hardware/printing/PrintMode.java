/*
 * Selects which items and voids ToPrint.getToPrint copies into a job.
 */
package me.torvilix.epos.hardware.printing;

public enum PrintMode {
    PRINT_BOTH, PRINT_WORK_ORDER, PRINT_INVOICE, PRINT_CALLNO
}
