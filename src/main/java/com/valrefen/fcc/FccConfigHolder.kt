/*
 * Holds the lane's shared configuration. The lateinit settings must be assigned before first read
 * or Kotlin throws. The DCC checker and progress listener stay optional. PalHistory is built from
 * the context at construction.
 */
package com.valrefen.fcc

import android.content.Context
import com.valrefen.binmap.BinMap
import com.valrefen.fcc.pal.parser.PalHistory
import com.valrefen.fcc.receipt.ReceiptConfig
import com.valrefen.poilib.dcc.DccBinChecker

class FccConfigHolder(context: Context) {
    lateinit var generalConfig: FccGeneralConfig

    lateinit var binMap: BinMap

    lateinit var receiptConfig: ReceiptConfig

    var dccBinChecker: DccBinChecker? = null

    var progressListener: LaneProgressListener? = null

    internal val palHistory = PalHistory(context)
}
