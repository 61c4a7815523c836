/*
 * An exception carrying the FccDecision and an integer error code of a failed lane operation.
 */
package com.valrefen.fcc

class FccLaneOperationFailedException(message: String,
    e: Exception? = null,
    val decision: FccDecision,
    val errorCode: Int)
    : Exception(message, e)
