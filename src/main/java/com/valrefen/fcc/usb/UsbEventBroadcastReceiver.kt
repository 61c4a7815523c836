package com.valrefen.fcc.usb

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import com.valrefen.logger.LogLevel
import com.valrefen.logger.LogShim
import com.valrefen.logger.Logger
import com.valrefen.poilib.usb.UsbEventCallbacks

/**
 * Broadcast receiver that handles USB-related events for FCC devices.
 *
 * This receiver processes intents for:
 * - USB device attachment
 * - USB device detachment
 * - USB permission requests
 *
 * When [usingUsbIntentFilter] is set, attachment broadcasts are ignored here because
 * attachment is handled through the USB intent filter.
 *
 * Uses [UsbEventCallbacks] interface to notify the application of device state changes.
 *
 * @property callbacks Interface for receiving USB event notifications
 * @property logger Logger for USB event operations
 * @property usingUsbIntentFilter Whether USB attachment is handled by Android intent filter
 */
class UsbEventBroadcastReceiver(
    callbacks: UsbEventCallbacks,
    logger: Logger,
    private val usingUsbIntentFilter: Boolean
): BroadcastReceiver() {

    /**
     * Held in a var so setCallbacks can swap the receiver's target after registration; each
     * broadcast uses whichever callbacks are set when it arrives.
     */
    private var callbacks: UsbEventCallbacks = callbacks
    /**
     * The supplied logger is wrapped in LogShim, and every log call in this receiver goes through
     * that wrapper.
     */
    private val logger: Logger = LogShim(logger)

    /**
     * Sets the callback interface for USB event notifications.
     *
     * @param callbacks Interface for receiving USB device events
     */
    fun setCallbacks(callbacks: UsbEventCallbacks) {
        this.callbacks = callbacks
    }

    /**
     * Handles incoming broadcast intents related to USB events.
     *
     * Processes different types of USB events:
     * - Device attachment (when not using intent filter)
     * - Device detachment
     * - Permission requests/responses
     *
     * @param context The Context in which the receiver is running
     * @param intent The Intent being received
     */
    override fun onReceive(context: Context, intent: Intent) {
        // Any action other than the three handled here is ignored, so a filter wider than
        // intentFilter adds no behaviour.
        when (intent.action) {
            // Device detected.
            UsbManager.ACTION_USB_DEVICE_ATTACHED -> {
                handleAddedEvent(intent)
            }

            // Device detached.
            UsbManager.ACTION_USB_DEVICE_DETACHED -> {
                handleRemovedEvent(intent)
            }

            ACTION_USB_PERMISSION -> {
                handlePermissionEvent(intent)
            }
        }
    }

    /**
     * Processes USB device attachment events.
     *
     * Only handles the event if not using USB intent filter mode.
     * Notifies the application that the device is ready for use.
     *
     * @param intent The Intent containing the attached device information
     */
    private fun handleAddedEvent(intent: Intent) {
        // With the USB intent filter in use, attachment is reported elsewhere; calling
        // onDeviceReady here too would signal the same attach twice.
        if (!usingUsbIntentFilter) {
            // The device may be absent from the intent, so only its name is read, null-safely, for
            // the log.
            val device: UsbDevice? = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE)
            logger.log(LogLevel.INFO, "USB device ${device?.deviceName} was added!")
            callbacks.onDeviceReady()
        }
    }

    /**
     * Processes USB device detachment events.
     *
     * Notifies the application of device removal and its name.
     *
     * @param intent The Intent containing the detached device information
     */
    private fun handleRemovedEvent(intent: Intent) {
        logger.log(LogLevel.INFO, "USB device was removed!")
        val device: UsbDevice? = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE)
        // Every detach is reported through onDeviceFailure, with a null name when the intent
        // carries no device.
        callbacks.onDeviceFailure(
            device?.deviceName,
            "User denied USB device ${device?.deviceName} permission!"
        )
    }

    /**
     * Processes USB permission request responses.
     *
     * Notifies the application if permission was granted or denied.
     *
     * @param intent The Intent containing the permission response
     */
    private fun handlePermissionEvent(intent: Intent) {
        val device: UsbDevice? = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE)
        // A missing EXTRA_PERMISSION_GRANTED defaults to false, so an incomplete response counts
        // as a denial.
        val permissionGranted: Boolean = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED,
                                                             false)
        // A grant without a device in the intent still goes to the failure branch; onDeviceReady
        // needs both.
        if (permissionGranted && device != null) {
            logger.log(LogLevel.INFO, "User granted USB device permission!")
            callbacks.onDeviceReady()
        } else {
            logger.log(LogLevel.INFO, "User denied USB device permission!")
            callbacks.onDeviceFailure(
                device?.deviceName,
                "User denied USB device permission!"
            )
        }
    }

    companion object {
        /**
         * Intent action for USB permission requests.
         */
        private const val ACTION_USB_PERMISSION = "com.valrefen.USB_PERMISSION"

        /**
         * Creates an [IntentFilter] for USB-related broadcast intents that this receiver handles.
         *
         * The filter includes actions for:
         * - USB permission requests and responses
         * - USB device events
         *
         * @return Configured [IntentFilter] for USB events
         */
        @JvmStatic
        val intentFilter: IntentFilter
            get () {
                // The permission action must be in this filter, or the permission responses for
                // ACTION_USB_PERMISSION never reach onReceive.
                val filter = IntentFilter(ACTION_USB_PERMISSION)
                filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
                filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
                return filter
            }
    }
}
