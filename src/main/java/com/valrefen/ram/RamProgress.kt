package com.valrefen.ram

import com.valrefen.poilib.PoiDeviceProgressMessage

/**
 * A progress report of the reader (RamMessageConstants.RAM_EMV_PROGRESS): its text and, when the POS should show
 * something, the device prompt it stands for. The chip states are objects, as RamContext tracks them.
 */
open class RamProgress(val message: String = "", progress: PoiDeviceProgressMessage? = null) {
    /**
     * null for progress the POS need not show.
     */
    val progressMessage: PoiDeviceProgressMessage? = progress

    /**
     * The chip states are singletons, so they can be compared by identity.
     */
    object ChipInserted : RamProgress("ICC inserted", PoiDeviceProgressMessage.CARD_INSERT_DETECTED)

    object ChipReadError : RamProgress("ICC read error, prompting for re-insertion", PoiDeviceProgressMessage.CHIP_CARD_REINSERT_REQUIRED)

    object ChipReadFailure : RamProgress("ICC read failure, prompting for swipe", PoiDeviceProgressMessage.SWIPE_MAG_CARD)

    override fun toString(): String = message
}
