/*
 * Failure response carrying the request id and result; its accessors read the error code, message,
 * cause and decision from the wrapped exception.
 */
package com.valrefen.fcc

import java.util.UUID

class FccFailureResponse(
    id: UUID,
    val exception: FccLaneOperationFailedException,
    val result: FccResult,
) : FccResponse(id) {
    fun errorCode(): Int = exception.errorCode
    fun errorMessage(): String? = exception.message
    fun cause(): Throwable? = exception.cause
    fun decision(): FccDecision? = exception.decision
}
