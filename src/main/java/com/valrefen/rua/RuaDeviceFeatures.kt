/*
 * Reports one capability beyond the defaults: POS-side AID selection.
 */
package com.valrefen.rua

import com.valrefen.poilib.properties.PoiDeviceFeatures

class RuaDeviceFeatures : PoiDeviceFeatures() {
    override fun supportsPosAidSelection() = true
}
