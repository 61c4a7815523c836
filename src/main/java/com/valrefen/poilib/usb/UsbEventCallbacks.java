package com.valrefen.poilib.usb;

import com.valrefen.poilib.PoiDevice;

/**
 * Reports USB payment devices found, failed, or newly attached (ready to be searched for).
 */
public interface UsbEventCallbacks {
    void onDeviceConnected(PoiDevice device);

    void onDeviceFailure(String deviceInfo, String errorMessage);

    /**
     * Carries no device, so the receiver searches to find it.
     */
    void onDeviceReady();
}
