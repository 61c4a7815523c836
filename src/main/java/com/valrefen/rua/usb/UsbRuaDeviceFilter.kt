/*
 * Adapts RuaConnectionManager to the UsbDeviceFilter interface: findDevice asks a manager built
 * from the config and logger for a device, passing the USB callbacks, and cancel forwards to the
 * same manager.
 */
package com.valrefen.rua.usb

import android.content.Context
import com.valrefen.logger.Logger
import com.valrefen.poilib.usb.UsbDeviceConnection
import com.valrefen.poilib.usb.UsbDeviceFilter
import com.valrefen.poilib.usb.UsbEventCallbacks
import com.valrefen.rua.RuaConfig
import com.valrefen.rua.conn.RuaConnectionManager

class UsbRuaDeviceFilter(val context: Context, config: RuaConfig, private val callbacks: UsbEventCallbacks, val logger: Logger) : UsbDeviceFilter {

    private val ruaConnectionManager = RuaConnectionManager(config, logger)

    override fun findDevice(): UsbDeviceConnection? {
        return ruaConnectionManager.getDevice(context, callbacks)
    }

    override fun cancel() {
        ruaConnectionManager.cancel()
    }
}
