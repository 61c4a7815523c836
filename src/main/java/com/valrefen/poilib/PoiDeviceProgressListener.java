/*
 * Single-method listener that receives each PoiDeviceProgressMessage once it is attached through
 * PoiDeviceDriver.attachProgressListener.
 */
package com.valrefen.poilib;

@FunctionalInterface
public interface PoiDeviceProgressListener {
    void onProgressMessage(PoiDeviceProgressMessage message);
}
