package com.valrefen.fcc

import com.valrefen.fcc.sigcap.SigCapCallback
import com.valrefen.logger.Logger
import com.valrefen.poilib.PoiLibFailureException
import com.valrefen.poilib.SigCapRequest
import com.valrefen.poilib.flow.ErrorPoiEvent
import com.valrefen.poilib.flow.PoiEvent
import com.valrefen.poilib.flow.PoiEventListener
import com.valrefen.poilib.flow.PoiEventType
import com.valrefen.poilib.flow.RequestCompletePoiEvent
import com.valrefen.poilib.sigcap.SigCapDriver
import com.valrefen.poilib.sigcap.SigCapResponse

/**
 * Starts a signature capture and turns the driver's completion or failure event into a single
 * callback.
 */
internal class SigCapEventListener(
    private val logger: Logger,
    private val driver: SigCapDriver,
    private val callback: SigCapCallback,
) : PoiEventListener {

    override fun onEvent(event: PoiEvent?) {
        event?.type?.let {
            when (it) {
                PoiEventType.REQUEST_COMPLETE ->
                    handleRequestCompleteEvent(event.getValue())
                PoiEventType.REQUEST_FAILED -> {
                    val error = event.getValue<ErrorPoiEvent>()
                    callback.onFailure(error.message, error.exception)
                }
                else ->
                    logger.w("Ignoring event type: ${event.type.name}")
            }
        }
    }

    private fun handleRequestCompleteEvent(event: RequestCompletePoiEvent) {
        if (event.resultType == RequestCompletePoiEvent.ResultType.SIG_CAP_COMPLETE) {
            callback.onDataReceived(event.getData<Any>() as SigCapResponse)
        }
    }

    @Throws(PoiLibFailureException::class)
    fun start(request: SigCapRequest) {
        driver.sigCap(request)
    }
}
