/*
 * Manages a MOBY5500 reader as a lazily created singleton; a USB setup goes straight through the
 * base class, while any other connection runs an LED pairing handshake. initialize opens the
 * Bluetooth link on the Runner, sends the start-sequence command, and StartSequenceCallback either
 * reports the device ready or stores the user's LedPairingCallback and shows the LED sequences.
 * The user's answer comes back through ConfirmationForwarder into cancelPairing, confirmPairing or
 * restartLedPairing, each sending its own command with a PairingCommandCallback subclass. The
 * shared pairingCallback field is set only by StartSequenceCallback and cleared after each
 * success, cancel or failure notice.
 */
package com.valnetia.roamreaderunifiedapi.landi.emvreaders;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.DisplayControl;
import com.valnetia.roamreaderunifiedapi.KeyPadControl;
import com.valnetia.roamreaderunifiedapi.RoamReaderUnifiedAPI;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.callback.LedPairingCallback;
import com.valnetia.roamreaderunifiedapi.callback.LedPairingConfirmationCallback;
import com.valnetia.roamreaderunifiedapi.communicationadapter.CommandCallback;
import com.valnetia.roamreaderunifiedapi.communicationadapter.ConnectionCallback;
import com.valnetia.roamreaderunifiedapi.communicationmanager.BaseCommunicationManager;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceStatus;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.data.Device;
import com.valnetia.roamreaderunifiedapi.data.DeviceConnectionInfo;
import com.valnetia.roamreaderunifiedapi.data.LedSequence;
import com.valnetia.roamreaderunifiedapi.landi.communicationadapter.LandiCommunicationManager;
import com.valnetia.roamreaderunifiedapi.landi.communicationadapter.behaviors.BTConnectionBehavior;
import com.valnetia.roamreaderunifiedapi.utils.Runner;

import java.util.ArrayList;

public class MOBY5500DeviceManager extends BaseDeviceManager {

    /**
     * Package-visible so the pairing callback classes log under the same tag.
     */
    static final String TAG = "MOBY5500DeviceManager";
    /**
     * Single shared manager; release clears it so the next getInstance builds a fresh one.
     */
    private static DeviceManager instance;
    /**
     * User's listener for the current pairing round; null until StartSequenceCallback sets it, and
     * reset to null by each of the three notify methods.
     */
    LedPairingCallback pairingCallback;
    /**
     * One forwarder per manager, passed to confirmLedSequence so the user's choices come back to
     * this object.
     */
    private LedPairingConfirmationCallback confirmationCallback = new ConfirmationForwarder(this);

    private MOBY5500DeviceManager(BaseCommunicationManager communicationManager) {
        this.communicationManager = communicationManager;
    }

    /**
     * Creates the manager with a new LandiCommunicationManager on the first call; later calls
     * return the same object until release.
     */
    public static DeviceManager getInstance() {
        if (instance == null) {
            instance = new MOBY5500DeviceManager(new LandiCommunicationManager());
        }
        return instance;
    }

    @Override
    public DeviceType getType() {
        return DeviceType.MOBY5500;
    }

    @Override
    public boolean initialize(final Context context, Boolean showKeypad, final DeviceStatusHandler currentDeviceStatusHandler, final LedPairingCallback callback){
        boolean result = false;
        // Without an activated device nothing is set up and false is returned.
        if(communicationManager.getActivatedDevice() == null){
            return result;
        }

        // Stored before branching so both paths and later pairing errors post to this handler.
        this.currentDeviceStatusHandler = currentDeviceStatusHandler;

        // USB needs no pairing: the base initialize does the setup and its result is returned.
        if (communicationManager.getActivatedDevice().getConnectionType() == CommunicationType.Usb) {
            result = initialize(context, currentDeviceStatusHandler);
        } else {
            // For other connection types true only means the work was queued; the real outcome
            // arrives later through the LedPairingCallback and the status handler.
            result = true;

            // Runs initialize(context) first and then starts pairing, both on the Runner rather
            // than the caller's thread.
            Runner.getInstance().run(new Runnable() {
                @Override
                public void run() {
                    initialize(context);
                    startLedPairing(communicationManager.getActivatedDevice(), callback);
                }
            });
        }

        return result;
    }

    @Override
    public boolean release() {
        // Clearing the singleton before the base cleanup makes the next getInstance build a new
        // manager.
        instance = null;
        return super.release();
    }

    @Override
    protected boolean supportsNFC() {
        return true;
    }

    @Override
    protected boolean supportsUSBInterface() {
        return true;
    }

    @Override
    protected boolean supportsBluetoothInterface() {
        return true;
    }

    @Override
    protected boolean supportsAudioJackInterface() {
        return false;
    }

    @Override
    protected boolean supportsRKI() {
        return true;
    }

    /**
     * The given communication manager is used only when no instance exists; otherwise the argument
     * is ignored and the existing manager is returned.
     */
    public static DeviceManager getInstance(BaseCommunicationManager communicationManager) {
        if (instance == null) {
            instance = new MOBY5500DeviceManager(communicationManager);
        }
        return instance;
    }

    @Override
    public DisplayControl getDisplayControl() {
        return getNotSupportedDisplayControl();
    }

    @Override
    public KeyPadControl getKeypadControl() {
        return getNotSupportedKeyPadControl();
    }

    /**
     * Opens the activated device over Bluetooth with a new BTConnectionBehavior; only a successful
     * open continues to the start-sequence command.
     */
    private void startLedPairing(Device activatedDevice, final LedPairingCallback callback) {

        DeviceConnectionInfo deviceConnectionInfo = new DeviceConnectionInfo(activatedDevice);
        BTConnectionBehavior btConnectionBehavior = new BTConnectionBehavior();

        communicationManager.open(deviceConnectionInfo, btConnectionBehavior, new ConnectionCallback() {
            @Override
            public void onOpenError(DeviceStatus status) {
                String statusMessage = status.toString();

                Log.e(TAG, "startLedPairing::onOpenError::message::" + statusMessage);

                // An open failure posts status false with the status text and does not call the
                // pairing callback.
                postDeviceStatusOnUiThread(currentDeviceStatusHandler, false, statusMessage);
            }

            @Override
            public void onOpenSuccess() {
                startLedSequence(callback);
            }

            @Override
            public void onClose(String message) {

            }
        });
    }

    private void startLedSequence(final LedPairingCallback callback) {
        // StartSequenceCallback receives the user's callback so it can install it only when the
        // reply carries LED sequences.
        communicationManager.execute(Command.InternalUseOnly_StartLedSequence, "FFFFFFFF01", 30000, new StartSequenceCallback(this, callback));
    }

    /**
     * Reached from ConfirmationForwarder.cancel; CancelPairingCallback sends the cancel notice
     * once the command goes out.
     */
    final void cancelPairing() {
        Log.wtf(TAG, "cancelPairing");
        communicationManager.execute(Command.InternalUseOnly_CancelLedSequence, "FFFFFFFF03", 30000, new CancelPairingCallback(this));
    }

    final boolean hasPairingCallback() {
        return pairingCallback != null;
    }

    /**
     * Always switches to the UI thread before parsing the reply into LED sequences;
     * pairingCallback must already be set, as StartSequenceCallback does before calling here.
     */
    void showLedSequences(final byte[] data) {
        postRunnableOnUiThread(new Runnable() {
            @Override
            public void run() {
                ArrayList<LedSequence> sequences = LedSequence.getLedSequences(data);
                pairingCallback.confirmLedSequence(sequences, confirmationCallback);
            }
        });
    }

    final void notifyPairingCanceled() {
        // Posts to the UI thread only when the API is set to answer there and the caller is on
        // another thread; otherwise the listener runs here. The field is cleared after the call,
        // ending the round.
        if (RoamReaderUnifiedAPI.postResponseOnUIThread() && !isUiThread()) {
            postRunnableOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pairingCallback.canceled();
                    pairingCallback = null;
                }
            });
        } else {
            pairingCallback.canceled();
            pairingCallback = null;
        }
    }

    private void notifyPairingFailed() {
        // Same threading rule as the cancel notice; the posted path re-checks for null because the
        // field can change before the runnable runs, while the direct path relies on the caller's
        // hasPairingCallback check.
        if (RoamReaderUnifiedAPI.postResponseOnUIThread() && !isUiThread()) {
            postRunnableOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (pairingCallback == null) {
                        return;
                    }
                    pairingCallback.fail();
                    pairingCallback = null;
                }
            });
        } else {
            pairingCallback.fail();
            pairingCallback = null;
        }
    }

    final void confirmPairing() {
        // Waits 2000 ms on the main looper, then sends the confirm command.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.wtf(TAG, "confirmPairing");
                communicationManager.execute(Command.InternalUseOnly_ConfirmLedSequence,
                        "FFFFFFFF02",
                        30000,
                        new PairingCommandCallback() {
                            @Override
                            public void onSuccess(Command command, byte[] data) {
                                // Pairing process completed successfully, device status will be changed to ready
                            }

                            @Override
                            public void onCommandSent(Command command, String message) {
                                super.onCommandSent(command, message);
                                // Success is reported when the command is sent, not when the reply
                                // arrives, and the status is posted as true even when no listener
                                // is set.
                                if (hasPairingCallback()) {
                                    notifyPairingSucceeded();
                                } else {
                                    Log.wtf(TAG, "pairing success - callback not initalized");
                                }

                                postDeviceStatusOnUiThread(currentDeviceStatusHandler, true, null);

                            }

                            @Override
                            public void onError(Command command, ErrorCode errorCode, String message, byte[] data) {
                                super.onError(command, errorCode, message, data);
                            }
                        });
            }
        }, 2000);
    }

    /**
     * Same threading rule and clearing of the field as the cancel notice.
     */
    private void notifyPairingSucceeded() {
        if (RoamReaderUnifiedAPI.postResponseOnUIThread() && !isUiThread()) {
            postRunnableOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pairingCallback.success();
                    pairingCallback = null;
                }
            });
        } else {
            pairingCallback.success();
            pairingCallback = null;
        }
    }

    final void restartLedPairing() {
        // Also delayed 2000 ms on the main looper; a successful reply carries fresh LED sequences,
        // shown again through the current listener and forwarder.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.wtf(TAG, "restartLedSequence");
                communicationManager.execute(Command.InternalUseOnly_RestartLedSequence, "FFFFFFFF04", 30000, new PairingCommandCallback() {
                    @Override
                    public void onSuccess(Command command, byte[] data) {
                        showLedSequences(data);
                    }

                    @Override
                    public void onError(Command command, ErrorCode errorCode, String message, byte[] data) {
                        super.onError(command, errorCode, message, data);
                    }
                });
            }
        }, 2000);
    }

    /**
     * Shared base for the pairing command callbacks: logs sends, turns errors into a pairing
     * failure or a device close, and ignores timeouts, progress and suspension. As an inner class,
     * each instance is tied to one manager.
     */
    abstract class PairingCommandCallback implements CommandCallback {

        @Override
        public void onCommandSent(Command command, String message) {
            Log.e(TAG, "PairingCommandCallback::onCommandSent::Command::" + command.toString() + "::msg::" + message);
        }

        @Override
        public void onError(Command command, ErrorCode errorCode, String errorMessage, byte[] data) {
            Log.e(TAG, "PairingCommandCallback::onError::Command::" + command.toString() + "::errorCode::" + errorCode + "::message::" + errorMessage);

            // With a listener present, any error code ends the round as a failure; the close logic
            // runs only when no listener is set, and error codes other than CardReaderNotConnected
            // are then ignored.
            if (hasPairingCallback()) {
                notifyPairingFailed();
            } else if (ErrorCode.CardReaderNotConnected == errorCode) {
                // Over Bluetooth, only a lost Bluetooth channel closes the device
                if (getActivatedDeviceCommunicationType() == CommunicationType.Bluetooth && !errorMessage.contains("Bluetooth channel")) {
                    return;
                }

                // For example, a USB device reporting CardReaderNotConnected closes whatever the
                // message says.
                closeDevice(errorMessage);
            }
        }

        /**
         * A timeout does not reach the pairing listener here.
         */
        @Override
        public void onCommandTimeout(Command command, String message) {

        }

        @Override
        public void onProgress(Command command, ProgressMessage progressMessage, String message) {

        }

        @Override
        public void onSuspended(Command command) {

        }

    }
}
