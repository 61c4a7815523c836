package com.valrefen.fcc

import com.valrefen.poilib.PoiDeviceDriver
import com.valrefen.poilib.PoiDeviceState
import com.valrefen.poilib.properties.PoiDeviceConnectionType

/**
 * Represents an available lane that is present on the hardware (and has a driver associated to it).
 */
data class FccLane(val laneId: Int,
    val driver: PoiDeviceDriver)
{
    val isOpen: Boolean
        get() = driver.state == PoiDeviceState.OPEN
    /**
     * Unlike connType, this reads the device without a null check.
     */
    val name: String
        get() = driver.underlyingDevice.properties.name
    val connType: PoiDeviceConnectionType?
        get() = driver.underlyingDevice?.properties?.connectionType

    override fun equals(other: Any?): Boolean
    {
        // A non-lane or null compares as id -1, so a lane whose id is -1 equals any non-lane.
        return (other as? FccLane)?.laneId ?: -1 == laneId
    }
    /**
     * Hash follows equals and uses only the lane id, so two lanes with the same id but different
     * drivers count as one in sets and maps.
     */
    override fun hashCode() = laneId
}
