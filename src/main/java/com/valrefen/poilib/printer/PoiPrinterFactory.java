/*
 * Narrows a device driver to a PrinterDriver, accepting it only when its device's features report
 * printing and the driver object itself implements PrinterDriver.
 */
package com.valrefen.poilib.printer;

import com.valrefen.poilib.PoiDeviceDriver;
import com.valrefen.poilib.PoiLibFailureException;

public final class PoiPrinterFactory {
    private PoiPrinterFactory() {}

    public static PrinterDriver from(PoiDeviceDriver driver) throws PoiLibFailureException {
        // Short-circuit order lets each null check guard the next getter call, so a null driver
        // throws rather than crashing.
        if (driver != null
                && driver.getUnderlyingDevice() != null
                && driver.getUnderlyingDevice().getFeatures() != null
                && driver.getUnderlyingDevice().getFeatures().supportsPrinting()
                && driver instanceof PrinterDriver) {
            return (PrinterDriver) driver;
        } else {
            throw new PoiLibFailureException("Device does not support printing!");
        }
    }
}
