/*
 * Relays the outcome of a print job to a PrinterCallback. start hands the text to the printer
 * driver, and onEvent turns a REQUEST_COMPLETE event into onSuccess or onFailure while logging
 * every other event type as ignored.
 */
package com.valrefen.fcc

import com.valrefen.fcc.printer.PrinterCallback
import com.valrefen.logger.Logger
import com.valrefen.poilib.flow.PoiEvent
import com.valrefen.poilib.flow.PoiEventListener
import com.valrefen.poilib.flow.PoiEventType
import com.valrefen.poilib.flow.RequestCompletePoiEvent
import com.valrefen.poilib.printer.PrinterDriver
import com.valrefen.poilib.printer.PrinterStatus

internal class PrinterEventListener(
    private val logger: Logger,
    private val printerCallback: PrinterCallback,
    private val text: String,
    private val driver: PrinterDriver,
) : PoiEventListener {

    override fun onEvent(event: PoiEvent?) {
        // A null event or an event with a null type is dropped without a log line.
        event?.type?.let {
            when (it) {
                PoiEventType.REQUEST_COMPLETE ->
                    handleRequestCompleteEvent(event.getValue())
                else ->
                    logger.w("Ignoring event type: ${event.type.name}")
            }
        }
    }

    private fun handleRequestCompleteEvent(event: RequestCompletePoiEvent) {
        if (event.resultType == RequestCompletePoiEvent.ResultType.PRINT_SUCCESS) {
            printerCallback.onSuccess()
        } else if (event.resultType == RequestCompletePoiEvent.ResultType.PRINT_FAILURE) {
            // The event data is cast to PrinterStatus, so data of any other type throws
            // ClassCastException here; other result types reach neither callback method.
            printerCallback.onFailure(event.getData<Any>() as PrinterStatus)
        }
    }

    fun start() {
        driver.print(text)
    }
}
