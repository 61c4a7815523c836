package com.valrefen.fcc

import com.valrefen.poilib.flow.PoiEvent
import com.valrefen.poilib.flow.PoiEventListener
import com.valrefen.poilib.flow.PoiEventType
import com.valrefen.poilib.flow.RequestCompletePoiEvent

/**
 * Invokes the callback once the device info request has completed
 */
internal class FccLaneExecutorReadDeviceInfoClosure(private val onDeviceInfo: () -> Unit) : PoiEventListener
{
    // Events other than request-complete are ignored, so the callback runs only when device info
    // finishes.
    override fun onEvent(event: PoiEvent)
    {
        if (event.type != PoiEventType.REQUEST_COMPLETE) return

        // The type check above makes this cast hold.
        event as RequestCompletePoiEvent

        when(event.resultType)
        {
            RequestCompletePoiEvent.ResultType.DEVICE_INFO_COMPLETE -> onDeviceInfo()
            else ->
            {
                // Only listen for device info events
            }
        }
    }
}
