/*
 * Functional interface receiving a POI device progress message together with its lane id.
 */
package com.valrefen.fcc

import com.valrefen.poilib.PoiDeviceProgressMessage

fun interface LaneProgressListener {

    fun onProgress(laneId: Int, progress: PoiDeviceProgressMessage)
}
