package com.valrefen.fcc

import com.valrefen.poilib.LaneStatusListener

/**
 * By default, only log unhandled driver events that might
 * occur while a PAL is taking place
 */
class FccLaneExecutorDefaultPalListenerClosure internal constructor(private val executor: FccLaneExecutor)
    : LaneStatusListener<Int>
{
    /**
     * These events are only logged; the lane is not reopened and the PAL is not advanced.
     */
    override fun onLaneOpened(laneId: Int?)
    {
        executor.logger.d("Unhandled lane open during PAL")
    }

    override fun onLaneClosed(laneId: Int?)
    {
        executor.logger.d("Unhandled lane close during PAL")
    }
}
