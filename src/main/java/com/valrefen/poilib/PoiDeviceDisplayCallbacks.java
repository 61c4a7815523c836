/*
 * Turns the device's internal display data into a DisplayRequest to be shown.
 */
package com.valrefen.poilib;

public interface PoiDeviceDisplayCallbacks {
    DisplayRequest generateDisplayRequest(PoiDeviceInternalDisplayData data);
}
