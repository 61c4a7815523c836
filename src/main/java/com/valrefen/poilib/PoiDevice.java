package com.valrefen.poilib;

import com.valrefen.poilib.properties.PoiDeviceFeatures;
import com.valrefen.poilib.properties.PoiDeviceProperties;

/**
 * getDeviceDriver signals a lost connection by throwing, not by returning null.
 */
public interface PoiDevice {
    /**
     * Get a driver for this device.
     * @return An "open" and ready-to-use PoiDeviceDriver, unless this PoiDevice is no longer connected to the underlying device.
     * @throws com.valrefen.poilib.PoiDeviceConnectionError If this PoiDevice is no longer connected to the underlying device.
     */
    PoiDeviceDriver getDeviceDriver() throws PoiDeviceConnectionError;

    /**
     * Features and properties come from the device itself and need no open driver.
     */
    PoiDeviceFeatures getFeatures();

    PoiDeviceProperties getProperties();

    /**
     * One line naming the device for logs: name, product, serial number and firmware from its properties.
     */
    default String getDeviceInfoString() {
        PoiDeviceProperties p = getProperties();
        return p == null ? "unknown device" : p.getName() + " " + p.getProductName() + " SN " + p.getSerialNumber() + " FW " + p.getFirmwareVersion();
    }
}
