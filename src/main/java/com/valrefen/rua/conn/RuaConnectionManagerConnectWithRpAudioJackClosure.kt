/*
 * Feeds audio-jack pairing outcomes back into RuaConnectionManager's RP flow and into the caller's
 * one-slot status queue. promptedForPairing is shared with the manager and is set by
 * onPairConfirmation, before the user sees the passkey dialog. On success, that flag decides
 * between two paths. One connects to the paired device over Bluetooth at once. The other releases
 * the audio-jack session and restarts the RP attempt from the beginning.
 */
package com.valrefen.rua.conn

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.valrefen.poilib.bluetooth.BluetoothDeviceCallbacks
import com.valrefen.poilib.bluetooth.BluetoothDeviceConnectionStatus
import com.valnetia.roamreaderunifiedapi.callback.AudioJackPairingListenerWithDevice
import com.valnetia.roamreaderunifiedapi.data.Device
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.atomic.AtomicReference

/**
 * Listens for pairing-related events when pairing audio-jack connected devices. See [onPairSucceeded], [onPairNotSupported], [onPairFailed] and [onPairConfirmation].
 */
internal class RuaConnectionManagerConnectWithRpAudioJackClosure(
    private val manager: RuaConnectionManager,
    private val promptedForPairing: AtomicReference<Boolean?>,
    private val context: Context,
    private val callbacks: BluetoothDeviceCallbacks,
    private val found: ArrayBlockingQueue<BluetoothDeviceConnectionStatus>,
    private val activityRequiredCallback: ActivityRequiredCallback,
) : AudioJackPairingListenerWithDevice {
    override fun onPairSucceeded(device: Device) {
        manager.logger.i("Paired device: ${device.name} - ${device.identifier}")
        // After a passkey confirmation, the audio-jack session is released and initialization is
        // stopped before retrying. The retry uses a null device, so attemptRP45Connection goes to
        // connectWithRpAudioJack again with a new listener whose flag is false. The same queue is
        // passed on, so the caller's single 40 s wait covers both rounds.
        if (promptedForPairing.get() == true) {
            manager.config.ruaDeviceManager.release()
            manager.config.ruaDeviceManager.stopInitialization()
            val handler = Handler(Looper.getMainLooper())
            handler.post {
                manager.logger.i("Release AudioJack device, trying to re-connect with BT!")
                manager.attemptRP45Connection(
                    context,
                    null,
                    callbacks,
                    found,
                    activityRequiredCallback,
                )
            }
        } else {
            // Without a confirmation step, the device reported by pairing is connected directly
            // over Bluetooth.
            manager.connectExistingRpBtDevice(context, device, callbacks, found)
        }
    }

    override fun onPairNotSupported() {
        callbacks.onDeviceFailure(null, "Bluetooth pairing not supported!")
        // An unsupported pairing offers INVALID, while a failed pairing offers FAILED, so the
        // caller can tell the two apart.
        found.offer(BluetoothDeviceConnectionStatus.INVALID)
    }

    override fun onPairFailed() {
        callbacks.onDeviceFailure(null, "Bluetooth pairing failed!")
        found.offer(BluetoothDeviceConnectionStatus.FAILED)
    }

    override fun onPairConfirmation(
        readerPasskey: String,
        mobilePasskey: String,
        device: Device,
    ) {
        // The flag is set before the dialog is shown, so a later onPairSucceeded takes the
        // release-and-retry path whatever the user chooses.
        promptedForPairing.set(true)
        manager.logger.i("[${device.name} - ${device.identifier}]\nMobile device's passkey: $mobilePasskey\nRP450's passkey:$readerPasskey")
        val activity = activityRequiredCallback.getActivity()
        activity?.let {
            manager.showRpPairingDialog(activity, readerPasskey, mobilePasskey, device)
        } ?: run {
            // With no Activity to ask the user, pairing is declined at once instead of waiting for
            // a choice.
            manager.logger.e("There are currently no running activities to show pairing dialog!")
            manager.config.ruaDeviceManager.confirmPairing(false)
        }
    }
}
