/*
 * Carries a completed FccResult under its id; errorCode and decision both read result.res with !!,
 * so it must be non-null.
 */
package com.valrefen.fcc

import java.util.UUID

class FccSuccessResponse(id: UUID, result: FccResult) : FccResponse(id) {

    val result: FccResult

    fun errorCode(): Int = result.res!!.reasonCode()

    fun decision(): FccDecision = FccDecision.parse(
        result.res!!.decision()
    )

    init {
        this.result = result
    }
}
