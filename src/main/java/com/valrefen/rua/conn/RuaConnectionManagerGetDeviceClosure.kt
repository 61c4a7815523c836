/*
 * Handles a USB device search for RuaConnectionManager.getDevice. Discovered devices are stored
 * one at a time until discovery completes, and only then is the stored device activated and
 * initialized. Every outcome is reported through the UsbEventCallbacks and also offered into the
 * shared one-slot queue. The queue keeps only the first status offered.
 */
package com.valrefen.rua.conn

import android.content.Context
import com.valrefen.poilib.usb.UsbDeviceConnection
import com.valrefen.poilib.usb.UsbEventCallbacks
import com.valrefen.rua.RuaDevice
import com.valrefen.rua.RuaDeviceProperties
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler
import com.valnetia.roamreaderunifiedapi.data.Device
import com.valnetia.roamreaderunifiedapi.callback.SearchListener
import java.util.concurrent.ArrayBlockingQueue

internal class RuaConnectionManagerGetDeviceClosure(
    val manager: RuaConnectionManager,
    private val callbacks: UsbEventCallbacks,
    private val found: ArrayBlockingQueue<UsbDeviceConnection>,
    private val context: Context,
) : SearchListener {
    /**
     * Each discovery overwrites this field, so the last device reported before completion is the
     * one connected.
     */
    var device: Device? = null

    override fun onDeviceDiscovered(discoveredDevice: Device?) {
        manager.logger.d("Found device: $discoveredDevice")
        device = discoveredDevice
    }

    override fun onDiscoveryComplete() {
        val currentDevice = device
        if (currentDevice != null) {
            val rpDeviceProperties = RuaDeviceProperties(currentDevice)
            val configManager =
                manager.config.ruaDeviceManager.configurationManager
            val activated = configManager.activateDevice(currentDevice)
            // A failed activation reports a failure and offers ATTEMPTED, but initialization still
            // goes ahead. Because ATTEMPTED now fills the one-slot queue, a later CONNECTED offer
            // is dropped until the slot is taken.
            if (!activated) {
                callbacks.onDeviceFailure(
                    rpDeviceProperties.name,
                    "Could not activate the device properly!",
                )
                found.offer(UsbDeviceConnection.ATTEMPTED)
            }
            manager.config.ruaDeviceManager.initialize(
                context,
                object : DeviceStatusHandler {
                    override fun onConnected() {
                        val rua = RuaDevice(device!!, manager.config, context, manager.logger)
                        callbacks.onDeviceConnected(rua)
                        found.offer(UsbDeviceConnection.CONNECTED)
                    }

                    override fun onDisconnected() {
                        callbacks.onDeviceFailure(rpDeviceProperties.name, "Disconnected")
                        found.offer(UsbDeviceConnection.FAILED)
                    }

                    override fun onError(errorMessage: String?) {
                        callbacks.onDeviceFailure(rpDeviceProperties.name, "Error: $errorMessage")
                        found.offer(UsbDeviceConnection.FAILED)
                    }
                },
            )
        } else {
            // A search that reported no device ends with a failure callback that has no name, and
            // with FAILED.
            callbacks.onDeviceFailure(null, "Did not find any RUA devices to connect to!")
            found.offer(UsbDeviceConnection.FAILED)
        }
    }
}
