package com.valrefen.rua.bluetooth

import android.app.Activity
import android.content.Context
import com.valrefen.logger.Logger
import com.valrefen.poilib.bluetooth.BluetoothDeviceCallbacks
import com.valrefen.poilib.bluetooth.BluetoothDeviceConnectionStatus
import com.valrefen.poilib.bluetooth.BluetoothDeviceHelper
import com.valrefen.poilib.bluetooth.BluetoothEventCallbacks
import com.valrefen.rua.RuaConfig
import com.valrefen.rua.conn.ActivityRequiredCallback
import com.valrefen.rua.conn.RuaConnectionManager
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType
import com.valnetia.roamreaderunifiedapi.constants.DeviceType
import com.valnetia.roamreaderunifiedapi.data.Device
import java.lang.ref.WeakReference

/**
 * An implementation of [BluetoothDeviceHelper] for RUA enabled readers.  This can be used to scan
 * for available devices and connect to a specific device.
 */
public class RuaBluetoothHelper @JvmOverloads internal constructor(
    public val context: Context,
    config: RuaConfig,
    private val callbacks: BluetoothDeviceCallbacks,
    public val logger: Logger,
    private val rssiLow: Short = RuaConnectionManager.DEFAULT_RSSI_LOW,
    private val rssiHigh: Short = RuaConnectionManager.DEFAULT_RSSI_HIGH
) : BluetoothDeviceHelper<Device>, ActivityRequiredCallback {
    /**
     * Held weakly so this helper never keeps a finished Activity alive. It reads as null once the
     * Activity is collected or unregistered.
     */
    private var currentActivity: WeakReference<Activity>? = null
    /**
     * The config passed to the constructor is reached only through this manager. The scan branch
     * in getAvailableDevices reads its deviceType.
     */
    private val ruaConnectionManager = RuaConnectionManager(config, logger)

    /**
     * Attempts to connect to a specific device.
     *
     * @param bluetoothDevice the bluetooth device to connect to.
     */
    override fun connectDevice(
        bluetoothDevice: Device?
    ): BluetoothDeviceConnectionStatus =
        ruaConnectionManager.connectBluetooth(context, callbacks, bluetoothDevice, this)

    /**
     * Attempts to query for surrounding bluetooth devices using the [bluetoothEventCallbacks] for
     * callbacks.  The scanning operation is dependent on the [RuaConfig.deviceType].
     */
    override fun getAvailableDevices(bluetoothEventCallbacks: BluetoothEventCallbacks<Device>) {
        // RP450c and RP45 readers scan Bluetooth and audio jack. MOBY readers scan Bluetooth only.
        // Any other device type starts no scan, so the callbacks are never invoked.
        when (ruaConnectionManager.config.deviceType) {
            DeviceType.RP450c,
            DeviceType.RP45BT,
            DeviceType.RP45USB -> ruaConnectionManager.getDevices(
                context,
                arrayListOf(CommunicationType.Bluetooth, CommunicationType.AudioJack),
                bluetoothEventCallbacks,
                rssiLow,
                rssiHigh
            )
            DeviceType.MOBY5500 -> ruaConnectionManager.getDevices(
                context,
                arrayListOf(CommunicationType.Bluetooth),
                bluetoothEventCallbacks,
                rssiLow,
                rssiHigh
            )
            DeviceType.MOBY8500 -> ruaConnectionManager.getDevices(
                context,
                arrayListOf(CommunicationType.Bluetooth),
                bluetoothEventCallbacks,
                rssiLow,
                rssiHigh
            )
            else -> Unit
        }
    }

    /**
     * Cancels a connection or device scan being performed.
     */
    override fun cancel() = ruaConnectionManager.cancel()

    /**
     * A second call replaces the previous Activity. Only one Activity is held at a time.
     */
    public fun registerActivity(activity: Activity) {
        currentActivity = WeakReference(activity)
    }

    public fun unregisterActivity(activity: Activity) {
        // This clears only when the same Activity is passed. A late unregister from an old
        // Activity leaves a newer registration in place.
        if (activity == currentActivity?.get()) {
            currentActivity = null
        }
    }

    /**
     * The value is null when no Activity is registered, when it was unregistered, or when it has
     * been garbage collected. Callers of this callback must handle null.
     */
    override fun getActivity(): Activity? = currentActivity?.get()
}
