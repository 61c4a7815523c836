/*
 * Narrows the properties getter to AbstractRamDeviceProperties, still nullable.
 */
package com.valrefen.ram

import com.valrefen.poilib.PoiDevice

abstract class RamDevice : PoiDevice {
    abstract override fun getProperties(): AbstractRamDeviceProperties?
}
