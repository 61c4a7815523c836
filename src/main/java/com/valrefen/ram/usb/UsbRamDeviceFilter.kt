/*
 * Looks up an attached USB device and decides how to connect. findDevice() takes the first device
 * that UsbManager reports and checks its vendor and product ids with UsbRamDeviceValidator. It
 * then either reports a UsbRamDevice through the callbacks or asks the system for permission. The
 * returned UsbDeviceConnection value tells the caller which case happened; when permission is
 * requested, the answer arrives later as a broadcast with ACTION_USB_PERMISSION, not from this
 * call.
 */
package com.valrefen.ram.usb

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbManager
import android.os.Build
import com.valrefen.logger.Logger
import com.valrefen.poilib.usb.UsbDeviceConnection
import com.valrefen.poilib.usb.UsbDeviceFilter
import com.valrefen.poilib.usb.UsbDeviceInfo
import com.valrefen.poilib.usb.UsbDeviceStatus
import com.valrefen.poilib.usb.UsbEventCallbacks

/**
 * Action of the permission-result broadcast; the intent built below is also limited to this app's
 * package.
 */
private const val ACTION_USB_PERMISSION = "com.valrefen.USB_PERMISSION"

class UsbRamDeviceFilter(val context: Context, private val callbacks: UsbEventCallbacks, val logger: Logger, vararg devices: UsbDeviceInfo) :
    UsbDeviceFilter {
    private val validator = UsbRamDeviceValidator(logger, *devices)

    override fun findDevice() : UsbDeviceConnection {
        val manager = context.getSystemService(Context.USB_SERVICE) as? UsbManager
        return  if(manager != null) {
            val deviceList = manager.deviceList
            // Only the first entry of the device map is checked, so with several devices attached,
            // which one is used depends on the map's order; an empty map gives FAILED.
            when(val device = deviceList.values.firstOrNull()) {
                null -> UsbDeviceConnection.FAILED
                else -> {
                    when(validator.isValidUsbDevice(
                        UsbDeviceInfo(
                        device.vendorId,
                        device.productId)
                    )) {
                        // NOT_SUPPORTED and INVALID are both reported as INVALID, so an unlisted
                        // vid/pid never leads to a permission prompt.
                        UsbDeviceStatus.INVALID,
                        UsbDeviceStatus.NOT_SUPPORTED -> UsbDeviceConnection.INVALID
                        UsbDeviceStatus.VALID -> {
                            // With permission already granted, the device is reported at once and
                            // CONNECTED is returned; the USB connection itself is opened later by
                            // getDeviceDriver().
                            if (manager.hasPermission(device)) {
                                with(callbacks) {
                                    onDeviceConnected(
                                        UsbRamDevice(
                                            device, manager
                                        )
                                    )
                                }
                                UsbDeviceConnection.CONNECTED
                            } else {
                                manager.requestPermission(
                                    device,
                                    getPermissionIntent(context)
                                )
                                // ATTEMPTED means only that the prompt was requested; calling
                                // findDevice() again after the grant takes the CONNECTED path.
                                UsbDeviceConnection.ATTEMPTED
                            }
                        }
                    }
                }
            }
        } else {
            UsbDeviceConnection.FAILED
        }
    }

    private fun getPermissionIntent(context: Context) : PendingIntent {
        val intent = Intent(ACTION_USB_PERMISSION).setPackage(context.packageName)
        // From API 31 on the pending intent is made explicitly mutable so the system can add the
        // device and result extras; earlier versions are given no flags.
        return if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.S)
            // Request code 0 with the same action means repeated calls refer to the same
            // PendingIntent.
            PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE)
        else
            PendingIntent.getBroadcast(context, 0, intent, 0)
    }

    /**
     * Does nothing, and a permission request already sent is not withdrawn.
     */
    override fun cancel() {

    }
}
