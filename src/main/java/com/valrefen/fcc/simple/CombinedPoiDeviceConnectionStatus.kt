package com.valrefen.fcc.simple

/**
 * A lane's device state as one value: whether a device is attached ([connected]) and whether its
 * lane is open.
 */
enum class CombinedPoiDeviceConnectionStatus(val connected: Boolean, val open: Boolean) {
    LaneAttached(true, false),
    LaneOpen(true, true),
    LaneClosed(true, false),
    LaneRemoved(false, false)
}
