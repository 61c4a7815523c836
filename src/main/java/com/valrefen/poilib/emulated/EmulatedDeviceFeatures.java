/*
 * Uses the PoiDeviceFeatures base behaviour with nothing overridden.
 */
package com.valrefen.poilib.emulated;

import com.valrefen.poilib.properties.PoiDeviceFeatures;

class EmulatedDeviceFeatures extends PoiDeviceFeatures {
}
