/*
 * Runs a raw card read and reports its outcome to a RawCardDataCallback. start asks the device
 * driver to read a card with the optional read options. onEvent sends completed reads carrying
 * card data to onSuccess, passes a failed request's message and exception to onFailure, and logs
 * every other event type.
 */
package com.valrefen.fcc

import com.valrefen.logger.Logger
import com.valrefen.poilib.CardReadOptions
import com.valrefen.poilib.PoiDeviceDriver
import com.valrefen.poilib.PoiLibFailureException
import com.valrefen.poilib.flow.ErrorPoiEvent
import com.valrefen.poilib.flow.PoiEvent
import com.valrefen.poilib.flow.PoiEventListener
import com.valrefen.poilib.flow.PoiEventType
import com.valrefen.poilib.flow.RequestCompletePoiEvent

internal class RawCardReadEventListener(
    private val logger: Logger,
    private val driver: PoiDeviceDriver,
    private val callback: RawCardDataCallback,
    private val cardReadOptions: CardReadOptions? = null,
) : PoiEventListener {

    override fun onEvent(event: PoiEvent?) {
        event?.type?.let {
            when (it) {
                PoiEventType.REQUEST_COMPLETE ->
                    handleRequestCompleteEvent(event.getValue())
                // Both arguments come from the same ErrorPoiEvent value, and the callback
                // signature allows either to be null.
                PoiEventType.REQUEST_FAILED -> {
                    callback.onFailure(event.getValue<ErrorPoiEvent>().message, event.getValue<ErrorPoiEvent>().exception)
                }
                else ->
                    logger.w("Ignoring event type: ${event.type.name}")
            }
        }
    }

    private fun handleRequestCompleteEvent(event: RequestCompletePoiEvent) {
        // A completed request with any other result type produces no callback.
        if (event.resultType == RequestCompletePoiEvent.ResultType.CARD_DATA) {
            callback.onSuccess(event.getValue<RequestCompletePoiEvent>().getData())
        }
    }

    @Throws(PoiLibFailureException::class)
    fun start() {
        driver.cardRead(cardReadOptions)
    }
}
