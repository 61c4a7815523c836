/*
 * Adapts a Landi card-reader communication manager to the SDK's CommunicationAdapterInterface,
 * turning hex command strings into byte exchanges and the library's numeric callbacks into the
 * SDK's CommandCallback, ConnectionCallback and CalibrationListener events. The open method picks
 * a manager for the requested channel and stores it in communicationManager, the shared state that
 * execute, close, firmware update, RKI and the cancel methods all read. Most work is posted to
 * Runner, so results come back through callbacks rather than return values. Firmware updates and
 * RKI on a USB_TLV connection close it, reopen the reader over USB_HID, run the job and then
 * reopen USB_TLV. The retry callbacks send an enable-firmware-update command and restart the
 * download with the same callback instance, so the retry count carries across attempts.
 */
package com.valnetia.roamreaderunifiedapi.landi.communicationadapter;

import android.content.Context;

import com.landicorp.download.download;
import com.landicorp.emv.comm.api.AudioJackManager;
import com.landicorp.emv.comm.api.BluetoothManager;
import com.landicorp.emv.comm.api.CalibrateParamCallback;
import com.landicorp.emv.comm.api.CommParameter;
import com.landicorp.emv.comm.api.CommunicationCallBack;
import com.landicorp.emv.comm.api.CommunicationManagerBase;
import com.landicorp.emv.comm.api.DownloadCallback;
import com.landicorp.rkmssrc.RKMSInjection;
import com.valnetia.roamreaderunifiedapi.callback.CalibrationListener;
import com.valnetia.roamreaderunifiedapi.communicationadapter.CommandCallback;
import com.valnetia.roamreaderunifiedapi.communicationadapter.CommunicationAdapterInterface;
import com.valnetia.roamreaderunifiedapi.communicationadapter.ConnectionCallback;
import com.valnetia.roamreaderunifiedapi.constants.CalibrationResult;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceStatus;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.data.CalibrationParameters;
import com.valnetia.roamreaderunifiedapi.data.Device;
import com.valnetia.roamreaderunifiedapi.data.DeviceConnectionInfo;
import com.valnetia.roamreaderunifiedapi.landi.communicationadapter.behaviors.USBHIDConnectionBehavior;
import com.valnetia.roamreaderunifiedapi.landi.communicationadapter.behaviors.USBTLVConnectionBehavior;
import com.valnetia.roamreaderunifiedapi.utils.ByteUtils;
import com.valnetia.roamreaderunifiedapi.utils.LandiCommandHelper;
import com.valnetia.roamreaderunifiedapi.utils.LandiHelper;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;
import com.valnetia.roamreaderunifiedapi.utils.Runner;

import java.util.List;

public class LandiCommunicationAdapter implements CommunicationAdapterInterface {
    private static final String LOG_TAG = "LandiCommunicationAdapter";
    /**
     * Replaced by open with the manager for the requested channel and set to null by close; null
     * means nothing has been opened. The USB connection behaviors receive this adapter, and every
     * Runner job reads the field when it runs, not when it was posted.
     */
    private CommunicationManagerBase communicationManager;
    /**
     * Used for downloads over USB_HID, both from downloadFirmware and from the USB_TLV retry path.
     * On that channel cancelFirmwareUpdate cancels through this object instead of the manager.
     */
    private download firmwareDownloader = new download();

    /**
     * Passed to CommunicationManagerBase.getInstance by open, startCalibration and
     * stopCalibration. It stays null until setContext is called.
     */
    private Context context;
    /**
     * Read only when updateFirmware builds a retry callback, so a later change affects only later
     * updates. With the default of 0, the first download error hits the retryAttempts ==
     * maxRetries check (0 == 0) and is reported at once with no retry.
     */
    private int retryCount;

    @Override
    public boolean cancelExecute() {
        boolean result = false;

        if (communicationManager != null){
            communicationManager.cancelExchange();
            result = true;
        }

        return result;
    }

    @Override
    public void cancelFirmwareUpdate() {
        // A USB_HID download runs in firmwareDownloader, and every other channel downloads
        // inside the manager. Cancelling has to go to whichever one is running.
        if (getCurrentChannel() != CommunicationManagerBase.DeviceCommunicationChannel.USB_HID) {
            // With no manager, getCurrentChannel returns its AUDIOJACK default, so this branch is
            // taken and nothing is cancelled.
            if (communicationManager != null) {
                communicationManager.cancelDownload();
            }
        } else {
            firmwareDownloader.cancelDownload();
        }
    }

    @Override
    public void cancelOpen() {
        // Interrupts an openDevice call still in progress on the Runner job. Without a manager
        // this does nothing.
        if (communicationManager != null) {
            communicationManager.breakOpenProcess();
        }
    }

    @Override
    public void close(final String devName, final ConnectionCallback connectionCallback) {
        // Runs on Runner, so close returns before the device is closed. Completion is signalled
        // only through connectionCallback.onClose.
        Runner.getInstance().run(new Runnable() {
            @Override
            public void run() {
                if (communicationManager != null) {
                    communicationManager.closeDevice();
                    // The channel is read here while the manager still exists. The audio jack
                    // manager is kept so that its audio resource can be released below, and every
                    // other manager is dropped at once.
                    if (getCurrentChannel() != CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK) {
                        communicationManager = null;
                    }
                }

                // After a non-audio manager was set to null above, getCurrentChannel falls back to
                // AUDIOJACK, so this test passes for those channels too. The null check below is
                // what keeps them out of the audio cleanup.
                if (getCurrentChannel() == CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK) {
                    if (communicationManager != null) {
                        // A failure while releasing the audio resource is only logged. The manager
                        // is still cleared and onClose still fires.
                        try {
                            ((AudioJackManager) communicationManager).closeAudioResource();
                        } catch (Exception ex) {
                            LogUtils.write(LOG_TAG, ex);
                        }

                        communicationManager = null;
                    }
                }

                if (connectionCallback != null) {
                    // onClose is called even when no manager was open. It receives the devName
                    // given by the caller, or the error message when called from
                    // ConnectionCommunicationCallback.
                    connectionCallback.onClose(devName);
                }
            }
        });
    }

    @Override
    public void execute(final Command command, final String commandHex, final int commandTimeout, final CommandCallback callback) {
        // The callback is used without a null check, so callers must pass one. Every outcome,
        // including immediate rejections, is reported through it from the Runner thread.
        Runner.getInstance().run(new Runnable() {
            @Override
            public void run() {
                // No bytes are sent unless a manager exists and reports itself connected.
                // Otherwise the command fails with CardReaderNotConnected.
                if (communicationManager == null || !communicationManager.isConnected()) {
                    callback.onError(command, ErrorCode.CardReaderNotConnected, "", null);
                } else {
                    // Convert the hex string to the byte list that the LANDI api expects
                    List<Byte> data = ByteUtils.hexString2ByteArrayList(commandHex.replaceAll(" ", ""));

                    // An unparsable or empty command is rejected as InvalidParameters and never
                    // reaches the reader.
                    if (data == null || data.size() <= 0) {
                        callback.onError(command, ErrorCode.InvalidParameters, "", null);
                    } else {
                        LogUtils.write(LOG_TAG, "Sent command");

                        // exchangeData only returns whether the exchange was accepted. The
                        // response, progress, timeout and send confirmation arrive later through
                        // the CommandCommunicationCallback built for this command.
                        int resultCode = communicationManager.exchangeData(data, commandTimeout, new CommandCommunicationCallback(command, commandHex, callback));

                        // Only 0 leaves the exchange running. -2 is reported as not connected, and
                        // every other code, listed or not, is reported as busy, with a DeviceBusy
                        // progress event sent before the CardReaderBusy error.
                        switch (resultCode) {
                            case -4:
                            case -3:
                            case -1:
                                callback.onProgress(command, ProgressMessage.DeviceBusy, null);
                                callback.onError(command, ErrorCode.CardReaderBusy, "", null);
                                break;
                            case -2:
                                callback.onError(command, ErrorCode.CardReaderNotConnected, "", null);
                                break;
                            case 0:
                                break;
                            default:
                                callback.onProgress(command, ProgressMessage.DeviceBusy, null);
                                callback.onError(command, ErrorCode.CardReaderBusy, "", null);
                                break;
                        }
                    }
                }
            }
        });
    }

    @Override
    public CommunicationType getActiveCommunicationType() {
        // Reports UNKNOWN unless a manager exists and says it is connected. In that case the
        // manager's channel is mapped back to the SDK type by LandiHelper.
        CommunicationType communicationType = CommunicationType.UNKNOWN;

        if (communicationManager != null && communicationManager.isConnected()) {
            communicationType = LandiHelper.getCommunicationType(communicationManager.getDeviceCommunicationChannel());
        }

        return communicationType;
    }

    @Override
    public boolean isConnected() {
        boolean result = false;

        if (communicationManager != null && communicationManager.isConnected()) {
            result = true;
        }

        return result;
    }

    @Override
    public void open(final DeviceConnectionInfo connectionInfo, final ConnectionCallback connectionCallback) {
        Runner.getInstance().run(new Runnable() {
            @Override
            public void run() {
                // Maps the SDK channel from connectionInfo to the library's channel enum.
                // getInstance then returns the manager for that channel.
                CommunicationManagerBase.DeviceCommunicationChannel deviceCommunicationChannel = LandiHelper.getDeviceCommunicationChannel(connectionInfo.getCommunicationChannel());

                // The field is replaced before opening, so even if the open fails, later calls see
                // this manager and its channel.
                communicationManager = CommunicationManagerBase.getInstance(deviceCommunicationChannel, context);

                Device device = connectionInfo.getDevice();
                CalibrationParameters calibrationParameters = connectionInfo.getCalibrationParameters();

                // With no Device in connectionInfo, a null identifier is passed to openDevice.
                String addrOrName = device != null ? device.getIdentifier() : null;

                // Only the Bluetooth manager has an opening timeout, and it must be set before
                // openDevice runs.
                if (deviceCommunicationChannel == CommunicationManagerBase.DeviceCommunicationChannel.BLUETOOTH) {
                    ((BluetoothManager)communicationManager).setOpeningBreakTimeout(connectionInfo.getBluetoothConnectionTimeout());
                }

                DeviceStatus deviceStatus;

                // The overload that takes calibration parameters is used only when connectionInfo
                // carries them.
                if (calibrationParameters == null) {
                    // openDevice blocks this Runner job and returns an int that
                    // DeviceStatus.getReaderState converts. Errors that happen after the open go
                    // to ConnectionCommunicationCallback, which can close the connection.
                    deviceStatus = DeviceStatus.getReaderState(communicationManager.openDevice(addrOrName, new ConnectionCommunicationCallback(connectionCallback), CommunicationManagerBase.CommunicationMode.MODE_DUPLEX));
                } else {
                    deviceStatus = DeviceStatus.getReaderState(communicationManager.openDevice(addrOrName, calibrationParameters.getParams(), new ConnectionCommunicationCallback(connectionCallback), CommunicationManagerBase.CommunicationMode.MODE_DUPLEX));
                }

                LogUtils.write(LOG_TAG, "openDevice::deviceStatus::" + deviceStatus.toString());

                // Only OPEN_DEVICE_SUCCESS counts as success. Every other status is handed to
                // onOpenError unchanged.
                switch (deviceStatus) {
                    case OPEN_DEVICE_SUCCESS:
                        if (connectionCallback != null) {
                            connectionCallback.onOpenSuccess();
                        }
                        break;
                    default:
                        if (connectionCallback != null) {
                            connectionCallback.onOpenError(deviceStatus);
                        }
                        break;
                }
            }
        });
    }

    @Override
    public void setContext(Context context){
        this.context = context;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    @Override
    public void startCalibration(CalibrationListener listener) {
        // Calibration always uses the AUDIOJACK manager obtained from getInstance, independent of
        // communicationManager and of any open connection. Results reach the listener through
        // CalibrationCallbackAdapter.
        CommunicationManagerBase.getInstance(CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK, context).calibrateCommParameter("", new CalibrationCallbackAdapter(listener));
    }

    @Override
    public void stopCalibration()
    {
        // Looks up the same AUDIOJACK manager instance as startCalibration to stop it.
        CommunicationManagerBase.getInstance(CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK, context).stopCalibrate();
    }

    @Override
    public void triggerRki(final String triggerRkiData, final DeviceConnectionInfo connectionInfo, final CommandCallback callback) {
        // Without an opened manager, RKI fails at once with ReaderNotInitialized on the caller's
        // thread.
        if (communicationManager != null) {
            LogUtils.write(LOG_TAG, "Triggering RKI via " + getActiveCommunicationType());

            // On USB_TLV the connection is closed and reopened over USB_HID, and injection starts
            // only once that open succeeds. Every other channel injects over the current
            // connection.
            if (getCurrentChannel() == CommunicationManagerBase.DeviceCommunicationChannel.USB_TLV) {
                LogUtils.write(LOG_TAG, "Closing USB_TLV connection");
                communicationManager.closeDevice();

                LogUtils.write(LOG_TAG, "Opening USB_HID connection");
                USBHIDConnectionBehavior usbHIDConnectionBehavior = new USBHIDConnectionBehavior();

                usbHIDConnectionBehavior.connect(LandiCommunicationAdapter.this, connectionInfo, new ConnectionCallback() {
                    @Override
                    public void onClose(String message) {
                        LogUtils.write(LOG_TAG, "triggerRki()::onClose");
                    }

                    @Override
                    public void onOpenSuccess() {
                        LogUtils.write(LOG_TAG, "triggerRki()::onOpenSuccess::Starting RKI");
                        // getCurrentChannel is read after the USB_HID open, so runRkiInjection
                        // sees USB_HID and switches back to USB_TLV when injection ends.
                        runRkiInjection(triggerRkiData, getCurrentChannel(), connectionInfo, callback);
                    }

                    @Override
                    public void onOpenError(DeviceStatus deviceStatus) {
                        LogUtils.write(LOG_TAG, "triggerRki()::onOpenError");
                        // A failed USB_HID open is reported as CardReaderNotConnected, and no
                        // injection is attempted.
                        callback.onError(Command.TriggerRki, ErrorCode.CardReaderNotConnected, null, null);
                    }
                });
            } else {
                runRkiInjection(triggerRkiData, getCurrentChannel(), connectionInfo, callback);
            }
        } else {
            callback.onError(Command.TriggerRki, ErrorCode.ReaderNotInitialized, null, null);
        }
    }

    @Override
    public void updateFirmware(final String filePath, final DeviceConnectionInfo connectionInfo, final CommandCallback commandCallback, final ConnectionCallback connectionCallback) {
        // Without an opened manager, the update fails at once with ReaderNotInitialized.
        if (communicationManager != null) {
            LogUtils.write(LOG_TAG, "Updating firmware via " + getActiveCommunicationType());

            // As with RKI, a USB_TLV connection is swapped for USB_HID before downloading, and the
            // download begins only in onOpenSuccess.
            if (getCurrentChannel() == CommunicationManagerBase.DeviceCommunicationChannel.USB_TLV) {
                LogUtils.write(LOG_TAG, "Closing USB_TLV connection");
                communicationManager.closeDevice();

                LogUtils.write(LOG_TAG, "Opening USB_HID connection");
                USBHIDConnectionBehavior usbHIDConnectionBehavior = new USBHIDConnectionBehavior();

                usbHIDConnectionBehavior.connect(LandiCommunicationAdapter.this, connectionInfo, new ConnectionCallback() {
                    @Override
                    public void onClose(String message) {
                        LogUtils.write(LOG_TAG, "updateFirmware()::onClose");
                    }

                    @Override
                    public void onOpenSuccess() {
                        LogUtils.write(LOG_TAG, "updateFirmware()::onOpenSuccess::Starting firmware update");
                        // UsbTlvRetryDownloadCallback is used here so that a failed or exhausted
                        // download reopens the reader over USB_TLV.
                        downloadFirmware(getCurrentChannel(), filePath, new UsbTlvRetryDownloadCallback(filePath, connectionInfo, retryCount, commandCallback, connectionCallback));
                    }

                    @Override
                    public void onOpenError(DeviceStatus deviceStatus) {
                        LogUtils.write(LOG_TAG, "updateFirmware()::onOpenError");
                        commandCallback.onError(Command.UpdateFirmware, ErrorCode.CardReaderNotConnected, null, null);
                    }
                });
            } else {
                // Every other channel downloads over the current connection, and retries re-enable
                // update mode over that same connection.
                downloadFirmware(getCurrentChannel(), filePath, new SimpleRetryDownloadCallback(filePath, retryCount, commandCallback, connectionCallback));
            }
        } else {
            commandCallback.onError(Command.UpdateFirmware, ErrorCode.ReaderNotInitialized, null, null);
        }
    }

    private CommunicationManagerBase.DeviceCommunicationChannel getCurrentChannel() {
        // AUDIOJACK is returned whenever no manager exists. Any test for AUDIOJACK therefore also
        // matches the no-manager case.
        CommunicationManagerBase.DeviceCommunicationChannel result = CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK;

        if (communicationManager != null) {
            result = communicationManager.getDeviceCommunicationChannel();
        }

        return result;
    }

    /**
     * Download callback for an update that began on USB_TLV. One instance serves every attempt of
     * one update, since the retry passes this same object back to the downloader, so retryAttempts
     * keeps counting across attempts.
     */
    private class UsbTlvRetryDownloadCallback extends FirmwareDownloadCallback {
        private final String tag = UsbTlvRetryDownloadCallback.class.getSimpleName();
        private final String filePath;
        private final DeviceConnectionInfo connectionInfo;
        private int maxRetries;
        private int retryAttempts = 0;

        public UsbTlvRetryDownloadCallback(String filePath, DeviceConnectionInfo connectionInfo, Integer maxRetries, CommandCallback commandCallback, ConnectionCallback connectionCallback) {
            super(commandCallback, connectionCallback);

            this.filePath = filePath;
            this.connectionInfo = connectionInfo;
            this.maxRetries = maxRetries;
        }

        @Override
        public void onDownloadComplete() {
            super.onDownloadComplete();
        }

        @Override
        public void onDownloadError(int code) {

            LogUtils.write(tag, "onDownloadError::" + code);

            // With maxRetries of 2, the first two errors retry (attempts become 1 then 2) and the
            // third stops here. Code -14, which the base class maps to DOWNLOAD_ERROR_SUSPEND_OK,
            // stops at once regardless of the count.
            if (retryAttempts == maxRetries || code == -14) {

                // No more retries: reopen the device with usb_tlv
                communicationManager.closeDevice();

                // Reopening over USB_TLV returns the reader to the connection the update started
                // from. Failure of that reopen is reported as its own CardReaderNotConnected
                // error.
                USBTLVConnectionBehavior usbtlvConnectionBehavior = new USBTLVConnectionBehavior();

                usbtlvConnectionBehavior.connect(LandiCommunicationAdapter.this, connectionInfo, new ConnectionCallback() {
                    @Override
                    public void onClose(String message) {
                        LogUtils.write(tag, "onClose, reopen USB_TLV connection");
                    }

                    @Override
                    public void onOpenSuccess() {
                        LogUtils.write(tag, "onOpenSuccess reopen USB_TLV connection");
                    }

                    @Override
                    public void onOpenError(DeviceStatus deviceStatus) {
                        LogUtils.write(tag, "onOpenError, reopen USB_TLV connection");
                        commandCallback.onError(Command.UpdateFirmware, ErrorCode.CardReaderNotConnected, null, null);
                    }
                });

                // The download error is reported right after the reconnect is started. Whether the
                // reconnect has finished by then depends on USBTLVConnectionBehavior.
                super.onDownloadError(code);
            } else {
                //update the progress by showing the number of retries
                retryAttempts ++;

                // Shows the count to the caller, for example "Failed, retry attempt: 1 / 3" on the
                // first retry with maxRetries of 3.
                commandCallback.onProgress(Command.UpdateFirmware, ProgressMessage.UpdatingFirmware, String.format("Failed, retry attempt: %s / %s", retryAttempts, maxRetries));

                LogUtils.write(tag, String.format("retry firmware update : %s / %s", retryAttempts, maxRetries));

                // With no manager left, the original download error is reported and no retry is
                // made.
                if (communicationManager == null) {
                    super.onDownloadError(code);
                } else {

                    // The retry sequence is: close USB_HID, open USB_TLV, send the
                    // enable-firmware-update command, then close USB_TLV, open USB_HID and
                    // download again. A failure at any step ends the update with an error instead
                    // of counting as another attempt.
                    LogUtils.write(tag, "Closing USB_HID connection");
                    communicationManager.closeDevice();

                    LogUtils.write(tag, "Opening USB_TLV connection");
                    USBTLVConnectionBehavior usbtlvConnectionBehavior = new USBTLVConnectionBehavior();

                    usbtlvConnectionBehavior.connect(LandiCommunicationAdapter.this, connectionInfo, new ConnectionCallback() {
                        @Override
                        public void onClose(String message) {
                            LogUtils.write(tag, "onClose, reopen USB_TLV connection");
                        }

                        @Override
                        public void onOpenError(DeviceStatus deviceStatus) {
                            LogUtils.write(tag, "onOpenError, reopen USB_TLV connection");
                            commandCallback.onError(Command.UpdateFirmware, ErrorCode.CardReaderNotConnected, null, null);
                        }

                        @Override
                        public void onOpenSuccess() {
                            // Runs through execute, so the command is sent from a Runner job and
                            // its result arrives through this anonymous CommandCallback.
                            execute(Command.EnableFirmwareUpdateMode, LandiCommandHelper.getEnableFirmwareUpdateCommand(), 10000, new CommandCallback() {
                                @Override
                                public void onCommandSent(Command command, String message) {
                                    //Do nothing
                                }

                                @Override
                                public void onCommandTimeout(Command command, String message) {
                                    // Timeouts and progress are reported as UpdateFirmware, while
                                    // errors and suspensions keep the EnableFirmwareUpdateMode
                                    // command they arrived with.
                                    commandCallback.onCommandTimeout(Command.UpdateFirmware, message);
                                }

                                @Override
                                public void onError(Command command, ErrorCode errorCode, String message, byte[] bytes) {
                                    commandCallback.onError(command, errorCode, message, bytes);
                                }

                                @Override
                                public void onProgress(Command command, ProgressMessage progressMessage, String message) {
                                    commandCallback.onProgress(Command.UpdateFirmware, progressMessage, message);
                                }

                                @Override
                                public void onSuccess(Command command, byte[] bytes) {
                                    LogUtils.write(tag, "Closing USB_TLV connection");
                                    communicationManager.closeDevice();

                                    LogUtils.write(tag, "Opening USB_HID connection");
                                    USBHIDConnectionBehavior usbHIDConnectionBehavior = new USBHIDConnectionBehavior();

                                    usbHIDConnectionBehavior.connect(LandiCommunicationAdapter.this, connectionInfo, new ConnectionCallback() {
                                        @Override
                                        public void onClose(String message) {
                                            LogUtils.write(tag, "onClose, reopen USB_HID connection");
                                        }

                                        @Override
                                        public void onOpenError(DeviceStatus deviceStatus) {
                                            LogUtils.write(tag, "onOpenError, reopen USB_HID connection");
                                            commandCallback.onError(Command.UpdateFirmware, ErrorCode.CardReaderNotConnected, null, null);
                                        }

                                        @Override
                                        public void onOpenSuccess() {
                                            // The download restarts with this same instance, so
                                            // later errors continue the count. It is called
                                            // directly, not posted through Runner as
                                            // downloadFirmware does.
                                            firmwareDownloader.downLoad(communicationManager, filePath, UsbTlvRetryDownloadCallback.this, true);
                                        }
                                    });
                                }

                                @Override
                                public void onSuspended(Command command) {
                                    commandCallback.onSuspended(command);
                                }
                            });
                        }
                    });
                }
            }
        }

        @Override
        public void onDownloadProgress(int current, int total) {
            super.onDownloadProgress(current, total);
        }
    }

    /**
     * Download callback for updates that did not start on USB_TLV. Each retry re-enables update
     * mode over the open connection without reconnecting, and the same instance is reused, so the
     * count spans all attempts.
     */
    private class SimpleRetryDownloadCallback extends FirmwareDownloadCallback {
        private final String tag = SimpleRetryDownloadCallback.class.getSimpleName();

        private int maxRetries;
        private int retryAttempts = 0;
        private final String filePath;

        public SimpleRetryDownloadCallback(String filePath, Integer maxRetries, CommandCallback commandCallback, ConnectionCallback connectionCallback) {
            super(commandCallback, connectionCallback);

            this.filePath = filePath;
            this.maxRetries = maxRetries;
        }

        @Override
        public void onDownloadComplete() {
            super.onDownloadComplete();
        }

        @Override
        public void onDownloadError(int code) {

            LogUtils.write(tag, "onDownloadError::" + code);

            // The stop rule matches UsbTlvRetryDownloadCallback: the count is used up, or code -14
            // (DOWNLOAD_ERROR_SUSPEND_OK in the base mapping). Here no reconnection happens before
            // the error is reported.
            if (retryAttempts == maxRetries || code == -14) {
                super.onDownloadError(code);
            } else {
                //update the progress by showing the number of retries
                retryAttempts ++;

                commandCallback.onProgress(Command.UpdateFirmware, ProgressMessage.UpdatingFirmware, String.format("Failed, retry attempt: %s / %s", retryAttempts, maxRetries));

                LogUtils.write(tag, String.format("retry firmware update : %s / %s", retryAttempts, maxRetries));

                // No manager means the enable command could not be sent, so the original error is
                // reported instead of a retry.
                if (communicationManager == null) {
                    super.onDownloadError(code);
                } else {

                    // The enable-firmware-update command is sent before every retry, with the same
                    // timeout value as the USB_TLV path.
                    execute(Command.EnableFirmwareUpdateMode, LandiCommandHelper.getEnableFirmwareUpdateCommand(), 10000, new CommandCallback() {
                        @Override
                        public void onCommandSent(Command command, String message) {
                            //Do nothing
                        }

                        @Override
                        public void onCommandTimeout(Command command, String message) {
                            commandCallback.onCommandTimeout(Command.UpdateFirmware, message);
                        }

                        @Override
                        public void onError(Command command, ErrorCode errorCode, String message, byte[] bytes) {
                            commandCallback.onError(command, errorCode, message, bytes);
                        }

                        @Override
                        public void onProgress(Command command, ProgressMessage progressMessage, String message) {
                            commandCallback.onProgress(Command.UpdateFirmware, progressMessage, message);
                        }

                        @Override
                        public void onSuccess(Command command, byte[] bytes) {
                            // The download restarts on the same path as the first attempt for the
                            // current channel.
                            downloadFirmware(getCurrentChannel(), filePath, SimpleRetryDownloadCallback.this);
                        }

                        @Override
                        public void onSuspended(Command command) {
                            commandCallback.onSuspended(command);
                        }
                    });
                }
            }
        }

        @Override
        public void onDownloadProgress(int current, int total) {
            super.onDownloadProgress(current, total);
        }
    }

    /**
     * Base download callback that turns library download events into UpdateFirmware events on
     * commandCallback. Both callbacks are used without null checks, and connectionCallback is
     * called on completion and on code -11.
     */
    private class FirmwareDownloadCallback implements DownloadCallback {
        private ConnectionCallback connectionCallback;
        /**
         * Package-private so the retry subclasses can report progress and errors through it.
         */
        CommandCallback commandCallback;

        public FirmwareDownloadCallback(CommandCallback commandCallback, ConnectionCallback connectionCallback) {
            this.commandCallback = commandCallback;
            this.connectionCallback = connectionCallback;
        }

        @Override
        public void onDownloadComplete() {
            // Completion reports UpdateFirmware success with no data, then calls onClose(null) on
            // the connection listener.
            LogUtils.writeInfo(LOG_TAG, "LandiDownloadCallback::onDownloadComplete");
            commandCallback.onSuccess(Command.UpdateFirmware, null);
            connectionCallback.onClose(null);
        }

        @Override
        public void onDownloadError(int code) {
            LogUtils.writeError(LOG_TAG, "LandiDownloadCallback::onDownloadError::" + code);

            ErrorCode errorCode;

            // Translates the library's negative download codes into ErrorCode values; for example
            // -8 becomes DOWNLOAD_ERROR_NO_RESPOND_ACK. Any unlisted code, including 0 or a
            // positive value, becomes DOWNLOAD_ERROR_UNKNOWN_ERROR.
            switch (code) {
                case -3:
                    errorCode = ErrorCode.DOWNLOAD_ERROR_HANDSHAKE_FAILED;
                    break;
                case -6:
                    errorCode = ErrorCode.DOWNLOAD_ERROR_DEVICE_NOT_OPEN;
                    break;
                case -4:
                    errorCode = ErrorCode.DOWNLOAD_ERROR_FILEPATH_WRONG;
                    break;
                case -5:
                    errorCode = ErrorCode.DOWNLOAD_ERROR_FILE_OPERATE_FAILED;
                    break;
                case -7:
                    errorCode = ErrorCode.DOWNLOAD_ERROR_IS_DOWNLOADING_STATE;
                    break;
                case -8:
                    errorCode = ErrorCode.DOWNLOAD_ERROR_NO_RESPOND_ACK;
                    break;
                case -9:
                    errorCode = ErrorCode.DOWNLOAD_ERROR_WRONG_FRAM;
                    break;
                case -10:
                    errorCode = ErrorCode.DOWNLOAD_ERROR_EXCHANGE_ERROR_STATE;
                    break;
                case -11:
                    errorCode = ErrorCode.DOWNLOAD_ERROR_BLUETOOTH_DISCONNECTED;
                    // Bluetooth disconnection also tells the connection listener that the link
                    // closed, before the error itself is reported.
                    connectionCallback.onClose(null);
                    break;
                case -12:
                    errorCode = ErrorCode.DOWNLOAD_ERROR_HANDSHAKE_TIMEOUT;
                    break;
                case -13:
                    errorCode = ErrorCode.DOWNLOAD_ERROR_UNS_FILE_CRC_ERROR;
                    break;
                case -14:
                    errorCode = ErrorCode.DOWNLOAD_ERROR_SUSPEND_OK;
                    break;
                case -15:
                    errorCode = ErrorCode.DOWNLOAD_ERROR_SUSPEND_FAILED;
                    break;
                case -1:
                    errorCode = ErrorCode.DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE;
                    break;
                case -2:
                    errorCode = ErrorCode.DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE_IN_UNS;
                    break;
                default:
                    errorCode = ErrorCode.DOWNLOAD_ERROR_UNKNOWN_ERROR;
            }

            commandCallback.onError(Command.UpdateFirmware, errorCode, null, null);
        }

        @Override
        public void onDownloadProgress(int current, int total) {
            LogUtils.write(LOG_TAG, "LandiDownloadCallback::onDownloadProgress::" + current + "/" + total);
            // The progress text is "current/total", for example "512/2048".
            commandCallback.onProgress(Command.UpdateFirmware, ProgressMessage.UpdatingFirmware, current + "/" + total);
        }
    }

    private class CalibrationCallbackAdapter implements CalibrateParamCallback {
        private final CalibrationListener listener;

        CalibrationCallbackAdapter(CalibrationListener listener) {
            this.listener = listener;
        }

        /**
         * 0 maps to Succeeded and -2 to Interrupted. Any other code, such as -1, maps to Failed.
         */
        private CalibrationResult toCalibrationResult(int resultCode) {
            switch (resultCode) {
                case 0:
                    return CalibrationResult.Succeeded;
                case -2:
                    return CalibrationResult.Interrupted;
                default:
                    return CalibrationResult.Failed;
            }
        }

        @Override
        public void onComplete(int resultCode, CommParameter commParameter) {
            // A CalibrationParameters is built from the returned CommParameter whatever the result
            // code is.
            listener.onComplete(toCalibrationResult(resultCode), new CalibrationParameters(commParameter));
        }

        @Override
        public void onInformation(String information) {
            listener.onInformation(information);
        }

        @Override
        public void onProgress(double progress) {
            listener.onProgress(progress);
        }
    }

    /**
     * Receives events for the connection made by open. Data arriving here is only logged, and some
     * errors close the connection.
     */
    private class ConnectionCommunicationCallback implements CommunicationCallBack {
        private ConnectionCallback connectionCallback;

        public ConnectionCommunicationCallback(ConnectionCallback connectionCallback) {
            this.connectionCallback = connectionCallback;
        }

        @Override
        public void onError(int msgCode, String msg) {
            LogUtils.write(LOG_TAG, "LandiConnectionCallback::onError::" + ErrorCode.getEnum(msgCode) + "::message::" + msg);

            // On Bluetooth only code 20 closes the connection, and any other code is ignored. On
            // every other channel, any error closes it: for example, code 5 on Bluetooth returns
            // here, while code 5 over USB falls through to close.
            if (msgCode != 20) {
                if (getCurrentChannel() == CommunicationManagerBase.DeviceCommunicationChannel.BLUETOOTH) {
                    return;
                }
            }

            // The error message is passed to close as the device name, so the listener's onClose
            // receives msg.
            close(msg, connectionCallback);
        }

        @Override
        public void onProgress(byte[] bytes) {
            String progress = ByteUtils.byteArray2HexString(bytes);
            LogUtils.write(LOG_TAG, "LandiConnectionCallback::onProgress::" + progress);
        }

        @Override
        public void onReceive(byte[] bytes) {
            try {
                // Unsolicited data on the connection is parsed only for logging. A parse failure
                // is logged and not reported.
                LandiResponse response = new LandiResponse(bytes);

                if (response.responseCode() == ResponseCode.Success) {
                    LogUtils.write(LOG_TAG, "LandiReaderConnectionHandler::onReceive::" + response.getData());
                } else {
                    LogUtils.write(LOG_TAG, "LandiReaderConnectionHandler::onReceive::" + response.getResponseCode());
                }
            } catch (Exception ex) {
                LogUtils.write(LOG_TAG, ex);
            }
        }

        @Override
        public void onSendOK() {
            LogUtils.write(LOG_TAG, "LandiConnectionCallback::onSendOK::");
        }

        @Override
        public void onTimeout() {
            LogUtils.write(LOG_TAG, "LandiConnectionCallback::onTimeout::");
        }
    }

    /**
     * Created fresh for each execute call and tied to that call's command, hex text and callback.
     */
    private class CommandCommunicationCallback implements CommunicationCallBack {
        private final Command command;
        private final String commandHex;
        private final CommandCallback callback;

        public CommandCommunicationCallback(Command command, String commandHex, CommandCallback callback) {
            this.command = command;
            this.commandHex = commandHex;
            this.callback = callback;
        }

        @Override
        public void onError(int msgCode, String msg) {
            LogUtils.write(LOG_TAG, "LandiCommandCallback::onError::msgInt::" + msgCode + "::msg::" + msg);

            // getEnum maps the library's int message code onto the SDK's ErrorCode.
            ErrorCode errorCode = ErrorCode.getEnum(msgCode);

            // A successful cancel, as requested by cancelExecute, is dropped here, so the caller
            // sees neither success nor error for that command from this path.
            if (ErrorCode.CANCEL_EXCHANGE_SUCCESS == errorCode) {
                // a cancelled exchange is not reported as an error
                return;
            }

            // These codes all mean the reader is gone and are collapsed into
            // CardReaderNotConnected. The exchange-error-state code counts only when msg equals
            // "usb device unpluged" exactly, which requires a non-null msg.
            if (ErrorCode.BLUETOOTH_CHANNEL_DISCONNECTED == errorCode ||
                    ErrorCode.AUDIO_STREAM_INTERRUPTED == errorCode ||
                    ErrorCode.MEDIA_SERVICE_TERMINATED_OR_RESTARTED == errorCode ||
                    ErrorCode.AUDIO_PLAYED_BY_ANOTHER_APPLICATION == errorCode ||
                    ErrorCode.DEVICE_NOT_DETECTED == errorCode ||
                    ((ErrorCode.DOWNLOAD_ERROR_EXCHANGE_ERROR_STATE == errorCode) && (msg.equals("usb device unpluged")))) {
                errorCode = ErrorCode.CardReaderNotConnected;
            }

            callback.onError(command, errorCode, msg, null);
        }

        @Override
        public void onProgress(byte[] bytes) {
            String progress = ByteUtils.byteArray2HexString(bytes);
            // LandiHelper maps the hex text of the progress bytes to a ProgressMessage. The raw
            // hex is still passed on as the message.
            ProgressMessage progressMessage = LandiHelper.getProgressMessage(progress);

            LogUtils.write(LOG_TAG, "LandiCommandCallback::onProgress::" + progress + "::" + progressMessage);
            callback.onProgress(command, progressMessage, progress);
        }

        @Override
        public void onReceive(byte[] bytes) {
            LogUtils.write(LOG_TAG, "LandiCommandCallback::onReceive::command::" + command + "::data::" + ByteUtils.byteArray2HexString(bytes));

            // The four LED-sequence commands get the raw response bytes with no LandiResponse
            // parsing.
            if (command == Command.InternalUseOnly_StartLedSequence
                    || command == Command.InternalUseOnly_RestartLedSequence
                    || command == Command.InternalUseOnly_CancelLedSequence
                    || command == Command.InternalUseOnly_ConfirmLedSequence) {
                callback.onSuccess(command, bytes);
            } else {
                try {

                    LandiResponse response = new LandiResponse(bytes);
                    ErrorCode originalErrorCode = response.getErrorCode();
                    ResponseCode responseCode = response.responseCode();

                    // Success passes the response's data bytes on. An Error carrying CardExpired,
                    // CardNotYetValid or RSAKeyNotFound is also delivered as success with its
                    // data, and any other Error becomes onError with the parsed error code and
                    // data. Suspended maps to onSuspended.
                    switch (responseCode) {
                        case Success:
                            callback.onSuccess(command, response.getDataBytes());
                            break;
                        case Error:
                            if (originalErrorCode == ErrorCode.CardExpired
                                    || originalErrorCode == ErrorCode.CardNotYetValid
                                    || originalErrorCode == ErrorCode.RSAKeyNotFound) {
                                callback.onSuccess(command, response.getDataBytes());
                            } else {
                                callback.onError(command, response.getErrorCode(), "Error Message: " + response.getResponseCode(), response.getDataBytes());
                            }
                            break;
                        case Suspended:
                            callback.onSuspended(command);
                            break;
                    }
                } catch (Exception ex) {
                    LogUtils.write(LOG_TAG, ex);
                    // Any exception while parsing or handling the response is reported as
                    // InvalidCommandResponse with the fixed text "received empty response".
                    callback.onError(command, ErrorCode.InvalidCommandResponse, "received empty response", null);
                }
            }
        }

        @Override
        public void onSendOK() {
            LogUtils.write(LOG_TAG, "LandiCommandCallback::onSendOK");
            // onCommandSent receives the hex string exactly as the caller passed it, spaces
            // included.
            callback.onCommandSent(this.command, this.commandHex);
        }

        @Override
        public void onTimeout() {
            LogUtils.write(LOG_TAG, "LandiCommandCallback::onTimeout");
            callback.onCommandTimeout(command, "Timeout exceeded");
        }
    }

    /**
     * The channel is chosen by the caller when this is called, while communicationManager is read
     * when the Runner job runs.
     */
    private void downloadFirmware(final CommunicationManagerBase.DeviceCommunicationChannel channel, final String filePath, FirmwareDownloadCallback firmwareDownloadCallback) {
        final DownloadCallback downloadCallback = firmwareDownloadCallback;

        Runner.getInstance().run(new Runnable() {
            @Override
            public void run() {
                if (channel == CommunicationManagerBase.DeviceCommunicationChannel.USB_HID) {
                    // USB_HID downloads go through the separate downloader, which is given the
                    // manager. This is the object that cancelFirmwareUpdate targets on that
                    // channel.
                    firmwareDownloader.downLoad(communicationManager, filePath, downloadCallback, true);
                } else {
                    // Every other channel downloads through the manager itself.
                    communicationManager.downLoad(filePath, downloadCallback);
                }
            }
        });
    }

    private void runRkiInjection(final String triggerRkiData, final CommunicationManagerBase.DeviceCommunicationChannel channel, final DeviceConnectionInfo connectionInfo, final CommandCallback callback) {
        // A new RKMSInjection is made per call. InjectionJob runs on the Runner thread over the
        // current manager and returns a byte status in which 0 means success.
        final RKMSInjection injection = new RKMSInjection();
        Runner.getInstance().run(new Runnable() {
            @Override
            public void run() {
                byte result = injection.InjectionJob(communicationManager, triggerRkiData, null);

                final Byte resultObject = result;

                // Injection over USB_HID is followed by a switch back to USB_TLV, and the result
                // is reported only after that open succeeds. If the reopen fails,
                // CardReaderNotConnected is reported instead and the injection status is lost.
                if (channel == CommunicationManagerBase.DeviceCommunicationChannel.USB_HID) {
                    LogUtils.write(LOG_TAG, "Closing USB_HID connection");
                    communicationManager.closeDevice();

                    LogUtils.write(LOG_TAG, "Opening USB_TLV connection");
                    USBTLVConnectionBehavior usbTlvConnectionBehavior = new USBTLVConnectionBehavior();

                    usbTlvConnectionBehavior.connect(LandiCommunicationAdapter.this, connectionInfo, new ConnectionCallback() {
                        @Override
                        public void onClose(String message) {
                            LogUtils.write(LOG_TAG, "triggerRki()::onClose");
                        }

                        @Override
                        public void onOpenSuccess() {
                            LogUtils.write(LOG_TAG, "triggerRki()::onOpenSuccess::Finished RKI, reopen in TLV success");
                            if (resultObject.byteValue() == 0) {
                                callback.onSuccess(Command.TriggerRki, null);
                            } else {
                                // The status is formatted as two upper-case hex digits plus a
                                // trailing space. A byte of 31 gives "0x1F " and a byte of -1
                                // gives "0xFF ", because Formatter treats a negative Byte as
                                // unsigned for %X.
                                final String errorCode = String.format("0x%02X ", resultObject);
                                LogUtils.write(LOG_TAG, "RKI failed with error::" + errorCode);
                                callback.onError(Command.TriggerRki, ErrorCode.TriggerRkiFailed, errorCode, null);
                            }
                        }

                        @Override
                        public void onOpenError(DeviceStatus deviceStatus) {
                            LogUtils.write(LOG_TAG, "triggerRki()::onOpenError::Finished RKI, reopen in TLV error");
                            callback.onError(Command.TriggerRki, ErrorCode.CardReaderNotConnected, null, null);
                        }
                    });
                } else {
                    // Other channels report the result directly from the Runner thread with no
                    // reconnection.
                    if (result == 0) {
                        callback.onSuccess(Command.TriggerRki, null);
                    } else {
                        final String errorCode = String.format("0x%02X ", resultObject);
                        LogUtils.write(LOG_TAG, "RKI failed with error::" + errorCode);
                        callback.onError(Command.TriggerRki, ErrorCode.TriggerRkiFailed, errorCode, null);
                    }
                }
            }
        });
    }
}
