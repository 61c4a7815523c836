package com.valrefen.poilib.usb

/**
 * The vendor and product id of a USB device; two infos with the same ids are equal.
 */
data class UsbDeviceInfo(private val vid: Int, private val pid: Int) {
    /**
     * The generated toString and copy still use the names vid and pid.
     */
    val vendorId: Int
        get() = vid

    val productId: Int
        get() = pid
}
