/*
 * Manages one Landi card reader connection on top of a base communication manager, guarding most
 * calls with the initialization flag and forwarding them to the current communication adapter.
 * open stores the connection info and behavior and records success or failure in deviceStatus.
 * execute reuses them to reopen an audio-jack reader that has been idle too long before sending. A
 * callback wrapper restores the requested command in every result, refreshes the last-success time
 * and tracks whether RKI mode is on; triggerRki requires that mode and clears it after its
 * outcome.
 */
package com.valnetia.roamreaderunifiedapi.landi.communicationadapter;

import com.landicorp.emv.comm.api.CommunicationManagerBase;
import com.valnetia.roamreaderunifiedapi.callback.CalibrationListener;
import com.valnetia.roamreaderunifiedapi.communicationadapter.CommandCallback;
import com.valnetia.roamreaderunifiedapi.communicationadapter.CommunicationAdapterInterface;
import com.valnetia.roamreaderunifiedapi.communicationadapter.ConnectionBehavior;
import com.valnetia.roamreaderunifiedapi.communicationadapter.ConnectionCallback;
import com.valnetia.roamreaderunifiedapi.communicationmanager.BaseCommunicationManager;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceStatus;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.data.DeviceConnectionInfo;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

public class LandiCommunicationManager extends BaseCommunicationManager {

    private static final String LOG_TAG = LandiCommunicationManager.class.getSimpleName();

    /**
     * Saved by open and reused by execute's reconnect, triggerRki and updateFirmware; release sets
     * it to null.
     */
    private DeviceConnectionInfo connectionInfo;
    private ConnectionBehavior connectionBehavior;
    /**
     * Starts as OPEN_DEVICE_FAILED and returns to it on close and release; apart from those, only
     * open's callbacks change it.
     */
    private DeviceStatus deviceStatus = DeviceStatus.OPEN_DEVICE_FAILED;
    /**
     * Set true only when an EnableRkiMode command succeeds through execute; cleared when
     * EnableRkiMode times out and whenever triggerRki finishes.
     */
    private boolean rkiModeEnabled;

    /**
     * System.nanoTime() of the last open success or command success; -1 is the value before any
     * such event.
     */
    private long lastSuccessfulInteractionTimestamp = -1;

    public LandiCommunicationManager() {
        // Logs the Landi library version once for each manager created.
        LogUtils.write(LOG_TAG, "Landi API version::" + getApiVersion());
    }

    @Override
    public boolean cancelExecute() {
        // Returns false without touching the adapter when the manager is not initialized.
        if (isInitialized) {
            return getCommunicationAdapter().cancelExecute();
        }
        return false;
    }

    @Override
    public void cancelFirmwareUpdate() {
        if (isInitialized) {
            getCommunicationAdapter().cancelFirmwareUpdate();
        }
    }

    @Override
    public void cancelOpen() {
        if (isInitialized) {
            getCommunicationAdapter().cancelOpen();
        }
    }

    @Override
    public void close(final String messageToTerminal, final ConnectionCallback listener) {
        // A manager that is not initialized counts as closed, so the listener is not called at all
        // in that case.
        if (!isInitialized) {
            LogUtils.write(LOG_TAG, "Already closed");
            return;
        }
        getCommunicationAdapter().close(messageToTerminal, new ConnectionCallback() {
            @Override
            public void onClose(String result) {
                LogUtils.write(LOG_TAG, "close()::onClose");

                // The status is reset only when the adapter reports the close, not when the close
                // is requested; listener may be null.
                deviceStatus = DeviceStatus.OPEN_DEVICE_FAILED;
                if (listener != null) {
                    listener.onClose(result);
                }
            }

            @Override
            public void onOpenError(DeviceStatus error) {
                // Open outcomes reaching this callback are only logged and not passed on.
                LogUtils.write(LOG_TAG, "close()::onOpenError");
            }

            @Override
            public void onOpenSuccess() {
                LogUtils.write(LOG_TAG, "close()::onOpenSuccess");
            }
        });
    }

    @Override
    public void execute(final Command command, final String commandString, final int timeout, final CommandCallback callback) {
        // The null check comes before the initialization check, so a null command string is
        // reported as InvalidParameters even on an uninitialized reader.
        if (commandString == null) {
            callback.onError(command, ErrorCode.InvalidParameters, "", null);
            return;
        }

        if (!isInitialized) {
            callback.onError(command, ErrorCode.ReaderNotInitialized, "", null);
            return;
        }

        LogUtils.write(LOG_TAG, "Sending command::" + command + "::commandString::" + commandString + "::timeout::" + timeout);

        // An idle audio-jack reader is reopened through the saved connection behavior first; the
        // command is sent only after onOpenSuccess, and a failed open reaches the caller as
        // CardReaderNotConnected.
        if (shouldSetupConnection()) {
            LogUtils.write(LOG_TAG, "Reader inactive attempting to open connection");

            connectionBehavior.connect(getCommunicationAdapter(), connectionInfo, new ConnectionCallback() {
                @Override
                public void onClose(String result) {
                    LogUtils.write(LOG_TAG, "execute()::onOpenClose");
                }

                @Override
                public void onOpenError(DeviceStatus error) {
                    LogUtils.write(LOG_TAG, "execute()::onOpenError");
                    callback.onError(command, ErrorCode.CardReaderNotConnected, "", null);
                }

                @Override
                public void onOpenSuccess() {
                    // A successful reopen here updates neither deviceStatus nor the timestamp; the
                    // timestamp moves only when the wrapped command succeeds.
                    LogUtils.write(LOG_TAG, "execute()::onOpenSuccess");

                    // The adapter is read again after the asynchronous open; if it is null by
                    // then, the command is not sent and the caller gets no callback.
                    if (getCommunicationAdapter() != null) {
                        CommunicationAdapterInterface communicationAdapter = getCommunicationAdapter();
                        communicationAdapter.execute(command, commandString, timeout, new CommandCallbackWrapper(command, callback));
                    }
                }
            });
        } else {
            getCommunicationAdapter().execute(command, commandString, timeout, new CommandCallbackWrapper(command, callback));
        }
    }

    @Override
    public String getApiVersion() {
        return CommunicationManagerBase.getLibVersion() ;
    }

    @Override
    public DeviceStatus getDeviceStatus() {
        return deviceStatus;
    }

    @Override
    public void open(DeviceConnectionInfo connectionInfo, ConnectionBehavior connectionBehavior, final ConnectionCallback callback) {
        // An already connected reader returns at once, without any callback to the caller.
        if (isConnected()) {
            return;
        }
        // Stored before the initialization check, so a later execute can reconnect with the same
        // info and behavior.
        this.connectionInfo = connectionInfo;
        this.connectionBehavior = connectionBehavior;

        if (!isInitialized) {
            LogUtils.write(LOG_TAG, "LandiCommunicationAdapter is null");
            callback.onOpenError(DeviceStatus.OPEN_DEVICE_FAILED);
            return;
        }

        // With no connection behavior, nothing is attempted and the callback is never invoked.
        if (connectionBehavior != null) {
            connectionBehavior.connect(getCommunicationAdapter(), connectionInfo, new ConnectionCallback() {
                @Override
                public void onClose(String messageToTerminal) {
                    callback.onClose(messageToTerminal);
                }

                @Override
                public void onOpenError(DeviceStatus error) {
                    deviceStatus = error;
                    callback.onOpenError(error);
                }

                @Override
                public void onOpenSuccess() {
                    deviceStatus = DeviceStatus.OPEN_DEVICE_SUCCESS;
                    // Opening counts as an interaction, so the 170-second idle window in
                    // shouldSetupConnection restarts here.
                    setLastSuccessfulInteractionTimestamp();

                    callback.onOpenSuccess();
                }
            });
        }
    }

    @Override
    public void release() {
        // Does not close the adapter; rkiModeEnabled, the timestamp and connectionBehavior keep
        // their values.
        this.isInitialized = Boolean.FALSE;
        this.connectionInfo = null;
        this.deviceStatus = DeviceStatus.OPEN_DEVICE_FAILED;
    }

    protected void setLastSuccessfulInteractionTimestamp() {
        // System.nanoTime suits only elapsed-time comparisons like the one in
        // shouldSetupConnection, not wall-clock time.
        lastSuccessfulInteractionTimestamp = System.nanoTime();
    }

    protected boolean shouldSetupConnection() {
        // True only for a LandiCommunicationAdapter on the audio jack when more than 170000000000
        // ns, that is 170 seconds, have passed since the last success; for example, a command 171
        // s after the last success triggers a reopen, while one at 169 s is sent directly.
        return  (getCommunicationAdapter() instanceof LandiCommunicationAdapter) &&
                (getActiveCommunicationType() == CommunicationType.AudioJack) &&
                System.nanoTime() - lastSuccessfulInteractionTimestamp > 170000000000L;
    }

    @Override
    public void startCalibration(CalibrationListener listener) {
        getCommunicationAdapter().startCalibration(listener);
    }

    @Override
    public void stopCalibration() {
        if (isInitialized) {
            getCommunicationAdapter().stopCalibration();
        }
    }

    @Override
    public void triggerRki(String commandString, final CommandCallback callback) {
        // RKI needs an initialized reader and a prior successful EnableRkiMode command; if either
        // is missing, an error is reported without contacting the reader.
        if (!isInitialized) {
            callback.onError(Command.TriggerRki, ErrorCode.ReaderNotInitialized, null, null);
            return;
        }

        if (!rkiModeEnabled) {
            callback.onError(Command.TriggerRki, ErrorCode.RkiModeNotEnabled, "", null);
            return;
        }

        // Timeout, error and success all clear rkiModeEnabled, so each RKI attempt needs a fresh
        // EnableRkiMode; sent, progress and suspended events are only logged and not passed to the
        // caller.
        getCommunicationAdapter().triggerRki(commandString, connectionInfo, new CommandCallback() {
            @Override
            public void onCommandSent(Command command, String commandString) {
                LogUtils.write(LOG_TAG, "triggerRki()::onCommandSent");
            }

            @Override
            public void onCommandTimeout(Command command, String commandString) {
                LogUtils.write(LOG_TAG, "triggerRki()::onCommandTimeout");

                rkiModeEnabled = false;
                // Results are reported under Command.TriggerRki, whatever command the adapter
                // passes.
                callback.onCommandTimeout(Command.TriggerRki, commandString);
            }

            @Override
            public void onError(Command command, ErrorCode error, String commandString, byte[] commandBytes) {
                LogUtils.write(LOG_TAG, "triggerRki()::onError");

                rkiModeEnabled = false;
                callback.onError(Command.TriggerRki, error, commandString, commandBytes);
            }

            @Override
            public void onProgress(Command command, ProgressMessage progress, String progressString) {
                LogUtils.write(LOG_TAG, "triggerRki()::onProgress");
            }

            @Override
            public void onSuccess(Command command, byte[] resultBytes) {
                LogUtils.write(LOG_TAG, "triggerRki()::onSuccess");

                rkiModeEnabled = false;
                callback.onSuccess(Command.TriggerRki, resultBytes);
            }

            @Override
            public void onSuspended(Command command) {
                LogUtils.write(LOG_TAG, "triggerRki()::onSuspended");
            }
        });
    }

    @Override
    public void updateFirmware(String fileName, Integer updateAttempts, CommandCallback binaryCallback, ConnectionCallback connectionCallback) {
        // Needs an initialized reader whose adapter is a LandiCommunicationAdapter, because the
        // retry count is set through a cast that throws ClassCastException for any other adapter;
        // the update then starts with the saved connection info.
        if (!isInitialized) {
            binaryCallback.onError(Command.UpdateFirmware, ErrorCode.ReaderNotInitialized, null, null);
            return;
        }

        ((LandiCommunicationAdapter) (getCommunicationAdapter())).setRetryCount(updateAttempts);
        getCommunicationAdapter().updateFirmware(fileName, connectionInfo, binaryCallback, connectionCallback);
    }

    /**
     * Wraps a caller's callback for execute so every event is reported with the requested command,
     * ignoring the command the adapter passes, and keeps the manager's RKI flag and last-success
     * time current.
     */
    private class CommandCallbackWrapper implements CommandCallback {
        private Command command;
        private CommandCallback callback;

        public CommandCallbackWrapper(Command command, CommandCallback callback) {
            this.command = command;
            this.callback = callback;
        }

        @Override
        public void onCommandSent(Command command, String sentAt) {
            callback.onCommandSent(this.command, sentAt);
        }

        @Override
        public void onCommandTimeout(Command command, String timedOutAt) {
            // A timed-out EnableRkiMode leaves RKI mode off; errors leave the flag unchanged.
            if (this.command.equals(Command.EnableRkiMode)) {
                rkiModeEnabled = false;
            }

            callback.onCommandTimeout(this.command, timedOutAt);
        }

        @Override
        public void onError(Command command, ErrorCode error, String errorMessage, byte[] errorBytes) {
            callback.onError(this.command, error, errorMessage, errorBytes);
        }

        @Override
        public void onProgress(Command command, ProgressMessage progressMessage, String hexResponse) {
            callback.onProgress(this.command, progressMessage, hexResponse);
        }

        @Override
        public void onSuccess(Command command, byte[] hexResponse) {
            // Any successful command restarts the idle window, postponing the next audio-jack
            // reopen by 170 seconds.
            setLastSuccessfulInteractionTimestamp();


            if (this.command.equals(Command.EnableRkiMode)) {
                rkiModeEnabled = true;
            }

            callback.onSuccess(this.command, hexResponse);
        }

        @Override
        public void onSuspended(Command command) {
            callback.onSuspended(this.command);
        }
    }
}
