package com.valrefen.fcc.printer

import com.valrefen.poilib.printer.PrinterStatus

/**
 * Outcome of a print request sent to the lane's device printer.
 */
interface PrinterCallback {
    fun onSuccess()

    fun onFailure(status: PrinterStatus)
}
