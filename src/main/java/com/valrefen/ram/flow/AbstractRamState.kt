/*
 * Base for the RAM device states, whose shared context carries flags from one state to the next.
 * hostAuthentication marks the context as waiting for host authorization before it builds the
 * payment data. handleDeviceRemovedEvent reads that same flag to decide whether a device removal
 * is deferred or fails at once. Errors in any subclass recover to an online state.
 */
package com.valrefen.ram.flow

import com.valrefen.poilib.PaymentData
import com.valrefen.poilib.PaymentOptions
import com.valrefen.poilib.PoiLibFailureException
import com.valrefen.poilib.PosRequestMessage
import com.valrefen.poilib.flow.DeviceState
import com.valrefen.ram.RamContext
import com.valrefen.ram.RamMessage
import com.valrefen.ram.card.RamCardData
import com.valrefen.ram.card.RamPinData
import java.math.BigDecimal

abstract class AbstractRamState internal constructor(
    val context: RamContext
) : DeviceState<RamMessage>() {

    /**
     * Error recovery goes to a new OnlineState that shares this same context, so flags set on the
     * context survive the switch.
     */
    override fun getErrorState(): DeviceState<RamMessage> = OnlineState(context)

    protected fun hostAuthentication(
        card: RamCardData,
        paymentAmount: BigDecimal,
        config: PaymentOptions?,
        pinData: RamPinData? = null
    ): PaymentData {
        // This is set before the payment data is returned, so a removal that arrives afterward is
        // only recorded by handleDeviceRemovedEvent instead of throwing.
        context.waitingForHostAuth = true
        return PaymentData(
            card,
            card.tagHolder.posTags,
            paymentAmount,
            BigDecimal.ZERO,
            context.fallbackMode,
            config?.transactionType,
            pinData
        )
    }

    protected fun logPosMessage(posMessage: PosRequestMessage, processingStatus: String = "") =
        context.logger.d("${javaClass.simpleName} PosMessage received [$processingStatus]: ${posMessage.type}")

    protected fun logDeviceMessage(deviceMessage: RamMessage?, processingStatus: String = "") =
        context.logger.d("${javaClass.simpleName} DeviceMessage received: [$processingStatus] : ${deviceMessage?.javaClass?.simpleName}")

    // A removal during host authorization is deferred until the auth completes.
    protected fun handleDeviceRemovedEvent() {
        if(context.waitingForHostAuth) {
            context.deviceRemoved = true
            context.logger.d("Device removed; waiting for auth complete.")
        }
        else {
            throw PoiLibFailureException("Device was removed!", 8004)
        }
    }
}
