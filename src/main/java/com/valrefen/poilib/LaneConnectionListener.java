package com.valrefen.poilib;

/**
 * A listener used for being notified of when a lane can and cannot be used; typically as a result of a PoiDevice being connected or unplugged
 */
public interface LaneConnectionListener<E>
{
    /**
     * Called with the lane id and the driver serving it when a lane becomes usable or is removed.
     */
    void onLaneAttached(final E laneId, PoiDeviceDriver deviceDriver);

    void onLaneRemoved(final E laneId, PoiDeviceDriver deviceDriver);
}
