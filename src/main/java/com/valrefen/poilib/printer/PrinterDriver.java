package com.valrefen.poilib.printer;

/**
 * Drivers come from PoiPrinterFactory.from, which returns the device driver itself once its
 * features report printing.
 */
public interface PrinterDriver {

    /**
     * Prints the given text on the attached device. This is the main printing interface method.
     * @param text The text to print.
     */
    void print(String text);

}
