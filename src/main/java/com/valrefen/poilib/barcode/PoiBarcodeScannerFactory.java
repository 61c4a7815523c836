/*
 * Exposes a driver as a BarcodeScannerDriver only when its device reports barcode scanning support
 * and the driver implements the interface. Otherwise it throws with the default unknown-error
 * code, including when the driver, device or features are null.
 */
package com.valrefen.poilib.barcode;

import com.valrefen.poilib.PoiDeviceDriver;
import com.valrefen.poilib.PoiLibFailureException;

public final class PoiBarcodeScannerFactory {
    private PoiBarcodeScannerFactory() {
    }

    public static BarcodeScannerDriver from(PoiDeviceDriver driver) throws PoiLibFailureException {
        if (driver == null || driver.getUnderlyingDevice() == null || driver.getUnderlyingDevice().getFeatures() == null
                || !driver.getUnderlyingDevice().getFeatures().supportsBarcodeScanning() || !(driver instanceof BarcodeScannerDriver)) {
            throw new PoiLibFailureException("Device does not support barcode!");
        }

        return (BarcodeScannerDriver) driver;
    }
}
