/*
 * Adapts the EMV read flow for refunds by branching on the card's entry mode. A chip ("icc") card
 * starts the authorization request as soon as the text is displayed, while other modes fetch the
 * KSN first. After authorization, a chip card is stopped with the transaction result and other
 * cards go straight to displaying it.
 */
package com.valrefen.ram.flow

import com.valrefen.poilib.HostResponseData
import com.valrefen.poilib.PaymentOptions
import com.valrefen.poilib.PoiDeviceProgressMessage
import com.valrefen.poilib.PosRequestMessage
import com.valrefen.ram.RamContext
import com.valrefen.ram.RamMessage
import com.valrefen.ram.RamProgress

class EmvRefundState(context: RamContext,
                     posRequestMessage: PosRequestMessage,
                     paymentOptions: PaymentOptions): EmvReadState(context, posRequestMessage, paymentOptions) {

    /**
     * An offline approval still leads to the authorising display instead of ending the refund.
     */
    override fun approvedOffline()
            = displayAuthorising()

    override fun displayedText() {
        when (card.entryMode()) {
            "icc" -> {
                startAuthRequest(paymentAmount)
            }
            else -> {
                getKsn()
            }
        }
    }

    override fun gotAuthorization(hostResponseData: HostResponseData) {
        when (card.entryMode()) {
            "icc" -> {
                context.writeMessage(RamMessage.Emv.StopWithMessage(getTransactionResult()))
            }
            else -> {
                displayResult()
            }
        }
    }

    /**
     * For an approved refund, a chip card clears waitingForHostAuth and reports
     * approved-remove-card, while other cards report approved; then the request completes. If
     * isApproved is false or null, the base class handles the result.
     */
    override fun handleResultAndExit() {
        if (context.isApproved == true) {
            if (card.entryMode() == "icc") {
                context.waitingForHostAuth = false
                context.updateProgress(RamProgress(progress = PoiDeviceProgressMessage.APPROVED_REMOVE_CARD))
            } else {
                context.updateProgress(RamProgress(progress = PoiDeviceProgressMessage.APPROVED))
            }
            requestCompletePoiEvent()
        } else {
            super.handleResultAndExit()
        }
    }

}
