/*
 * Abstract Landi reader manager that serves as its own configuration and transaction manager,
 * sending each operation as a command string from LandiCommandHelper, wrapped in a RuaCommand with
 * mTimeout and executed on communicationManager, which a subclass must assign before initialize is
 * called. Replies come back through ResponseHandlerAdapter, which builds the response map with
 * parseResponse and then delivers it on the main looper when
 * RoamReaderUnifiedAPI.postResponseOnUIThread() asks for that, or else on the calling thread. The
 * expected DOL lists, stored by the setXxxDOL methods, are passed into the parsing of EMV replies,
 * so they need to be set before those transactions run. Connection changes, including those
 * started by the headset-plug receiver, reach the current DeviceStatusHandler through
 * landiConnectionCallback.
 */
package com.valnetia.roamreaderunifiedapi.landi.emvreaders;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import com.valnetia.roamreaderunifiedapi.ConfigurationManager;
import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.DisplayControl;
import com.valnetia.roamreaderunifiedapi.KeyPadControl;
import com.valnetia.roamreaderunifiedapi.RoamReaderUnifiedAPI;
import com.valnetia.roamreaderunifiedapi.TransactionManager;
import com.valnetia.roamreaderunifiedapi.callback.CalibrationListener;
import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.callback.LedPairingCallback;
import com.valnetia.roamreaderunifiedapi.callback.ReleaseHandler;
import com.valnetia.roamreaderunifiedapi.callback.SearchListener;
import com.valnetia.roamreaderunifiedapi.callback.TurnOnDeviceCallback;
import com.valnetia.roamreaderunifiedapi.communicationadapter.CommandCallback;
import com.valnetia.roamreaderunifiedapi.communicationadapter.CommunicationAdapterInterface;
import com.valnetia.roamreaderunifiedapi.communicationadapter.ConnectionBehavior;
import com.valnetia.roamreaderunifiedapi.communicationadapter.ConnectionCallback;
import com.valnetia.roamreaderunifiedapi.communicationmanager.BaseCommunicationManager;
import com.valnetia.roamreaderunifiedapi.communicationmanager.RuaCommand;
import com.valnetia.roamreaderunifiedapi.constants.ApplicationSelectionOption;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceStatus;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.DisplayTextCharset;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.KeyedData;
import com.valnetia.roamreaderunifiedapi.constants.LanguageCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.constants.VasMode;
import com.valnetia.roamreaderunifiedapi.data.ApplicationIdentifier;
import com.valnetia.roamreaderunifiedapi.data.CalibrationParameters;
import com.valnetia.roamreaderunifiedapi.data.PublicKey;
import com.valnetia.roamreaderunifiedapi.data.Device;
import com.valnetia.roamreaderunifiedapi.data.DeviceConnectionInfo;
import com.valnetia.roamreaderunifiedapi.landi.communicationadapter.LandiCommunicationAdapter;
import com.valnetia.roamreaderunifiedapi.landi.communicationadapter.behaviors.AJConnectionBehavior;
import com.valnetia.roamreaderunifiedapi.utils.ByteUtils;
import com.valnetia.roamreaderunifiedapi.utils.LandiCommandHelper;
import com.valnetia.roamreaderunifiedapi.utils.LandiResponseParser;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

// Stand-in for the ROAM reader unified API (reader vendor SDK, not served): the base of the project's Landi reader managers.
// It owns the communication manager, sends commands as RuaCommands, turns each reply into the API's response map
// (through the project's LandiResponseParser) and reports connection changes to the status handler. Operations a model
// does not override answer NOT_SUPPORTED_BY_READER.
public abstract class LandiReader implements DeviceManager, ConfigurationManager, TransactionManager {
    private static final String TAG = "LandiReader";

    protected BaseCommunicationManager communicationManager;
    protected int mTimeout = 30000;
    protected Context context;
    protected DeviceStatusHandler currentDeviceStatusHandler;
    protected boolean isRegisteredForHeadsetPlugStateUpdates;
    protected CalibrationParameters calibrationParams;

    /** Opens the audio jack reader when a headset-type plug goes in, closes it when it comes out. */
    protected final BroadcastReceiver mHeadsetPlugStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            if (intent.getIntExtra("state", 0) == 1) {
                Device device = new Device(getType(), CommunicationType.AudioJack, "AUDIOJACK", "AUDIOJACK");
                openDevice(new DeviceConnectionInfo(device, calibrationParams), new AJConnectionBehavior(), landiConnectionCallback);
            } else {
                closeDevice(null);
            }
        }
    };

    /** Reports the link's state to the status handler. */
    protected final ConnectionCallback landiConnectionCallback = new ConnectionCallback() {
        @Override
        public void onOpenSuccess() {
            postDeviceStatusOnUiThread(currentDeviceStatusHandler, true, null);
        }

        @Override
        public void onOpenError(DeviceStatus deviceStatus) {
            postDeviceStatusOnUiThread(currentDeviceStatusHandler, false, "Open failed: " + deviceStatus);
        }

        @Override
        public void onClose(String message) {
            postDeviceStatusOnUiThread(currentDeviceStatusHandler, false, null);
        }
    };

    protected abstract boolean supportsAudioJackInterface();

    protected abstract boolean supportsBluetoothInterface();

    protected abstract boolean supportsNFC();

    protected abstract boolean supportsRKI();

    protected abstract boolean supportsUSBInterface();

    protected boolean isInitialized() {
        return communicationManager != null && communicationManager.getCommunicationAdapter() != null;
    }

    /** Gives the manager a Landi link when it has none. */
    public boolean initialize(Context context) {
        this.context = context;
        if (communicationManager.getCommunicationAdapter() == null) {
            communicationManager.setCommunicationAdapter(new LandiCommunicationAdapter());
        }
        communicationManager.getCommunicationAdapter().setContext(context);
        return true;
    }

    @Override
    public boolean initialize(Context context, DeviceStatusHandler statusHandler) {
        this.currentDeviceStatusHandler = statusHandler;
        return initialize(context);
    }

    @Override
    public boolean release() {
        closeDevice(null);
        communicationManager.release();
        return true;
    }

    @Override
    public void release(ReleaseHandler releaseHandler) {
        release();
        if (releaseHandler != null) {
            releaseHandler.done();
        }
    }

    /** The device the next initialize opens. */
    @Override
    public Boolean activateDevice(Device device) {
        communicationManager.setActivatedDevice(device);
        return device != null;
    }

    @Override
    public CommunicationType getActiveCommunicationType() {
        return communicationManager.getActiveCommunicationType();
    }

    protected CommunicationType getActivatedDeviceCommunicationType() {
        Device device = communicationManager.getActivatedDevice();
        return device == null ? CommunicationType.UNKNOWN : device.getConnectionType();
    }

    @Override
    public boolean isReady() {
        return communicationManager.isConnected();
    }

    @Override
    public List<Device> getAvailableDevices() {
        List<Device> list = new ArrayList<>();
        if (communicationManager.getActivatedDevice() != null) {
            list.add(communicationManager.getActivatedDevice());
        }
        return list;
    }

    @Override
    public ConfigurationManager getConfigurationManager() {
        return this;
    }

    @Override
    public TransactionManager getTransactionManager() {
        return this;
    }

    protected void openDevice(DeviceConnectionInfo info, ConnectionBehavior behavior, ConnectionCallback callback) {
        communicationManager.setActivatedDevice(info.getDevice());
        communicationManager.open(info, behavior, callback);
    }

    protected void closeDevice(String message) {
        if (communicationManager.isConnected()) {
            communicationManager.close(message == null ? "" : message, landiConnectionCallback);
        }
    }

    @Override
    public void generateBeep(DeviceResponseHandler handler) {
        new RuaCommand(Command.GenerateBeep, LandiCommandHelper.getGenerateBeepCommand(), mTimeout).execute(communicationManager, new ResponseHandlerAdapter(handler));
    }

    @Override
    public void getBatteryStatus(DeviceResponseHandler handler) {
        new RuaCommand(Command.BatteryInfo, LandiCommandHelper.getBatteryStatusCommand(), mTimeout).execute(communicationManager, new ResponseHandlerAdapter(handler));
    }

    @Override
    public void getBatteryLevelWithChargingStatus(DeviceResponseHandler handler) {
        new RuaCommand(Command.BatteryInfoWithChargingStatus, LandiCommandHelper.getBatteryLevelWithChargingStatusCommand(), mTimeout).execute(communicationManager, new ResponseHandlerAdapter(handler));
    }

    @Override
    public void resetDevice(DeviceResponseHandler handler) {
        new RuaCommand(Command.ResetDevice, LandiCommandHelper.getResetReaderCommand(), mTimeout).execute(communicationManager, new ResponseHandlerAdapter(handler));
    }

    @Override
    public void getDeviceCapabilities(DeviceResponseHandler handler) {
        new RuaCommand(Command.ReadCapabilities, LandiCommandHelper.getReadCapabilitiesCommand(), mTimeout).execute(communicationManager, new ResponseHandlerAdapter(handler));
    }

    public void readVersion(DeviceResponseHandler handler) {
        new RuaCommand(Command.ReadVersion, LandiCommandHelper.getReadVersionCommand(), mTimeout).execute(communicationManager, new ResponseHandlerAdapter(handler));
    }

    protected void notifyHandlerOfError(Command command, ErrorCode errorCode, DeviceResponseHandler handler) {
        EnumMap<Parameter, Object> response = new EnumMap<>(Parameter.class);
        response.put(Parameter.Command, command);
        response.put(Parameter.ResponseCode, ResponseCode.Error);
        response.put(Parameter.ErrorCode, errorCode);
        postResponseOnUiThread(handler, response);
    }

    protected void sendCommandNotSupportedError(Command command, DeviceResponseHandler handler) {
        notifyHandlerOfError(command, ErrorCode.NOT_SUPPORTED_BY_READER, handler);
    }

    protected boolean isUiThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    protected void postRunnableOnUiThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** Delivers a response on the UI thread when the API is set so, else on the calling thread. */
    protected void postResponseOnUiThread(final DeviceResponseHandler handler, final Map<Parameter, Object> response) {
        if (handler == null) {
            return;
        }
        if (RoamReaderUnifiedAPI.postResponseOnUIThread() && !isUiThread()) {
            postRunnableOnUiThread(() -> handler.onResponse(response));
        } else {
            handler.onResponse(response);
        }
    }

    /** connected: onConnected; otherwise onError with the message, or onDisconnected without one. */
    protected void postDeviceStatusOnUiThread(final DeviceStatusHandler handler, final boolean connected, final String message) {
        if (handler == null) {
            return;
        }
        Runnable r = () -> {
            if (connected) {
                handler.onConnected();
            } else if (message != null) {
                handler.onError(message);
            } else {
                handler.onDisconnected();
            }
        };
        if (RoamReaderUnifiedAPI.postResponseOnUIThread() && !isUiThread()) {
            postRunnableOnUiThread(r);
        } else {
            r.run();
        }
    }

    protected void registerAudioJackListener(Context context, BroadcastReceiver receiver) {
        context.registerReceiver(receiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
    }

    protected void unregisterAudioJackListener(Context context, BroadcastReceiver receiver) {
        try {
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            LogUtils.write(TAG, e);
        }
    }

    /** Audio jack readers take their power and data from the music stream: it is set to full. */
    protected void raiseVolume() {
        if (context != null) {
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (am != null) {
                am.setStreamVolume(AudioManager.STREAM_MUSIC, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
            }
        }
    }

    protected DisplayControl getNotSupportedDisplayControl() {
        return new DisplayControl() {
            @Override
            public void changeBackgroundImage(String fileName, DeviceResponseHandler handler) {
                sendCommandNotSupportedError(Command.ChangeBackgroundImage, handler);
            }

            @Override
            public void clearDisplay(DeviceResponseHandler handler) {
                sendCommandNotSupportedError(Command.ClearDisplay, handler);
            }

            @Override
            public void enableBackLight(boolean enable, DeviceResponseHandler handler) {
                sendCommandNotSupportedError(Command.EnableBacklight, handler);
            }

            @Override
            public void returnToHomeScreen(DeviceResponseHandler handler) {
                sendCommandNotSupportedError(Command.ReturnToHomeScreen, handler);
            }

            @Override
            public void showMenuOptions(String title, List<String> rows, DisplayTextCharset charset, DeviceResponseHandler handler) {
                sendCommandNotSupportedError(Command.CustomMenuSelection, handler);
            }

            @Override
            public void writeText(Integer row, Integer column, DisplayTextCharset charset, String text, DeviceResponseHandler handler) {
                sendCommandNotSupportedError(Command.DisplayText, handler);
            }
        };
    }

    protected KeyPadControl getNotSupportedKeyPadControl() {
        return new KeyPadControl() {
            @Override
            public void captureKeyPress(Integer timeOutInSec, DeviceResponseHandler handler) {
                sendCommandNotSupportedError(Command.CaptureKeyPress, handler);
            }

            @Override
            public void collectKeyedCardData(DeviceResponseHandler handler) {
                sendCommandNotSupportedError(Command.CollectKeyedCardData, handler);
            }

            @Override
            public void collectKeyedCardData(KeyedData keyedData, DeviceResponseHandler handler) {
                sendCommandNotSupportedError(Command.CollectKeyedCardData, handler);
            }

            @Override
            public void collectTipAmount(DeviceResponseHandler handler) {
                sendCommandNotSupportedError(Command.CollectTipAmount, handler);
            }

            @Override
            public void collectZipCode(DeviceResponseHandler handler) {
                sendCommandNotSupportedError(Command.CollectZipCode, handler);
            }

            @Override
            public void promptPinMasterSessionKeyWithEncryptedPAN(LanguageCode languageCode, String prompt, String pan, String cardholderName,
                    Boolean isPinRequired, Integer timeout, DeviceResponseHandler handler) {
                sendCommandNotSupportedError(Command.KeyPadControl, handler);
            }

            @Override
            public void promptPinTDESBlockWithEncryptedPAN(LanguageCode languageCode, String prompt, String pan, String cardholderName,
                    String encryptedPan, Boolean isPinRequired, Integer timeout, DeviceResponseHandler handler) {
                sendCommandNotSupportedError(Command.KeyPadControl, handler);
            }

            @Override
            public void promptPinTDESBlockWithEncryptedPAN(LanguageCode languageCode, String prompt, String clearPan, String cardholderName,
                    String encryptedPan, Boolean isPinRequired, Integer timeout, PinByPassOption pinByPassOption, DeviceResponseHandler handler) {
                sendCommandNotSupportedError(Command.KeyPadControl, handler);
            }

            @Override
            public void promptPinTDESBlockWithOnGuardEncryptedPAN(LanguageCode languageCode, String prompt, String keyedPan, String cardholderName,
                    Boolean isPinRequired, Integer timeout, PinByPassOption pinByPassOption, DeviceResponseHandler handler) {
                sendCommandNotSupportedError(Command.KeyPadControl, handler);
            }
        };
    }

    /** The fields of a reply, by command; the raw reply as hex for commands without their own fields. */
    protected EnumMap<Parameter, Object> parseResponse(Command command, byte[] data) {
        EnumMap<Parameter, Object> response = new EnumMap<>(Parameter.class);
        byte[] d = data == null ? new byte[0] : data;
        switch (command) {
            case ReadVersion:
                response.putAll(LandiResponseParser.parseReaderVersion(d, getType()));
                break;
            case ReadCapabilities:
                response.putAll(LandiResponseParser.parseReaderCapabilities(getType(), d));
                break;
            case DeviceStatistics:
                response.putAll(LandiResponseParser.parseDeviceStatistics(d));
                break;
            case GetFirmwareVersion:
                response.putAll(LandiResponseParser.parseFirmwareVersion(d));
                break;
            case CaptureKeyPress:
                response.putAll(LandiResponseParser.parseKeyPressedCaptured(d));
                break;
            case CollectKeyedCardData:
                response.putAll(LandiResponseParser.parseKeyedCardDataReturned(d));
                break;
            case WaitForMagneticCardSwipe:
                response.putAll(LandiResponseParser.parseReadMagneticCardDataCommandResponse(d));
                break;
            case BatteryInfo:
            case BatteryInfoWithChargingStatus:
                if (d.length > 0) {
                    response.put(Parameter.BatteryLevel, d[0] & 0xFF);
                }
                response.put(Parameter.IsDeviceCharging, d.length > 1 && d[1] != 0);
                break;
            case EMVStartTransaction:
            case EMVFinalApplicationSelection:
            case EMVTransactionData:
            case EMVResumeTransaction:
            case EMVCompleteTransaction:
                response.putAll(LandiResponseParser.parseEMVCommandResponse(command, expectedAmountDol, expectedResponseDol,
                        expectedClessResponseDol, expectedOnlineDol, expectedClessOnlineDol, d));
                break;
            case RetrieveKSN:
                response.put(Parameter.KSN, ByteUtils.byteArray2HexString(d));
                break;
            default:
                break;
        }
        response.put(Parameter.RawResponse, d.length == 0 ? "" : ByteUtils.byteArray2HexString(d));
        return response;
    }

    /** Turns the link's answer to one command into the response map (or progress) for a DeviceResponseHandler. */
    protected class ResponseHandlerAdapter implements CommandCallback {
        private final DeviceResponseHandler handler;

        public ResponseHandlerAdapter(DeviceResponseHandler handler) {
            this.handler = handler;
        }

        private EnumMap<Parameter, Object> base(Command command, ResponseCode code) {
            EnumMap<Parameter, Object> r = new EnumMap<>(Parameter.class);
            r.put(Parameter.Command, command);
            r.put(Parameter.ResponseCode, code);
            return r;
        }

        @Override
        public void onCommandSent(Command command, String message) {
        }

        @Override
        public void onCommandTimeout(Command command, String message) {
            EnumMap<Parameter, Object> r = base(command, ResponseCode.Error);
            r.put(Parameter.ErrorCode, ErrorCode.ReaderTimeout);
            postResponseOnUiThread(handler, r);
        }

        @Override
        public void onError(Command command, ErrorCode errorCode, String message, byte[] data) {
            EnumMap<Parameter, Object> r = base(command, ResponseCode.Error);
            r.put(Parameter.ErrorCode, errorCode);
            if (message != null) {
                r.put(Parameter.ErrorDetails, message);
            }
            postResponseOnUiThread(handler, r);
        }

        @Override
        public void onProgress(Command command, final ProgressMessage progressMessage, final String message) {
            if (handler != null) {
                handler.onProgress(progressMessage, message);
            }
        }

        @Override
        public void onSuccess(Command command, byte[] data) {
            EnumMap<Parameter, Object> r = parseResponse(command, data);
            r.putAll(base(command, r.get(Parameter.ResponseCode) == ResponseCode.Error ? ResponseCode.Error : ResponseCode.Success));
            postResponseOnUiThread(handler, r);
        }

        @Override
        public void onSuspended(Command command) {
            postResponseOnUiThread(handler, base(command, ResponseCode.Suspended));
        }
    }

    /** The same as ResponseHandlerAdapter, for the device-level commands. */
    protected class DeviceResponseAdapter extends ResponseHandlerAdapter {
        public DeviceResponseAdapter(DeviceResponseHandler handler) {
            super(handler);
        }
    }

    @Override
    public boolean initialize(Context context, Boolean LogEnabled, DeviceStatusHandler statusHandler, LedPairingCallback ledPairingCallback) {
        return false;
    }

    @Override
    public boolean initialize(Context context, DeviceStatusHandler currentDeviceStatusHandler, CalibrationParameters calibrationParameters) {
        return false;
    }

    @Override
    public boolean initialize(Context context, DeviceStatusHandler currentDeviceStatusHandler, CommunicationAdapterInterface communicationAdapter) {
        return false;
    }

    @Override
    public boolean initialize(Context context, boolean LogEnabled, DeviceStatusHandler statusHandler) {
        return false;
    }

    @Override
    public boolean initialize(Context context, boolean LogEnabled, int i, DeviceStatusHandler statusHandler) {
        return false;
    }

    @Override
    public boolean isCommunicationTypeSupportedByPreferredDevices() {
        return false;
    }

    @Override
    public void addVasMerchant(VasMode vasMode, String s, String s1, String s2, DeviceResponseHandler deviceResponseHandler) {
        sendCommandNotSupportedError(Command.AddVasMerchant, deviceResponseHandler);
    }

    @Override
    public void cancelSearch() {
        // not supported by this reader
    }

    @Override
    public void changeSystemLanguage(LanguageCode languageCode, DeviceResponseHandler deviceResponseHandler) {
        sendCommandNotSupportedError(Command.ChangeSystemLanguage, deviceResponseHandler);
    }

    @Override
    public void clearVasMerchants(DeviceResponseHandler deviceResponseHandler) {
        sendCommandNotSupportedError(Command.ClearVasMerchants, deviceResponseHandler);
    }

    @Override
    public void deleteLog(DeviceResponseHandler deviceResponseHandler) {
        sendCommandNotSupportedError(Command.DeleteLog, deviceResponseHandler);
    }

    @Override
    public void enableVasMode(VasMode vasMode, DeviceResponseHandler deviceResponseHandler) {
        sendCommandNotSupportedError(Command.EnableVasMode, deviceResponseHandler);
    }

    @Override
    public void enableVasModeForMerchant(VasMode vasMode, String s, DeviceResponseHandler deviceResponseHandler) {
        sendCommandNotSupportedError(Command.EnableVasModeForMerchant, deviceResponseHandler);
    }

    @Override
    public void enableVasPlseState(Boolean aBoolean, DeviceResponseHandler deviceResponseHandler) {
        sendCommandNotSupportedError(Command.EnableVasPlseState, deviceResponseHandler);
    }

    @Override
    public void getVasDataForMerchant(Integer integer, DeviceResponseHandler deviceResponseHandler) {
        sendCommandNotSupportedError(Command.GetVasDataForMerchant, deviceResponseHandler);
    }

    @Override
    public void getVasErrorMessage(DeviceResponseHandler deviceResponseHandler) {
        sendCommandNotSupportedError(Command.GetVasErrorMessage, deviceResponseHandler);
    }

    @Override
    public void getVasExchangedMessageLog(DeviceResponseHandler deviceResponseHandler) {
        sendCommandNotSupportedError(Command.GetVasExchangedMessageLog, deviceResponseHandler);
    }

    @Override
    public void getVasMerchantCount(DeviceResponseHandler deviceResponseHandler) {
        sendCommandNotSupportedError(Command.GetVasMerchantCount, deviceResponseHandler);
    }

    @Override
    public void getVasVersion(DeviceResponseHandler deviceResponseHandler) {
        sendCommandNotSupportedError(Command.GetVasVersion, deviceResponseHandler);
    }

    @Override
    public void resetLog(DeviceResponseHandler deviceResponseHandler) {
        sendCommandNotSupportedError(Command.ResetLog, deviceResponseHandler);
    }

    @Override
    public void retrieveLog(DeviceResponseHandler deviceResponseHandler) {
        sendCommandNotSupportedError(Command.RetrieveLog, deviceResponseHandler);
    }

    @Override
    public void searchDevices(Context context, Boolean includeBT, Long timeout, SearchListener listener) {
        // not supported by this reader
    }

    @Override
    public void searchDevices(Context context, Boolean includeBT, Long timeout, Short vid, Short pid, List<CommunicationType> trackTypes, SearchListener listener) {
        // not supported by this reader
    }

    @Override
    public void searchDevices(Context context, Boolean includeBT, Long timeout, Short vid, Short pid, SearchListener listener) {
        // not supported by this reader
    }

    @Override
    public void searchDevices(Context context, Boolean includeBT, SearchListener listener) {
        // not supported by this reader
    }

    @Override
    public void searchDevices(Context context, SearchListener searchListener) {
        // not supported by this reader
    }

    @Override
    public void setEnergySaverModeTime(Integer integer, DeviceResponseHandler deviceResponseHandler) {
        sendCommandNotSupportedError(Command.Unknown, deviceResponseHandler);
    }

    @Override
    public void setShutDownModeTime(Integer integer, DeviceResponseHandler deviceResponseHandler) {
        sendCommandNotSupportedError(Command.Unknown, deviceResponseHandler);
    }

    @Override
    public void setUserInterfaceOptions(Integer timeout, LanguageCode languageCode, Set<LanguageCode> languageCodeSet, Boolean useUTF, Byte languageFormat, Byte entrySameAmount, DeviceResponseHandler deviceResponseHandler) {
        sendCommandNotSupportedError(Command.Unknown, deviceResponseHandler);
    }

    @Override
    public void startCalibration(Context context, CalibrationListener calibrationListener) {
        // not supported by this reader
    }

    @Override
    public void startLogRecord(DeviceResponseHandler deviceResponseHandler) {
        sendCommandNotSupportedError(Command.StartLogRecord, deviceResponseHandler);
    }

    @Override
    public void startLogRecord(boolean enable, DeviceResponseHandler deviceResponseHandler) {
        sendCommandNotSupportedError(Command.StartLogRecord, deviceResponseHandler);
    }

    @Override
    public void startVas(Integer integer, Boolean aBoolean, Boolean aBoolean1, Boolean aBoolean2, DeviceResponseHandler deviceResponseHandler) {
        sendCommandNotSupportedError(Command.StartVas, deviceResponseHandler);
    }

    @Override
    public void stopCalibration(Context context) {
        // not supported by this reader
    }

    @Override
    public void stopLogRecord(DeviceResponseHandler deviceResponseHandler) {
        sendCommandNotSupportedError(Command.StopLogRecord, deviceResponseHandler);
    }

    @Override
    public void stopWaitingForMagneticCardSwipe() {
        // not supported by this reader
    }

    @Override
    public void turnOnDeviceViaAudioJack(Context context, TurnOnDeviceCallback turnOnDeviceCallback) {
        // not supported by this reader
    }

    @Override
    public void updateRsaOaepPublicKeyDynamically(String s, String s1, String s2, DeviceResponseHandler deviceResponseHandler) {
        sendCommandNotSupportedError(Command.UpdateRsaOaepPublicKeyDynamically, deviceResponseHandler);
    }

    @Override
    public void waitForMagneticCardSwipe(DeviceResponseHandler deviceResponseHandler) {
        sendCommandNotSupportedError(Command.WaitForMagneticCardSwipe, deviceResponseHandler);
    }


    @Override
    public void enableFirmwareUpdateMode(DeviceResponseHandler handler) {
        sendCommandNotSupportedError(Command.EnableFirmwareUpdateMode, handler);
    }

    @Override
    public void getDeviceStatistics(DeviceResponseHandler handler) {
        sendCommandNotSupportedError(Command.DeviceStatistics, handler);
    }

    @Override
    public void updateFirmware(String rdfPath, DeviceResponseHandler handler) {
        sendCommandNotSupportedError(Command.UpdateFirmware, handler);
    }

    @Override
    public void updateFirmware(String rdfPath, Integer options, DeviceResponseHandler handler) {
        sendCommandNotSupportedError(Command.UpdateFirmware, handler);
    }

    // ---- configuration (ConfigurationManager) ----

    private List<Parameter> expectedAmountDol = new ArrayList<>();
    private List<Parameter> expectedOnlineDol = new ArrayList<>();
    private List<Parameter> expectedResponseDol = new ArrayList<>();
    private List<Parameter> expectedClessOnlineDol = new ArrayList<>();
    private List<Parameter> expectedClessResponseDol = new ArrayList<>();

    private void send(Command command, String commandString, DeviceResponseHandler handler) {
        new RuaCommand(command, commandString, mTimeout).execute(communicationManager, new ResponseHandlerAdapter(handler));
    }

    @Override
    public void setUserInterfaceOptions(Integer displayTime, LanguageCode languageCode, Byte languageFormat, Byte entrySameAmount, DeviceResponseHandler handler) {
        String data = String.format("%04X%s%02X%02X", displayTime * 1000, languageCode.getISO689CodeInHex(), languageFormat, entrySameAmount);
        send(Command.ConfigureUserInterfaceOptions, String.format("FF810600%04X%s00", data.length() / 2, data), handler);
    }

    @Override
    public void setApplicationSelectionFlag(ApplicationSelectionOption option, DeviceResponseHandler handler) {
        send(Command.SetApplicationSelectionFlag, LandiCommandHelper.getApplicationSelectionFlagCommand(option), handler);
    }

    @Override
    public void retrieveKSN(DeviceResponseHandler handler) {
        send(Command.RetrieveKSN, LandiCommandHelper.getRetrieveKSNCommand(0), handler);
    }

    @Override
    public void enableContactless(DeviceResponseHandler handler) {
        send(Command.EnableContactless, LandiCommandHelper.getEnableContactlessCommand(true), handler);
    }

    @Override
    public void setAmountDOL(List<Parameter> dol, DeviceResponseHandler handler) {
        expectedAmountDol = new ArrayList<>(dol);
        send(Command.ConfigureAmountDOLData, LandiCommandHelper.getConfigureDOLListCommand(Command.ConfigureAmountDOLData, dol), handler);
    }

    @Override
    public void setOnlineDOL(List<Parameter> dol, DeviceResponseHandler handler) {
        expectedOnlineDol = new ArrayList<>(dol);
        send(Command.ConfigureOnlineDOLData, LandiCommandHelper.getConfigureDOLListCommand(Command.ConfigureOnlineDOLData, dol), handler);
    }

    @Override
    public void setResponseDOL(List<Parameter> dol, DeviceResponseHandler handler) {
        expectedResponseDol = new ArrayList<>(dol);
        send(Command.ConfigureResponseDOLData, LandiCommandHelper.getConfigureDOLListCommand(Command.ConfigureResponseDOLData, dol), handler);
    }

    @Override
    public void setContactlessOnlineDOL(List<Parameter> dol, DeviceResponseHandler handler) {
        expectedClessOnlineDol = new ArrayList<>(dol);
        send(Command.ConfigureContactlessOnlineDOLData, LandiCommandHelper.getConfigureDOLListCommand(Command.ConfigureContactlessOnlineDOLData, dol), handler);
    }

    @Override
    public void setContactlessResponseDOL(List<Parameter> dol, DeviceResponseHandler handler) {
        expectedClessResponseDol = new ArrayList<>(dol);
        send(Command.ConfigureContactlessResponseDOLData, LandiCommandHelper.getConfigureDOLListCommand(Command.ConfigureContactlessResponseDOLData, dol), handler);
    }

    @Override
    public void setExpectedAmountDOL(List<Parameter> dol) {
        expectedAmountDol = new ArrayList<>(dol);
    }

    @Override
    public void setExpectedOnlineDOL(List<Parameter> dol) {
        expectedOnlineDol = new ArrayList<>(dol);
    }

    @Override
    public void setExpectedResponseDOL(List<Parameter> dol) {
        expectedResponseDol = new ArrayList<>(dol);
    }

    @Override
    public void setExpectedContactlessOnlineDOL(List<Parameter> dol) {
        expectedClessOnlineDol = new ArrayList<>(dol);
    }

    @Override
    public void setExpectedContactlessResponseDOL(List<Parameter> dol) {
        expectedClessResponseDol = new ArrayList<>(dol);
    }

    /** The options travel as one flag bit each (in the order given) and the outcome display time in seconds. */
    @Override
    public void configureContactlessTransactionOptions(Boolean cvmSupported, Boolean amexSupported, Boolean cryptogram17, Boolean onlineCryptogram,
            Boolean online, Boolean magStripe, Boolean magChip, Boolean qvsdc, Boolean msd, Boolean dpasEmv, Boolean dpasMsr,
            Integer outcomeDisplayTime, Boolean disableDiscoverIssuerScript, DeviceResponseHandler handler) {
        Boolean[] flags = {cvmSupported, amexSupported, cryptogram17, onlineCryptogram, online, magStripe, magChip, qvsdc, msd, dpasEmv,
                dpasMsr, disableDiscoverIssuerScript};
        int bits = 0;
        for (int i = 0; i < flags.length; i++) {
            if (Boolean.TRUE.equals(flags[i])) {
                bits |= 1 << i;
            }
        }
        send(Command.ConfigureContactlessTransactionOptions, String.format("FF810A000003%04X%02X00", bits, outcomeDisplayTime & 0xFF), handler);
    }

    @Override
    public void submitPublicKey(PublicKey key, DeviceResponseHandler handler) {
        send(Command.SubmitPublicKey, LandiCommandHelper.getSubmitPublicKeyListCommand(key), handler);
    }

    @Override
    public void submitAIDList(Set<ApplicationIdentifier> aids, DeviceResponseHandler handler) {
        send(Command.SubmitAIDsList, LandiCommandHelper.getSubmitAIDListCommand(Command.SubmitAIDsList, new ArrayList<>(aids)), handler);
    }

    @Override
    public void submitContactlessAIDList(Set<ApplicationIdentifier> aids, DeviceResponseHandler handler) {
        send(Command.SubmitContactlessAIDsList, LandiCommandHelper.getSubmitAIDListCommand(Command.SubmitContactlessAIDsList, new ArrayList<>(aids)), handler);
    }

    @Override
    public void clearAIDSList(DeviceResponseHandler handler) {
        send(Command.ClearAIDsList, LandiCommandHelper.getClearAIDsListCommand(), handler);
    }

    @Override
    public void clearPublicKeys(DeviceResponseHandler handler) {
        send(Command.ClearPublicKeys, LandiCommandHelper.getClearPubliKeysCommand(), handler);
    }

    // ---- transactions (TransactionManager) ----

    /** EMV start, data, complete, final selection and stop, built from the input map's command and tags. */
    @Override
    public void sendCommand(Map<Parameter, Object> input, DeviceResponseHandler handler) {
        Command command = (Command) input.get(Parameter.Command);
        String commandString;
        switch (command) {
            case EMVTransactionStop:
                commandString = LandiCommandHelper.getTransactionStopCommand(input);
                break;
            case EMVFinalApplicationSelection:
                commandString = LandiCommandHelper.getFinalAppSelectionCommand(input);
                break;
            default:
                commandString = LandiCommandHelper.getTransactionCommand(getType(), input);
                break;
        }
        send(command, commandString, handler);
    }

    @Override
    public void waitForCardRemoval(Integer timeoutSeconds, DeviceResponseHandler handler) {
        send(Command.WaitForCardRemoval, LandiCommandHelper.getWaitForCardRemovalCommand(timeoutSeconds), handler);
    }

    @Override
    public void cancelLastCommand() {
        communicationManager.cancelExecute();
    }

    // ---- pairing and the rest ----

    @Override
    public void cancelFirmwareUpdate() {
        communicationManager.cancelFirmwareUpdate();
    }

    /** Audio jack pairing of Bluetooth readers is a MOBY/RP model feature; by default it is not there. */
    @Override
    public void requestPairing(com.valnetia.roamreaderunifiedapi.callback.AudioJackPairingListenerWithDevice listener) {
        listener.onPairNotSupported();
    }

    @Override
    public void confirmPairing(boolean confirmed) {
    }

    @Override
    public void stopInitialization() {
        communicationManager.cancelOpen();
    }
}
