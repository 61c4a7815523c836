/*
 * Finds and connects card readers through config.ruaDeviceManager. USB uses a single search whose
 * outcome is read back at once, while Bluetooth and audio-jack discovery is reported device by
 * device to the callbacks. Bluetooth connection is chosen by config.deviceType. Each connection
 * attempt creates a one-slot ArrayBlockingQueue that the listener callbacks offer their outcome
 * into. A caller on the main thread runs the attempt inline and gets ATTEMPTED, learning the
 * result only through the callbacks. Any other caller posts the attempt to the main looper and
 * blocks on the queue until a timeout. Pairing dialogs need an Activity from
 * ActivityRequiredCallback; without one, pairing is declined or cancelled.
 */
package com.valrefen.rua.conn

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.view.View
import android.support.v4.content.ContextCompat
import com.valrefen.logger.Logger
import com.valrefen.poilib.bluetooth.BluetoothDeviceCallbacks
import com.valrefen.poilib.bluetooth.BluetoothDeviceConnectionStatus
import com.valrefen.poilib.bluetooth.BluetoothEventCallbacks
import com.valrefen.poilib.usb.UsbDeviceConnection
import com.valrefen.poilib.usb.UsbEventCallbacks
import com.valrefen.rua.R
import com.valrefen.rua.RuaConfig
import com.valrefen.rua.RuaDevice
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler
import com.valnetia.roamreaderunifiedapi.callback.LedPairingCallback
import com.valnetia.roamreaderunifiedapi.callback.LedPairingConfirmationCallback
import com.valnetia.roamreaderunifiedapi.callback.SearchListener
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType
import com.valnetia.roamreaderunifiedapi.constants.DeviceType
import com.valnetia.roamreaderunifiedapi.data.Device
import com.valnetia.roamreaderunifiedapi.data.LedSequence
import com.valnetia.roamreaderunifiedapi.view.PairingLedView
import java.util.ArrayList
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

private const val SEARCH_DURATION_MS = 5000L // 5 seconds
private const val INCLUDE_BONDED_DEVICES = true
private const val DONT_INCLUDE_BONDED_DEVICES_USB = false

class RuaConnectionManager(
    val config: RuaConfig,
    val logger: Logger
) {
    companion object {
        /**
         * These are the inclusive bounds a caller's RSSI filter must fall within, and also the
         * values the range checks fall back to.
         */
        const val DEFAULT_RSSI_LOW: Short = -100
        const val DEFAULT_RSSI_HIGH: Short = -26

        /**
         * Checked before either Moby Bluetooth connection. If any of these is not granted, no
         * attempt is made and ATTEMPTED is returned.
         */
        @JvmField
        val BLUETOOTH_PERMISSIONS = arrayOf(
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN
        )

        /**
         * Checked before the RP connection path. If any of these is missing, connectToRP45 returns
         * ATTEMPTED without starting anything.
         */
        @JvmField
        val RP45_PERMISSIONS = arrayOf(
            Manifest.permission.MODIFY_AUDIO_SETTINGS,
            Manifest.permission.RECORD_AUDIO
        )
    }

    /**
     * Keeps rssiLow only if it is strictly below rssiHigh and within [-100, -26]; otherwise it
     * logs and returns -100. Examples: (-80, -40) gives -80, (-40, -80) gives -100, and (-110,
     * -40) gives -100.
     */
    internal fun withinRssiRangeLow(rssiLow: Short, rssiHigh: Short): Short {
        var rssiLowRet = rssiLow

        if ((rssiLow < rssiHigh) && (rssiLow >= DEFAULT_RSSI_LOW) && (rssiLow <= DEFAULT_RSSI_HIGH)) {
            return rssiLowRet
        } else {
            rssiLowRet = DEFAULT_RSSI_LOW
            logger.w("Invalid RSSI, defaulting to ${rssiLowRet.toInt()}")
        }
        return rssiLowRet
    }

    /**
     * Uses the same rule for the upper value, so an inverted pair resets both ends to the defaults
     * and the result stays ordered. Example: (-60, -20) keeps -60 as the low end, but the high end
     * becomes -26 because -20 is above the bound.
     */
    internal fun withinRssiRangeHigh(rssiLow: Short, rssiHigh: Short): Short {
        var rssiHighRet = rssiHigh

        if ((rssiLow < rssiHigh) && (rssiHigh >= DEFAULT_RSSI_LOW) && (rssiHigh <= DEFAULT_RSSI_HIGH)) {
            return rssiHighRet
        } else {
            rssiHighRet = DEFAULT_RSSI_HIGH
            logger.w("Invalid RSSI, defaulting to ${rssiHighRet.toInt()}")
        }
        return rssiHighRet
    }

    /**
     * Searches USB only, with the default RSSI bounds. RuaConnectionManagerGetDeviceClosure
     * activates and initializes what it finds, then offers the outcome into found.
     */
    fun getDevice(context: Context, callbacks: UsbEventCallbacks): UsbDeviceConnection {
        // With a capacity of one, the first offered status occupies the slot and later offers are
        // dropped until it is taken.
        val found = ArrayBlockingQueue<UsbDeviceConnection>(1)
        config.ruaDeviceManager.searchDevices(
            context, false, 5000,
            DEFAULT_RSSI_LOW,
            DEFAULT_RSSI_HIGH,
            listOf(CommunicationType.Usb),
            RuaConnectionManagerGetDeviceClosure(
                this, callbacks, found, context
            )
        )

        // poll() does not wait, so the result is only what the closure has offered by the time
        // searchDevices returns. An empty queue yields FAILED.
        return found.poll() ?: UsbDeviceConnection.FAILED
    }

    @JvmOverloads
    fun getDevices(
        context: Context, commTypes: ArrayList<CommunicationType>,
        callbacks: BluetoothEventCallbacks<Device>, rssiMinValue: Short = DEFAULT_RSSI_LOW,
        rssiMaxValue: Short = DEFAULT_RSSI_HIGH
    ) {
        // Both bounds are validated against each other, so an out-of-range or inverted pair is
        // replaced by the defaults before the search.
        val rssiLow = withinRssiRangeLow(rssiMinValue, rssiMaxValue)
        val rssiHigh = withinRssiRangeHigh(rssiMinValue, rssiMaxValue)

        config.ruaDeviceManager.searchDevices(context, true, 5000, rssiLow,
            rssiHigh, commTypes, object: SearchListener {
                override fun onDiscoveryComplete() {
                    logger.i("RUA Device Discovery Complete")
                }

                // Each accepted device is passed to callbacks on its own as a one-element list, as
                // soon as it is discovered, rather than collected until discovery completes.
                override fun onDeviceDiscovered(device: Device?) {
                    if (device != null) {
                        when (device.deviceType) {
                            // Only these five types are reported, and only when connected by
                            // AudioJack or Bluetooth and when they have a non-null name.
                            // Everything else is just logged.
                            DeviceType.RP450C, DeviceType.RP350X, DeviceType.RP45BT, DeviceType.DynamagX21, DeviceType.Moby8500 -> {
                                when (device.connectionType) {
                                    CommunicationType.AudioJack, CommunicationType.Bluetooth -> {
                                        if(device.name != null) {
                                            callbacks.onDevicesAvailable(listOf(device))
                                        } else {
                                            logger.i("Ignoring found RP device because it does not have a valid name.")
                                        }
                                    }
                                    else -> logger.i(
                                        "Found RUA device ${device.name} of connectionType: ${device.connectionType}."
                                    )
                                }
                            }
                            else -> logger.i("Found unsupported RUA device ${device.name} of deviceType: ${device.deviceType}.")
                        }
                    }
                }
            }
        )
    }

    /**
     * The branch is chosen by config.deviceType, not by the passed device's own type. A null
     * device is meaningful only on the RP path, where it starts audio-jack pairing. On the Moby
     * paths a null device returns ATTEMPTED without any attempt.
     */
    @JvmOverloads
    fun connectBluetooth(context: Context, callbacks: BluetoothDeviceCallbacks,
                         device: Device? = null, activityRequiredCallback: ActivityRequiredCallback
                                            ): BluetoothDeviceConnectionStatus {
        when(config.deviceType) {
            DeviceType.RP450C, DeviceType.RP350X,
            DeviceType.DynamagX21 -> {
                return connectToRP45(context, device, callbacks, activityRequiredCallback)
            }

            DeviceType.Moby5500 -> {
                return connectToMoby5500(context, device, callbacks, activityRequiredCallback)
            }

            DeviceType.Moby8500 -> {
                return connectToMoby8500(context, device, callbacks)
            }

            else -> {
                callbacks.onDeviceFailure(null, "Device ${config.deviceType} does not currently support Bluetooth!")
                return BluetoothDeviceConnectionStatus.FAILED
            }
        }
    }

    private fun connectToRP45(context: Context, device: Device?,
                              callbacks: BluetoothDeviceCallbacks, callback: ActivityRequiredCallback
    ): BluetoothDeviceConnectionStatus {
        // ATTEMPTED is returned as-is when permissions are missing or when the call runs on the
        // main thread.
        var statusReturn = BluetoothDeviceConnectionStatus.ATTEMPTED
        if(checkPermissions(context, *RP45_PERMISSIONS)) {
            val found = ArrayBlockingQueue<BluetoothDeviceConnectionStatus>(1)
            logger.i(
                "Attempting connection to RUA device ${device?.name} of connectionType: " +
                        "${device?.connectionType}."
            )

            // On the main thread the attempt runs inline and nothing waits. Blocking here would
            // stop the posted work and the dialogs it needs from ever running.
            if (context.mainLooper == Looper.myLooper()) {
                attemptRP45Connection(context, device, callbacks, found, callback)
            } else {
                // Off the main thread: start the connection there and wait for its result
                val handler = Handler(Looper.getMainLooper())

                handler.post(object: Runnable {
                    override fun run() {
                        attemptRP45Connection(context, device, callbacks, found, callback)
                    }
                })

                // Waits up to 40 s for the first status any listener offers, and FAILED is
                // returned on timeout. connectExistingRpBtDevice offers only on connect, so an
                // error on that path ends in this timeout.
                statusReturn = found.poll(
                    40000,
                    TimeUnit.MILLISECONDS
                ) ?: BluetoothDeviceConnectionStatus.FAILED
            }
        }

        return statusReturn
    }

    /**
     * Cancels any running search before connecting. A Bluetooth device connects directly, while a
     * null or AudioJack device starts audio-jack pairing. Any other connection type does nothing,
     * so a waiting caller ends in the timeout. This method is also re-entered with a null device
     * from the pairing listener.
     */
    internal fun attemptRP45Connection(
        context: Context, device: Device?, callbacks: BluetoothDeviceCallbacks,
        found: ArrayBlockingQueue<BluetoothDeviceConnectionStatus>, callback: ActivityRequiredCallback
    ) {
        config.ruaDeviceManager.cancelSearch()

        if ((device != null) && (device.connectionType == CommunicationType.Bluetooth)) {
            connectExistingRpBtDevice(context, device, callbacks, found)
        } else if (device == null || (device?.connectionType == CommunicationType.AudioJack)) {
            connectWithRpAudioJack(context, callbacks, callback, found)
        }
    }

    /**
     * The activation result is only logged, and initialize is called whatever it returns.
     * onConnected wraps the device in a RuaDevice and offers CONNECTED; onDisconnected and onError
     * only log and offer nothing.
     */
    internal fun connectExistingRpBtDevice(
        context: Context, device: Device, callbacks: BluetoothDeviceCallbacks,
        found: ArrayBlockingQueue<BluetoothDeviceConnectionStatus>) {
        val activated = config.ruaDeviceManager.configurationManager.activateDevice(device)
        logger.i("Managed to active device: $activated")
        val initialized = config.ruaDeviceManager.initialize(
            context, object : DeviceStatusHandler {
                override fun onConnected() {
                    logger.i(
                        "Found RUA device ${device.name} of connectionType: " +
                                "${device.connectionType}."
                    )
                    callbacks.onDeviceConnected(RuaDevice(device, config, context, logger))
                    found.offer(BluetoothDeviceConnectionStatus.CONNECTED)
                }

                override fun onDisconnected() {
                    logger.w(
                        "Got RUA onDisconnected event. Was connected with: ${
                            config.ruaDeviceManager.activeCommunicationType?.name ?: "Unknown"
                        }"
                    )
                }

                override fun onError(error: String?) {
                    logger.e("Got unexpected RUA connection error: ${error ?: "Unknown"}")
                }
            })
        logger.i("Managed to initialize device: $initialized")
    }

    private fun connectWithRpAudioJack(context: Context, callbacks: BluetoothDeviceCallbacks, callback: ActivityRequiredCallback
                                       , found: ArrayBlockingQueue<BluetoothDeviceConnectionStatus>) {
        logger.i("Starting pairing")

        // This flag starts false. The pairing listener sets it to true once a passkey confirmation
        // is requested, and its value decides what happens after pairing succeeds.
        val bonded = AtomicReference<Boolean?>(false)
        config.ruaDeviceManager.requestPairing(
            RuaConnectionManagerConnectWithRpAudioJackClosure(
                this,
                bonded, context, callbacks, found,
                callback
            )
        )
    }

    /**
     * Shows both passkeys so the user can compare them. The choice is sent to confirmPairing, and
     * the pairing listener then reports the outcome.
     */
    internal fun showRpPairingDialog(
        activity: Activity, readerPasskey: String,
        mobilePasskey: String, device: Device
    ) {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(R.string.rua_lib_confirm_dialog_title)
        // Arguments are filled in this order: device name, identifier, mobile passkey, reader
        // passkey. This must match the placeholders in the format string resource.
        val message = String.format(
            activity.getString(R.string.rua_lib_confirm_dialog_message),
            device.name,
            device.identifier,
            mobilePasskey,
            readerPasskey
        )
        builder.setMessage(message)
        // The dialog cannot be dismissed without a button, so confirmPairing is always called with
        // true or false.
        builder.setCancelable(false)
        builder.setPositiveButton(R.string.rua_lib_confirm_dialog_positive,
            object : DialogInterface.OnClickListener {
                override fun onClick(di: DialogInterface?, i: Int) {
                    config.ruaDeviceManager.confirmPairing(true)
                }
            })
        builder.setNegativeButton(R.string.rua_lib_confirm_dialog_negative,
            object : DialogInterface.OnClickListener {
                override fun onClick(di: DialogInterface?, i: Int) {
                    config.ruaDeviceManager.confirmPairing(false)
                }
            })
        val dialog = builder.create()
        dialog.show()
    }

    private fun connectToMoby5500(context: Context, device: Device?,
                                  callbacks: BluetoothDeviceCallbacks, callback: ActivityRequiredCallback
    ): BluetoothDeviceConnectionStatus {
        // A null device or a missing permission skips the attempt and falls through to ATTEMPTED.
        // The main-thread branch also falls through to ATTEMPTED.
        if(device != null && checkPermissions(context, *BLUETOOTH_PERMISSIONS)) {
            val found = ArrayBlockingQueue<BluetoothDeviceConnectionStatus>(1)
            logger.i("Attempting connection to RUA device ${device.name} of connectionType: ${device.connectionType}.")

            if(context.mainLooper == Looper.myLooper()) {
                attemptMoby5500Connection(context, device, callbacks, found, callback)
            } else {
                val handler = Handler(Looper.getMainLooper())

                handler.post(object: Runnable {
                    override fun run() {
                        attemptMoby5500Connection(context, device, callbacks, found, callback)
                    }
                })

                // Waits up to 30 s. The first status offered by a status or LED pairing callback
                // is returned, or FAILED on timeout.
                return found.poll(30000, TimeUnit.MILLISECONDS) ?: BluetoothDeviceConnectionStatus.FAILED
            }
        }

        return BluetoothDeviceConnectionStatus.ATTEMPTED
    }

    private fun connectToMoby8500(context: Context, device: Device?,
                                  callbacks: BluetoothDeviceCallbacks
    ): BluetoothDeviceConnectionStatus {
        // This is the same flow as for Moby5500, but no LED pairing callback is passed to
        // initialize, so no Activity is needed.
        if(device != null && checkPermissions(context, *BLUETOOTH_PERMISSIONS)) {
            val found = ArrayBlockingQueue<BluetoothDeviceConnectionStatus>(1)
            logger.i("Attempting connection to RUA device ${device.name} of connectionType: ${device.connectionType}.")

            if(context.mainLooper == Looper.myLooper()) {
                attemptMoby8500Connection(context, device, callbacks, found)
            } else {
                val handler = Handler(Looper.getMainLooper())

                handler.post(object: Runnable {
                    override fun run() {
                        attemptMoby8500Connection(context, device, callbacks, found)
                    }
                })

                return found.poll(30000, TimeUnit.MILLISECONDS) ?: BluetoothDeviceConnectionStatus.FAILED
            }
        }

        return BluetoothDeviceConnectionStatus.ATTEMPTED
    }

    /**
     * The activation result is ignored. The status handler offers CONNECTED or FAILED, and every
     * LED pairing outcome except success offers FAILED. A successful pairing therefore yields a
     * status only once onConnected fires.
     */
    private fun attemptMoby5500Connection(
        context: Context, device: Device, callbacks: BluetoothDeviceCallbacks,
        found: ArrayBlockingQueue<BluetoothDeviceConnectionStatus>,
        activityRequiredCallback: ActivityRequiredCallback
    ) {
        config.ruaDeviceManager.configurationManager.activateDevice(device)

        config.ruaDeviceManager.initialize(context, true,
            object : DeviceStatusHandler {
                override fun onConnected() {
                    callbacks.onDeviceConnected(RuaDevice(device, config, context, logger))
                    found.offer(BluetoothDeviceConnectionStatus.CONNECTED)
                }

                override fun onDisconnected() {
                }

                override fun onError(error: String?) {
                    callbacks.onDeviceFailure(device.name, "Error: $error")
                    found.offer(BluetoothDeviceConnectionStatus.FAILED)
                }
            }, object : LedPairingCallback {
                override fun success() {
                }

                // The LED sequence has to be confirmed visually, so an Activity is needed. Without
                // one, a failure is reported and the confirmation is cancelled.
                override fun confirmLedSequence(sequenceList: MutableList<LedSequence>, ledPairingConfirmationCallback: LedPairingConfirmationCallback) {
                    val activity = activityRequiredCallback.getActivity()

                    if (activity != null) {
                        showPairingDialog(activity, ledPairingConfirmationCallback, sequenceList)
                    } else{
                        callbacks.onDeviceFailure(device.name, "No dialog callbacks!")
                        ledPairingConfirmationCallback.cancel()
                    }
                }

                override fun fail() {
                    callbacks.onDeviceFailure(device.name, "Bluetooth pairing failed!")
                    found.offer(BluetoothDeviceConnectionStatus.FAILED)
                }

                override fun notSupported() {
                    callbacks.onDeviceFailure(device.name, "Bluetooth pairing not supported!")
                    found.offer(BluetoothDeviceConnectionStatus.FAILED)
                }

                override fun canceled() {
                    callbacks.onDeviceFailure(device.name, "Bluetooth pairing canceled!")
                    found.offer(BluetoothDeviceConnectionStatus.FAILED)
                }
            }
        )
    }

    /**
     * Like attemptMoby5500Connection, but without LED pairing. Only onConnected and onError put a
     * status into the queue.
     */
    private fun attemptMoby8500Connection(
        context: Context, device: Device, callbacks: BluetoothDeviceCallbacks,
        found: ArrayBlockingQueue<BluetoothDeviceConnectionStatus>
    ) {
        config.ruaDeviceManager.configurationManager.activateDevice(device)

        config.ruaDeviceManager.initialize(context, true,
            object : DeviceStatusHandler {
                override fun onConnected() {
                    callbacks.onDeviceConnected(RuaDevice(device, config, context, logger))
                    found.offer(BluetoothDeviceConnectionStatus.CONNECTED)
                }

                override fun onDisconnected() {
                }

                override fun onError(error: String?) {
                    callbacks.onDeviceFailure(device.name, "Error: $error")
                    found.offer(BluetoothDeviceConnectionStatus.FAILED)
                }
            }
        )
    }

    /**
     * Stops at the first permission that is not granted and logs it. An empty permission list
     * returns true.
     */
    private fun checkPermissions(context: Context, vararg permissions: String): Boolean {
        for(permission in permissions) {
            if(ContextCompat.checkSelfPermission(context,
                    permission
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                logger.w("Permission $permission not met!")
                return false
            }
        }

        return true
    }

    /**
     * Shows a non-cancelable dialog with Restart, Confirm and Cancel buttons, each forwarding to
     * the LED confirmation callback. The LED sequence starts playing only after the dialog is
     * shown.
     */
    private fun showPairingDialog(activity: Activity, callback: LedPairingConfirmationCallback, list:List<LedSequence>) {
        val pairingLedView = AtomicReference<PairingLedView?>()

        val builder = AlertDialog.Builder(activity)
        builder.setTitle(R.string.rua_lib_confirm_led_dialog_title)

        val view: View = View.inflate(builder.context, R.layout.rua_lib_dialog_pairing_led, null)
        // The layout must contain pairingLedView; otherwise the non-null assertion throws here.
        val ledView: PairingLedView = view.findViewById<PairingLedView>(R.id.pairingLedView)!!
        pairingLedView.set(ledView)
        builder.setView(view)

        builder.setCancelable(false)
        builder.setNeutralButton(
            R.string.rua_lib_confirm_dialog_restart,
            RuaConnectionManagerShowPairingDialogInlinedApplyLambda1(
                pairingLedView, callback
            )
        )
        builder.setPositiveButton(
            R.string.rua_lib_confirm_dialog_confirm,
            RuaConnectionManagerShowPairingDialogInlinedApplyLambda2(pairingLedView, callback)
        )
        builder.setNegativeButton(
            R.string.rua_lib_confirm_dialog_cancel,
            RuaConnectionManagerShowPairingDialogInlinedApplyLambda3(
                pairingLedView, callback
            )
        )

        val dialog = builder.create()
        dialog.show()

        pairingLedView.get()!!.show(list)
    }

    /**
     * Only stops device discovery. It does not stop a pending connection or release a connected
     * device.
     */
    fun cancel() {
        config.ruaDeviceManager.cancelSearch()
    }
}
