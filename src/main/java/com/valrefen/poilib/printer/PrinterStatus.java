package com.valrefen.poilib.printer;

/**
 * An enumeration of possible printer states.
 */
public enum PrinterStatus {
  /**
   * Printer is OK, no problems.
   */
  PRINTER_OK,

  /**
   * Reported when the printer overheats.
   */
  PRINTER_HEAD_OVERHEAT,

  /**
   * Reported when the printer runs out of paper.
   */
  PRINTER_PAPER_OUT,

  /**
   * Reported when the device does not support printing.
   */
  PRINT_NOT_SUPPORTED,

  /**
   * Any other type of failure not characterized by any of the above failure reasons.
   */
  OTHER
}
