/*
 * Exposes a driver as an AidSelectionDriver only when its device reports POS AID selection support
 * and the driver implements the interface. Every other case throws with ErrorCodes.NOT_SUPPORTED,
 * including a null driver, device or features.
 */
package com.valrefen.poilib.aidselection;

import com.valrefen.poilib.ErrorCodes;
import com.valrefen.poilib.PoiDeviceDriver;
import com.valrefen.poilib.PoiLibFailureException;

public final class PoiAidSelectionFactory {
    private PoiAidSelectionFactory() {
    }

    public static AidSelectionDriver from(PoiDeviceDriver driver) throws PoiLibFailureException {
        if (driver == null || driver.getUnderlyingDevice() == null || driver.getUnderlyingDevice().getFeatures() == null
                || !driver.getUnderlyingDevice().getFeatures().supportsPosAidSelection() || !(driver instanceof AidSelectionDriver)) {
            throw new PoiLibFailureException("Device does not support POS AID selection!", ErrorCodes.NOT_SUPPORTED);
        }

        return (AidSelectionDriver) driver;
    }
}
