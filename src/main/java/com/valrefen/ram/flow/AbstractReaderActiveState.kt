/*
 * Base for states that must clear the idle screen before they work. init asks the device to stop
 * the idle screen, and only when the device echoes StopIdleScreen is the stored POS request
 * replayed through handlePosMessage.
 */
package com.valrefen.ram.flow

import com.valrefen.poilib.PosRequestMessage
import com.valrefen.poilib.flow.InformationalPoiEvent
import com.valrefen.ram.RamContext
import com.valrefen.ram.RamMessage
import com.valrefen.ram.RamMessage.Display

abstract class AbstractReaderActiveState(
    context: RamContext, private val posRequestMessage: PosRequestMessage
) : AbstractRamState(context) {

    override fun init() = context.writeMessage(Display.StopIdleScreen)

    override fun handleDeviceMessage(deviceMessage: RamMessage) {
        when (deviceMessage) {
            is Display.StopIdleScreen -> {
                context.logger.v("Stopped idle screen!")
                // This replays the request given at construction.
                handlePosMessage(posRequestMessage)
            }
            else -> setEvent(InformationalPoiEvent("Currently unable to handle message: ${deviceMessage.javaClass.simpleName}"))
        }
    }
}
