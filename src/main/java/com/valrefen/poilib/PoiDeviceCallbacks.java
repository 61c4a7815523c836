/*
 * Listener set through PoiDeviceDriver.setDeviceCallbacks, told of device removal and of lanes
 * opening or closing.
 */
package com.valrefen.poilib;

public interface PoiDeviceCallbacks {
    void deviceRemoved(PoiDevice device);

    void onLaneOpened(PoiDevice device);

    void onLaneClosed(PoiDevice device);
}
