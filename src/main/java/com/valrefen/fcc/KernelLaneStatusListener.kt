package com.valrefen.fcc

import com.valrefen.poilib.LaneStatusListener

/**
 * A lane status listener that forwards lane events to the kernel callback and then
 * to the listener registered for that lane, preferring a PAL listener over a POS listener.
 */
class KernelLaneStatusListener(private val kernelCallback: LaneStatusListener<Int>) : LaneStatusListener<Int> {

    /**
     * Lanes are keyed by lane id, and one listener per lane per kind is kept; adding again
     * replaces the old one.
     */
    private val mPosLaneStatusListeners: HashMap<Int, LaneStatusListener<Int>> = HashMap()
    private val mPalLaneStatusListeners: HashMap<Int, LaneStatusListener<Int>> = HashMap()

    /**
     * The kernel callback is always told first; only one lane listener follows, so a PAL listener
     * hides the POS listener on the same lane.
     */
    override fun onLaneClosed(laneId: Int) {
        // Notify the parent callback first
        kernelCallback.onLaneClosed(laneId)

        // Then the specific listener, if applicable
        val palCallback = mPalLaneStatusListeners[laneId]
        if (palCallback != null) {
            palCallback.onLaneClosed(laneId)
        } else {
            val posCallback = mPosLaneStatusListeners[laneId]
            posCallback?.onLaneClosed(laneId)
        }
    }

    override fun onLaneOpened(laneId: Int) {
        // Notify the parent callback first
        kernelCallback.onLaneOpened(laneId)

        // Then the specific listener, if applicable
        val palCallback = mPalLaneStatusListeners[laneId]

        if (palCallback != null) {
            palCallback.onLaneOpened(laneId)
        } else {
            val posCallback = mPosLaneStatusListeners[laneId]
            posCallback?.onLaneOpened(laneId)
        }
    }

    /**
     * Only the PAL listener is dropped, so lane events fall back to any POS listener on that lane.
     */
    fun deviceRemoved(laneId: Int) {
        removePalStatusListener(laneId)
    }

    fun removePalStatusListener(laneId: Int): LaneStatusListener<Int>? = mPalLaneStatusListeners.remove(laneId)

    fun addPalStatusListener(laneId: Int, listener: LaneStatusListener<Int>) {
        mPalLaneStatusListeners[laneId] = listener
    }

    fun removePosStatusListener(laneId: Int): LaneStatusListener<Int>? = mPosLaneStatusListeners.remove(laneId)

    fun addPosStatusListener(laneId: Int, listener: LaneStatusListener<Int>) {
        mPosLaneStatusListeners[laneId] = listener
    }
}
