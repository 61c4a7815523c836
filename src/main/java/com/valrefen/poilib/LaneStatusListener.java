/*
 * Callback told when a lane, identified by type E, opens or closes.
 */
package com.valrefen.poilib;

public interface LaneStatusListener<E>
{
    void onLaneOpened(final E laneId);

    void onLaneClosed(final E laneId);
}
