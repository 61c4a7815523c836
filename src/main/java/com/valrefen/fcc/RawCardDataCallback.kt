/*
 * Receives the outcome of a raw card read: card data or failure details.
 */
package com.valrefen.fcc

import com.valrefen.poilib.RawCardData

interface RawCardDataCallback {

    fun onSuccess(cardData: RawCardData)
    fun onFailure(message: String?, exception: Exception?)
}
