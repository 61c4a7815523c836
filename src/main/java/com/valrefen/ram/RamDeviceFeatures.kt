/*
 * Reports manual entry as supported, inheriting all other feature answers.
 */
package com.valrefen.ram

import com.valrefen.poilib.properties.PoiDeviceFeatures

class RamDeviceFeatures : PoiDeviceFeatures() {
    override fun supportsManualEntry(): Boolean {
        return true
    }
}
