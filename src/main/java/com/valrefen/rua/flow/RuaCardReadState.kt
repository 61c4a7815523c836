package com.valrefen.rua.flow

import com.valrefen.poilib.PosRequestMessage
import com.valrefen.rua.RuaContext
import com.valrefen.rua.RuaMessage
import com.valrefen.rua.data.DisplayControlScreens
import com.valrefen.rua.log
import com.valnetia.roamreaderunifiedapi.constants.Command

private const val CANCEL_KEY = "Cancel Key"
private const val ENTER_KEY = "Enter Key"

/**
 * Card-read stage before a payment starts; key presses and prompts from the reader arrive here
 * while the state waits for card data.
 */
internal class RuaCardReadState(context: RuaContext) : RuaAbstractState(context) {
    override fun handleDeviceMessageEvent(deviceMessage: DeviceMessage, event: PoiDeviceEvent) {
        when (deviceMessage.status()) {
            "waitingForCardSwipe" -> {
                context.announce(WAITING_ANNOUNCE)
                context.updateDisplay(DisplayControlScreens.INSERT_SWIPE_TAP_PROMPT)
            }
            // When a test mode marks the card as possibly authorized, the cancel key is turned
            // into a quick-reverse error (3102) instead of a plain cancel.
            CANCEL_KEY -> {
                if (eventRequiresHostReversal(event)) {
                    checkQuickReverseCondition(context.createPoiErrorEvent(
                        "Card may have been authorized.", 3102,
                        context.paymentOpts?.paymentData, null, null, true))
                    return // Stop further processing for this message
                }
                handlePreCardReadCancelKeyPressEvent(context)
            }
            // Same reversal check as the cancel key, so a possibly authorized card is never
            // treated as a normal enter press.
            ENTER_KEY -> {
                if (eventRequiresHostReversal(event)) {
                    checkQuickReverseCondition(context.createPoiErrorEvent(
                        "Card may have been authorized.", 3102,
                        context.paymentOpts?.paymentData, null,null, true))
                    return // Stop further processing for this message
                }
                handleEnterKeyPressEvent()
            }
        }
        // Handle removeCard test mode
        if (event.isTestModeActive(RUA_TEST_MODE_REMOVE_CARD)) {
            parentState.handleDeviceRemovedEvent(context.createPoiErrorEvent(
                context.translateErrorStatus(193), 3129, null,
                requiresHostReversal = true
            ))
            return // Stop further processing for this message
        }

        // Handle errors from the reader
        event.getErrorTestMode()?.let { error ->
            parentState.handleErrorStatus(error, 0, event)
            return // Stop further processing
        }
    }

    /**
     * True when either the remove-card test mode or an error test mode is active; both stand for a
     * card that may already be authorized.
     */
    private fun eventRequiresHostReversal(event: PoiDeviceEvent): Boolean {
        return if (event.metadataContainer.isTestModeActive(RUA_TEST_MODE_REMOVE_CARD)) {
            true
        } else {
            event.getErrorTestMode()?.let { return true }
            false
        }
    }

    override fun handleDeviceMessage(deviceMessage: RuaMessage) {
        log(deviceMessage, logger)
        when {
            // Reset responses are expected during this stage and are dropped without further
            // handling.
            deviceMessage.command() == Command.Reset -> {}
            // Contactless data in the response means the card was read, so control moves on
            // through the success handler.
            deviceMessage.contentFor(VendorTLV.ContactlessData) != null -> {
                handleCardReadSuccess(context, deviceMessage, parentState)
            }
            deviceMessage.isStatusRequest -> {
                if (deviceMessage.statusVal() == DeviceState.ERROR) {
                    handleErrorStatus(deviceMessage)
                } else {
                    super.handleDeviceMessage(deviceMessage)
                }
            }
            deviceMessage.isError -> super.handleDeviceMessage(deviceMessage)
            else -> handleUnknownMessageEvent(deviceMessage)
        }
    }

    /**
     * No POS request is acted on while the reader still owes a card result.
     */
    override fun handlePosMessage(posMessage: PosRequestMessage) {
        // We can ignore any POS messages at this stage, we just have to wait till the device gives in
    }
}
