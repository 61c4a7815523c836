/*
 * Decides whether a vendor/product id pair is supported by checking it against a fixed set of
 * known pairs plus any passed in. It answers VALID for a match and NOT_SUPPORTED otherwise, and
 * never INVALID.
 */
package com.valrefen.ram.usb

import com.valrefen.logger.LogShim
import com.valrefen.logger.Logger
import com.valrefen.poilib.usb.UsbDeviceInfo
import com.valrefen.poilib.usb.UsbDeviceStatus
import com.valrefen.poilib.usb.UsbDeviceValidator

class UsbRamDeviceValidator(
   logger: Logger, vararg devices: UsbDeviceInfo
) : UsbDeviceValidator {
    val logger = LogShim(logger)
    /**
     * Duplicate entries collapse in the set, and lookups depend on UsbDeviceInfo's equals and
     * hashCode.
     */
    private val validDeviceIds: Set<UsbDeviceInfo> = setOf(
        // The given devices plus the built-in vid/pid pairs considered valid for USB.
        *devices,
        UsbDeviceInfo(2816, 132),
        UsbDeviceInfo(2816, 129),
        UsbDeviceInfo(2816, 82),
        UsbDeviceInfo(2816, 131)
    )

    override fun isValidUsbDevice(info: UsbDeviceInfo): UsbDeviceStatus {
        // For example, UsbDeviceInfo(2816, 129) is VALID, while a pair outside the set is
        // NOT_SUPPORTED.
        if (validDeviceIds.contains(info)) {
            return UsbDeviceStatus.VALID
        }
        return UsbDeviceStatus.NOT_SUPPORTED
    }
}
