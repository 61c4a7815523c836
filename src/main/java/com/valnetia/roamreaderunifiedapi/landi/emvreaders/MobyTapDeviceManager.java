/*
 * Drives a reader that is reached locally through an adapter the caller supplies. getInstance
 * builds one shared instance backed by a LandiCommunicationManager. The adapter-taking initialize
 * marks the manager ready, stores the status handler and opens the adapter half a second later;
 * ConnectionStatusCallback then relays open success, open error and close to that handler on the
 * UI thread. searchDevices reports one fixed Local device at once, and getAvailableDevices returns
 * it. Display requests are built by LandiCommandHelper and run as RuaCommands, most other
 * device-level requests answer with a not-supported error, and release closes and detaches the
 * adapter.
 */
package com.valnetia.roamreaderunifiedapi.landi.emvreaders;

import android.content.Context;
import android.os.Handler;

import com.valnetia.roamreaderunifiedapi.ConfigurationManager;
import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.DisplayControl;
import com.valnetia.roamreaderunifiedapi.KeyPadControl;
import com.valnetia.roamreaderunifiedapi.TransactionManager;
import com.valnetia.roamreaderunifiedapi.callback.CalibrationListener;
import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.callback.LedPairingCallback;
import com.valnetia.roamreaderunifiedapi.callback.ReleaseHandler;
import com.valnetia.roamreaderunifiedapi.callback.SearchListener;
import com.valnetia.roamreaderunifiedapi.callback.TurnOnDeviceCallback;
import com.valnetia.roamreaderunifiedapi.communicationadapter.CommunicationAdapterInterface;
import com.valnetia.roamreaderunifiedapi.communicationadapter.ConnectionCallback;
import com.valnetia.roamreaderunifiedapi.communicationmanager.BaseCommunicationManager;
import com.valnetia.roamreaderunifiedapi.communicationmanager.RuaCommand;
import com.valnetia.roamreaderunifiedapi.constants.CalibrationResult;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceStatus;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.DisplayTextCharset;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.LanguageCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.constants.VasMode;
import com.valnetia.roamreaderunifiedapi.data.CalibrationParameters;
import com.valnetia.roamreaderunifiedapi.data.Device;
import com.valnetia.roamreaderunifiedapi.data.DeviceConnectionInfo;
import com.valnetia.roamreaderunifiedapi.landi.communicationadapter.LandiCommunicationManager;
import com.valnetia.roamreaderunifiedapi.utils.LandiCommandHelper;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;

public class MobyTapDeviceManager extends LandiReader {
    private static final String TAG = "MobyTapDeviceManager";
    /**
     * Shared instance, created on the first getInstance call; release here leaves it set, so later
     * calls return the same object.
     */
    private static DeviceManager instance = null;
    /**
     * One callback object is passed to both the open in initialize and the close in release, so
     * every connection event reaches the same handler logic.
     */
    private final ConnectionStatusCallback connectionCallback = new ConnectionStatusCallback();
    private DisplayControl displayControl;
    /**
     * Set by searchDevices; cancelSearch reads it without a null check, so it needs a search to
     * have run first.
     */
    private SearchListener searchListener;
    /**
     * Replaced by each search; until a search runs, getAvailableDevices returns a list holding a
     * single null element.
     */
    private Device device;
    /**
     * Set true only by the adapter-taking initialize and cleared by release; activateDevice,
     * isInitialized and isReady all report this flag, and the other initialize overloads never
     * touch it.
     */
    private boolean initialized;

    /**
     * Private, so getInstance is the only way to build one; it fills the inherited
     * communicationManager field that every RuaCommand in this class executes on.
     */
    private MobyTapDeviceManager(BaseCommunicationManager communicationManager) {

        this.communicationManager = communicationManager;
    }

    public static DeviceManager getInstance() {
        if (instance == null) {
            instance = new MobyTapDeviceManager(new LandiCommunicationManager());
        }
        return instance;
    }

    @Override
    public Boolean activateDevice(Device device) {
        // The given device is ignored; the answer is simply whether the adapter-taking initialize
        // has run since the last release.
        return this.initialized;
    }

    @Override
    public void addVasMerchant(VasMode vasMode, String s, String s1, String s2, DeviceResponseHandler deviceResponseHandler) {
        sendCommandNotSupportedError(Command.AddVasMerchant, deviceResponseHandler);
    }

    @Override
    public void cancelSearch() {
        // Search already completes synchronously, so this only sends one more completion to the
        // last search listener.
        searchListener.onDiscoveryComplete();
    }

    @Override
    public void changeSystemLanguage(LanguageCode languageCode, DeviceResponseHandler deviceResponseHandler) {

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
    public void generateBeep(DeviceResponseHandler deviceResponseHandler) {
        sendCommandNotSupportedError(Command.GenerateBeep, deviceResponseHandler);
    }

    @Override
    public CommunicationType getActiveCommunicationType() {
        return CommunicationType.Local;
    }

    @Override
    public List<Device> getAvailableDevices() {
        // Returns a new mutable list each call, so callers may change it without touching the
        // stored device.
        return new ArrayList<>(Collections.singletonList(device));
    }

    @Override
    public void getBatteryLevelWithChargingStatus(DeviceResponseHandler deviceResponseHandler) {
        sendCommandNotSupportedError(Command.BatteryInfoWithChargingStatus, deviceResponseHandler);
    }

    @Override
    public void getBatteryStatus(DeviceResponseHandler deviceResponseHandler) {
        sendCommandNotSupportedError(Command.BatteryInfo, deviceResponseHandler);
    }

    @Override
    public ConfigurationManager getConfigurationManager() {
        // The manager itself serves as its configuration manager, just as getTransactionManager
        // returns the same object.
        return this;
    }

    @Override
    public DisplayControl getDisplayControl() {
        // Built on first use and cached, so every caller gets the same DisplayControl.
        if (displayControl == null) {
            displayControl = new DisplayControl() {
                @Override
                public void changeBackgroundImage(String imageName, DeviceResponseHandler deviceResponseHandler) {
                    // A null image name is refused locally with InvalidParameters, posted on the
                    // UI thread; nothing is sent to the reader.
                    if (imageName == null) {
                        EnumMap<Parameter, Object> response = new EnumMap<>(Parameter.class);
                        response.put(Parameter.Command, Command.ChangeBackgroundImage);
                        response.put(Parameter.ResponseCode, ResponseCode.Error);
                        response.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);
                        postResponseOnUiThread(deviceResponseHandler, response);
                        return;
                    }
                    // The command text comes from LandiCommandHelper, runs on communicationManager
                    // with the inherited mTimeout, and ResponseHandlerAdapter hands the reader's
                    // reply to the caller's handler; the other display commands below follow the
                    // same path.
                    new RuaCommand(Command.ChangeBackgroundImage, LandiCommandHelper.getChangeBackgroundImageCommand(imageName), mTimeout).execute(communicationManager, new ResponseHandlerAdapter(deviceResponseHandler));
                }

                @Override
                public void clearDisplay(DeviceResponseHandler deviceResponseHandler) {
                    new RuaCommand(Command.ClearDisplay, LandiCommandHelper.getClearDisplayCommand(), mTimeout).execute(communicationManager, new ResponseHandlerAdapter(deviceResponseHandler));

                }

                @Override
                public void enableBackLight(boolean isEnable, DeviceResponseHandler response) {
                    new RuaCommand(Command.EnableBacklight, LandiCommandHelper.getEnableBacklightCommand(isEnable), mTimeout).execute(communicationManager, new ResponseHandlerAdapter(response));
                }

                @Override
                public void returnToHomeScreen(DeviceResponseHandler deviceResponseHandler) {
                    new RuaCommand(Command.ReturnToHomeScreen, LandiCommandHelper.getReturnToHomeScreenCommand(), mTimeout).execute(communicationManager, new ResponseHandlerAdapter(deviceResponseHandler));
                }

                @Override
                public void showMenuOptions(String title, List<String> options, DisplayTextCharset displayTextCharset, DeviceResponseHandler deviceResponseHandler) {
                    // An empty list is refused before any command is built; a null list throws
                    // NullPointerException from size().
                    if (options.size() == 0) {
                        EnumMap<Parameter, Object> response = new EnumMap<>(Parameter.class);
                        response.put(Parameter.Command, Command.CustomMenuSelection);
                        response.put(Parameter.ResponseCode, ResponseCode.Error);
                        response.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);
                        postResponseOnUiThread(deviceResponseHandler, response);
                        return;
                    }
                    new RuaCommand(Command.CustomMenuSelection, LandiCommandHelper.getCustomMenuSelectionCommand(title, options, displayTextCharset), mTimeout).execute(communicationManager, new ResponseHandlerAdapter(deviceResponseHandler));
                }

                @Override
                public void writeText(Integer row, Integer column, DisplayTextCharset dataFormat, String text, DeviceResponseHandler deviceResponseHandler) {
                    // The command is sent only when row and column are both given and the charset
                    // is not EMVL9; for example row 1, column 0 with any other charset goes to the
                    // reader, while a null row falls through to the error below. The text itself
                    // is not checked here.
                    if (!(row == null || column == null || dataFormat == DisplayTextCharset.EMVL9)) {
                        new RuaCommand(Command.DisplayText, LandiCommandHelper.getWriteTextCommand(row, column, dataFormat, text), mTimeout).execute(communicationManager, new ResponseHandlerAdapter(deviceResponseHandler));
                        return;
                    }
                    // Rejected input gets an InvalidParameters error for DisplayText, posted on
                    // the UI thread.
                    EnumMap<Parameter, Object> response = new EnumMap<>(Parameter.class);
                    response.put(Parameter.Command, Command.DisplayText);
                    response.put(Parameter.ResponseCode, ResponseCode.Error);
                    response.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);
                    postResponseOnUiThread(deviceResponseHandler, response);
                }
            };
        }
        return displayControl;
    }

    @Override
    public KeyPadControl getKeypadControl() {
        return getNotSupportedKeyPadControl();
    }

    @Override
    public DeviceType getType() {
        return DeviceType.MOBYTAP;
    }

    @Override
    public TransactionManager getTransactionManager() {
        return this;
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
    public boolean initialize(Context context, DeviceStatusHandler currentDeviceStatusHandler) {
        // These initialize overloads return false and change no state; only the one taking a
        // CommunicationAdapterInterface sets the manager up.
        return false;
    }

    @Override
    public boolean initialize(Context context, DeviceStatusHandler currentDeviceStatusHandler, CalibrationParameters calibrationParameters) {
        return false;
    }

    @Override
    public boolean initialize(Context context, Boolean enableAutoConnectOnHeadsetPlug, DeviceStatusHandler currentDeviceStatusHandler, LedPairingCallback ledPairingCallback) {
        return false;
    }

    @Override
    public boolean initialize(Context context, boolean enableAutoConnectOnHeadsetPlug, int sleepTime, DeviceStatusHandler currentDeviceStatusHandler) {

        return false;
    }

    @Override
    public boolean initialize(Context context, boolean enableAutoConnectOnHeadsetPlug, DeviceStatusHandler currentDeviceStatusHandler) {

        return false;
    }

    @Override
    public boolean initialize(Context context, DeviceStatusHandler currentDeviceStatusHandler, CommunicationAdapterInterface communicationAdapter) {
        // The flag is set before the adapter is opened, so isReady already returns true during the
        // 500 ms delay and also if the open later fails.
        initialized = true;
        this.currentDeviceStatusHandler = currentDeviceStatusHandler;
        // RuaCommands reach the reader through this adapter, which release closes and clears.
        communicationManager.setCommunicationAdapter(communicationAdapter);

        this.context = context;

        // The no-argument Handler binds to the calling thread's Looper, so this overload must be
        // called on a thread that has one, such as the main thread; the open runs 500 ms later and
        // reports through connectionCallback.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                communicationAdapter.open(null, connectionCallback);
            }
        }, 500);
        // The result is LandiReader's initialize(context), which runs before the delayed open has
        // happened.
        return super.initialize(context);
    }


    @Override
    protected boolean isInitialized() {
        return initialized;
    }

    @Override
    public boolean isReady() {
        return initialized;
    }

    @Override
    public boolean release() {
        // Cleared before the adapter is closed, so isReady is already false while the close is in
        // progress.
        initialized = false;
        // The close goes through connectionCallback, whose onClose reports the disconnect and
        // drops the status handler; detaching the adapter afterwards makes a second release skip
        // this block.
        if (communicationManager.getCommunicationAdapter() != null) {
            communicationManager.getCommunicationAdapter().close("",connectionCallback);
            communicationManager.setCommunicationAdapter(null);
        }
        // Returns true whether or not an adapter was attached.
        return true;
    }

    @Override
    public void release(ReleaseHandler releaseHandler) {
        release();
        // done is called synchronously once release has returned, on the caller's thread.
        releaseHandler.done();
    }

    @Override
    public void resetDevice(DeviceResponseHandler deviceResponseHandler) {
        sendCommandNotSupportedError(Command.ResetDevice, deviceResponseHandler);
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
    public void searchDevices(Context context, SearchListener searchListener) {
        // Each shorter overload fills in a default and calls the next: includeBT true, then a
        // 30000 ms timeout, then vid and pid 0, then an empty type list. Only the listener matters
        // to the final method.
        searchDevices(context, true, searchListener);
    }

    @Override
    public void searchDevices(Context context, Boolean includeBT, SearchListener listener) {
        searchDevices(context, includeBT, 30000L, listener);
    }

    @Override
    public void searchDevices(Context context, Boolean includeBT, Long timeout, SearchListener listener) {
        // the given timeout is not used; a fixed 30 s is passed on
        searchDevices(context, includeBT, 30000L, (short) 0, (short) 0, listener);
    }

    @Override
    public void searchDevices(Context context, Boolean includeBT, Long timeout, Short vid, Short pid, SearchListener listener) {
        // An empty list is passed for the communication types, which the seven-argument overload
        // does not read.
        searchDevices(context, includeBT, timeout, vid, pid, new ArrayList(), listener);
    }

    @Override
    public void searchDevices(Context context, Boolean includeBT, Long timeout, Short vid, Short pid, List<CommunicationType> types, SearchListener listener) {
        // Kept so that cancelSearch can signal completion later.
        this.searchListener = listener;
        // A new Device is built on every search and replaces the one returned by
        // getAvailableDevices.
        device = new Device(DeviceType.MOBYTAP, CommunicationType.Local, "MOBY-TAP", "MOBY-TAP");
        searchListener.onDeviceDiscovered(device);

        DeviceConnectionInfo info = new DeviceConnectionInfo(device);
        info.setCommunicationChannel(4);
        // Discovery and completion are both reported synchronously on the calling thread before
        // the method returns.
        searchListener.onDiscoveryComplete();
    }

    @Override
    public void setEnergySaverModeTime(Integer integer, DeviceResponseHandler deviceResponseHandler) {
        sendCommandNotSupportedError(Command.EnergySaverModeTime, deviceResponseHandler);
    }

    @Override
    public void setShutDownModeTime(Integer integer, DeviceResponseHandler deviceResponseHandler) {
        sendCommandNotSupportedError(Command.ShutDownModeTime, deviceResponseHandler);
    }

    @Override
    public void startCalibration(Context context, CalibrationListener calibrationListener) {
        // Calibration finishes at once with CalibrationResult.Ignored and no data.
        calibrationListener.onComplete(CalibrationResult.Ignored, null);
    }

    @Override
    public void startLogRecord(boolean enable, DeviceResponseHandler deviceResponseHandler) {
        sendCommandNotSupportedError(Command.StartLogRecord, deviceResponseHandler);
    }

    @Override
    public void startLogRecord(DeviceResponseHandler deviceResponseHandler) {
        sendCommandNotSupportedError(Command.StartLogRecord, deviceResponseHandler);
    }

    @Override
    public void startVas(Integer integer, Boolean aBoolean, Boolean aBoolean1, Boolean aBoolean2, DeviceResponseHandler deviceResponseHandler) {
        sendCommandNotSupportedError(Command.StartVas, deviceResponseHandler);
    }

    @Override
    public void stopCalibration(Context context) {

    }

    @Override
    public void stopLogRecord(DeviceResponseHandler deviceResponseHandler) {
        sendCommandNotSupportedError(Command.StopLogRecord, deviceResponseHandler);
    }

    @Override
    public void stopWaitingForMagneticCardSwipe() {

    }

    @Override
    public void turnOnDeviceViaAudioJack(Context context, TurnOnDeviceCallback turnOnDeviceCallback) {
        // Reports not supported through the callback instead of an error response.
        turnOnDeviceCallback.notSupported();
    }

    @Override
    public void updateRsaOaepPublicKeyDynamically(String s, String s1, String s2, DeviceResponseHandler deviceResponseHandler) {
        sendCommandNotSupportedError(Command.UpdateRsaOaepPublicKeyDynamically, deviceResponseHandler);
    }

    @Override
    public void waitForMagneticCardSwipe(DeviceResponseHandler deviceResponseHandler) {
        sendCommandNotSupportedError(Command.WaitForMagneticCardSwipe, deviceResponseHandler);
    }

    /**
     * Of these capability overrides, only supportsNFC returns true.
     */
    @Override
    protected boolean supportsAudioJackInterface() {
        return false;
    }

    @Override
    protected boolean supportsBluetoothInterface() {
        return false;
    }

    @Override
    protected boolean supportsNFC() {
        return true;
    }

    @Override
    protected boolean supportsRKI() {
        return false;
    }

    @Override
    protected boolean supportsUSBInterface() {
        return false;
    }

    /**
     * Turns the adapter's connection events into device status updates for the handler stored by
     * initialize.
     */
    private class ConnectionStatusCallback implements ConnectionCallback {

        @Override
        public void onClose(String reason) {
            LogUtils.write(TAG, "MobyTapConnectionCallback::onClose::");
            // Reports disconnected with the adapter's reason, then drops the handler, so later
            // events find none until the next initialize stores one.
            postDeviceStatusOnUiThread(currentDeviceStatusHandler, false, reason);
            currentDeviceStatusHandler = null;
        }

        @Override
        public void onOpenError(DeviceStatus deviceStatus) {
            LogUtils.write(TAG, "MobyTapConnectionCallback::onOpenError::");
            // The failing DeviceStatus is passed on as its string form, with the connected flag
            // false.
            postDeviceStatusOnUiThread(currentDeviceStatusHandler, false, deviceStatus.toString());
        }

        @Override
        public void onOpenSuccess() {
            LogUtils.write(TAG, "MobyTapConnectionCallback::onOpenSuccess::");
            // A successful open reports connected with no message.
            postDeviceStatusOnUiThread(currentDeviceStatusHandler, true, null);
        }
    }
}
