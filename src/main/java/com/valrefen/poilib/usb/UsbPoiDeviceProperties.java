package com.valrefen.poilib.usb;

import com.valrefen.poilib.properties.PoiDeviceProperties;

/**
 * Properties of a device attached over USB: its USB ids and descriptor strings.
 */
public interface UsbPoiDeviceProperties extends PoiDeviceProperties {
    /**
     * These ids are strings here, unlike the ints in UsbDeviceInfo.
     */
    String getVid();

    String getPid();

    String getRev();

    String getManufacturer();

    String getProduct();
}
