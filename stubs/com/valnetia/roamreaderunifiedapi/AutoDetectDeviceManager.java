/*
 * The shared state is currentDeviceManager, which only updateDeviceManager sets; release and
 * release(ReleaseHandler) clear it again. isDetectionInProgress is set by postOnDetectionStarted
 * and cleared by postOnDetectionStopped, release and stopInitialization. The two-argument
 * initialize only stores the status handler and returns true. Until a manager is set, the other
 * initialize forms, isReady and the getters give false, null or UNKNOWN, calls without a response
 * handler do nothing, and requestPairing answers onPairNotSupported.
 */
package com.valnetia.roamreaderunifiedapi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.valnetia.roamreaderunifiedapi.callback.CalibrationListener;
import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.callback.LedPairingCallback;
import com.valnetia.roamreaderunifiedapi.callback.ReleaseHandler;
import com.valnetia.roamreaderunifiedapi.callback.SearchListener;
import com.valnetia.roamreaderunifiedapi.callback.TurnOnDeviceCallback;
import com.valnetia.roamreaderunifiedapi.communicationadapter.CommunicationAdapterInterface;
import com.valnetia.roamreaderunifiedapi.communicationmanager.BaseCommunicationManager;
import com.valnetia.roamreaderunifiedapi.constants.ApplicationSelectionOption;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.LanguageCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.constants.VasMode;
import com.valnetia.roamreaderunifiedapi.data.CalibrationParameters;
import com.valnetia.roamreaderunifiedapi.data.Device;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

import java.util.EnumMap;
import java.util.List;
import java.util.Set;

// Stand-in for the ROAM reader unified API (reader vendor SDK, not served): the base of the project's auto-detect managers.
// It finds which of the preferred models is attached and then passes every call to that model's manager; before one is
// found, calls answer CardReaderNotConnected.
public abstract class AutoDetectDeviceManager implements DeviceManager {
    private static final String TAG = "AutoDetectDeviceManager";

    protected final List<DeviceType> preferredDeviceTypes;
    protected DeviceManager currentDeviceManager;
    protected DeviceStatusHandler statusHandler;
    protected BaseCommunicationManager communicationManager;
    protected boolean isDetectionInProgress;

    protected AutoDetectDeviceManager(List<DeviceType> preferredDeviceTypes) {
        this.preferredDeviceTypes = preferredDeviceTypes;
    }

    public abstract boolean isCommunicationTypeSupportedByPreferredDevices();

    @Override
    public boolean initialize(Context context, DeviceStatusHandler statusHandler) {
        this.statusHandler = statusHandler;
        return true;
    }

    @Override
    public boolean release() {
        boolean result = currentDeviceManager == null || currentDeviceManager.release();
        currentDeviceManager = null;
        isDetectionInProgress = false;
        return result;
    }

    @Override
    public void release(ReleaseHandler releaseHandler) {
        release();
        if (releaseHandler != null) {
            releaseHandler.done();
        }
    }

    @Override
    public DeviceType getType() {
        return currentDeviceManager != null ? currentDeviceManager.getType() : DeviceType.UNKNOWN;
    }

    /** The detected model's manager takes over the link that found it, with the device activated. */
    protected void updateDeviceManager(Device device, DeviceType type) {
        currentDeviceManager = communicationManager != null
                ? RoamReaderUnifiedAPI.getDeviceManager(type, communicationManager)
                : RoamReaderUnifiedAPI.getDeviceManager(type);
        if (currentDeviceManager != null) {
            currentDeviceManager.activateDevice(device);
        }
    }

    protected void postOnDetectionStarted() {
        isDetectionInProgress = true;
        LogUtils.write(TAG, "detection started");
    }

    protected void postOnDetectionStopped() {
        isDetectionInProgress = false;
        LogUtils.write(TAG, "detection stopped");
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

    /** connected: onConnected; otherwise onError with the message, or onDisconnected without one. */
    protected void postDeviceStatusOnUiThread(DeviceStatusHandler handler, boolean connected, String message) {
        if (handler == null) {
            return;
        }
        if (connected) {
            handler.onConnected();
        } else if (message != null) {
            handler.onError(message);
        } else {
            handler.onDisconnected();
        }
    }

    private void notifyNotConnected(DeviceResponseHandler handler) {
        EnumMap<Parameter, Object> response = new EnumMap<>(Parameter.class);
        response.put(Parameter.ResponseCode, ResponseCode.Error);
        response.put(Parameter.ErrorCode, ErrorCode.CardReaderNotConnected);
        handler.onResponse(response);
    }

    @Override
    public Boolean activateDevice(Device device) {
        return currentDeviceManager != null ? currentDeviceManager.activateDevice(device) : false;
    }

    @Override
    public CommunicationType getActiveCommunicationType() {
        return currentDeviceManager != null ? currentDeviceManager.getActiveCommunicationType() : null;
    }

    @Override
    public ConfigurationManager getConfigurationManager() {
        return currentDeviceManager != null ? currentDeviceManager.getConfigurationManager() : null;
    }

    @Override
    public DisplayControl getDisplayControl() {
        return currentDeviceManager != null ? currentDeviceManager.getDisplayControl() : null;
    }

    @Override
    public KeyPadControl getKeypadControl() {
        return currentDeviceManager != null ? currentDeviceManager.getKeypadControl() : null;
    }

    @Override
    public List<Device> getAvailableDevices() {
        return currentDeviceManager != null ? currentDeviceManager.getAvailableDevices() : null;
    }

    @Override
    public TransactionManager getTransactionManager() {
        return currentDeviceManager != null ? currentDeviceManager.getTransactionManager() : null;
    }

    @Override
    public boolean initialize(Context context, Boolean LogEnabled, DeviceStatusHandler statusHandler, LedPairingCallback ledPairingCallback) {
        return currentDeviceManager != null ? currentDeviceManager.initialize(context, LogEnabled, statusHandler, ledPairingCallback) : false;
    }

    @Override
    public boolean initialize(Context context, DeviceStatusHandler currentDeviceStatusHandler, CalibrationParameters calibrationParameters) {
        return currentDeviceManager != null ? currentDeviceManager.initialize(context, currentDeviceStatusHandler, calibrationParameters) : false;
    }

    @Override
    public boolean initialize(Context context, DeviceStatusHandler currentDeviceStatusHandler, CommunicationAdapterInterface communicationAdapter) {
        return currentDeviceManager != null ? currentDeviceManager.initialize(context, currentDeviceStatusHandler, communicationAdapter) : false;
    }

    @Override
    public boolean initialize(Context context, boolean LogEnabled, DeviceStatusHandler statusHandler) {
        return currentDeviceManager != null ? currentDeviceManager.initialize(context, LogEnabled, statusHandler) : false;
    }

    @Override
    public boolean initialize(Context context, boolean LogEnabled, int i, DeviceStatusHandler statusHandler) {
        return currentDeviceManager != null ? currentDeviceManager.initialize(context, LogEnabled, i, statusHandler) : false;
    }

    @Override
    public boolean isReady() {
        return currentDeviceManager != null ? currentDeviceManager.isReady() : false;
    }

    @Override
    public void addVasMerchant(VasMode vasMode, String s, String s1, String s2, DeviceResponseHandler deviceResponseHandler) {
        if (currentDeviceManager != null) {
            currentDeviceManager.addVasMerchant(vasMode, s, s1, s2, deviceResponseHandler);
        } else {
            notifyNotConnected(deviceResponseHandler);
        }
    }

    @Override
    public void cancelSearch() {
        if (currentDeviceManager != null) {
            currentDeviceManager.cancelSearch();
        }
    }

    @Override
    public void changeSystemLanguage(LanguageCode languageCode, DeviceResponseHandler deviceResponseHandler) {
        if (currentDeviceManager != null) {
            currentDeviceManager.changeSystemLanguage(languageCode, deviceResponseHandler);
        } else {
            notifyNotConnected(deviceResponseHandler);
        }
    }

    @Override
    public void clearVasMerchants(DeviceResponseHandler deviceResponseHandler) {
        if (currentDeviceManager != null) {
            currentDeviceManager.clearVasMerchants(deviceResponseHandler);
        } else {
            notifyNotConnected(deviceResponseHandler);
        }
    }

    @Override
    public void deleteLog(DeviceResponseHandler deviceResponseHandler) {
        if (currentDeviceManager != null) {
            currentDeviceManager.deleteLog(deviceResponseHandler);
        } else {
            notifyNotConnected(deviceResponseHandler);
        }
    }

    @Override
    public void enableVasMode(VasMode vasMode, DeviceResponseHandler deviceResponseHandler) {
        if (currentDeviceManager != null) {
            currentDeviceManager.enableVasMode(vasMode, deviceResponseHandler);
        } else {
            notifyNotConnected(deviceResponseHandler);
        }
    }

    @Override
    public void enableVasModeForMerchant(VasMode vasMode, String s, DeviceResponseHandler deviceResponseHandler) {
        if (currentDeviceManager != null) {
            currentDeviceManager.enableVasModeForMerchant(vasMode, s, deviceResponseHandler);
        } else {
            notifyNotConnected(deviceResponseHandler);
        }
    }

    @Override
    public void enableVasPlseState(Boolean aBoolean, DeviceResponseHandler deviceResponseHandler) {
        if (currentDeviceManager != null) {
            currentDeviceManager.enableVasPlseState(aBoolean, deviceResponseHandler);
        } else {
            notifyNotConnected(deviceResponseHandler);
        }
    }

    @Override
    public void generateBeep(DeviceResponseHandler deviceResponseHandler) {
        if (currentDeviceManager != null) {
            currentDeviceManager.generateBeep(deviceResponseHandler);
        } else {
            notifyNotConnected(deviceResponseHandler);
        }
    }

    @Override
    public void getBatteryLevelWithChargingStatus(DeviceResponseHandler deviceResponseHandler) {
        if (currentDeviceManager != null) {
            currentDeviceManager.getBatteryLevelWithChargingStatus(deviceResponseHandler);
        } else {
            notifyNotConnected(deviceResponseHandler);
        }
    }

    @Override
    public void getBatteryStatus(DeviceResponseHandler deviceResponseHandler) {
        if (currentDeviceManager != null) {
            currentDeviceManager.getBatteryStatus(deviceResponseHandler);
        } else {
            notifyNotConnected(deviceResponseHandler);
        }
    }

    @Override
    public void getDeviceCapabilities(DeviceResponseHandler deviceResponseHandler) {
        if (currentDeviceManager != null) {
            currentDeviceManager.getDeviceCapabilities(deviceResponseHandler);
        } else {
            notifyNotConnected(deviceResponseHandler);
        }
    }

    @Override
    public void getVasDataForMerchant(Integer integer, DeviceResponseHandler deviceResponseHandler) {
        if (currentDeviceManager != null) {
            currentDeviceManager.getVasDataForMerchant(integer, deviceResponseHandler);
        } else {
            notifyNotConnected(deviceResponseHandler);
        }
    }

    @Override
    public void getVasErrorMessage(DeviceResponseHandler deviceResponseHandler) {
        if (currentDeviceManager != null) {
            currentDeviceManager.getVasErrorMessage(deviceResponseHandler);
        } else {
            notifyNotConnected(deviceResponseHandler);
        }
    }

    @Override
    public void getVasExchangedMessageLog(DeviceResponseHandler deviceResponseHandler) {
        if (currentDeviceManager != null) {
            currentDeviceManager.getVasExchangedMessageLog(deviceResponseHandler);
        } else {
            notifyNotConnected(deviceResponseHandler);
        }
    }

    @Override
    public void getVasMerchantCount(DeviceResponseHandler deviceResponseHandler) {
        if (currentDeviceManager != null) {
            currentDeviceManager.getVasMerchantCount(deviceResponseHandler);
        } else {
            notifyNotConnected(deviceResponseHandler);
        }
    }

    @Override
    public void getVasVersion(DeviceResponseHandler deviceResponseHandler) {
        if (currentDeviceManager != null) {
            currentDeviceManager.getVasVersion(deviceResponseHandler);
        } else {
            notifyNotConnected(deviceResponseHandler);
        }
    }

    @Override
    public void resetDevice(DeviceResponseHandler deviceResponseHandler) {
        if (currentDeviceManager != null) {
            currentDeviceManager.resetDevice(deviceResponseHandler);
        } else {
            notifyNotConnected(deviceResponseHandler);
        }
    }

    @Override
    public void resetLog(DeviceResponseHandler deviceResponseHandler) {
        if (currentDeviceManager != null) {
            currentDeviceManager.resetLog(deviceResponseHandler);
        } else {
            notifyNotConnected(deviceResponseHandler);
        }
    }

    @Override
    public void retrieveLog(DeviceResponseHandler deviceResponseHandler) {
        if (currentDeviceManager != null) {
            currentDeviceManager.retrieveLog(deviceResponseHandler);
        } else {
            notifyNotConnected(deviceResponseHandler);
        }
    }

    @Override
    public void searchDevices(Context context, Boolean includeBT, Long timeout, SearchListener listener) {
        if (currentDeviceManager != null) {
            currentDeviceManager.searchDevices(context, includeBT, timeout, listener);
        }
    }

    @Override
    public void searchDevices(Context context, Boolean includeBT, Long timeout, Short vid, Short pid, List<CommunicationType> trackTypes, SearchListener listener) {
        if (currentDeviceManager != null) {
            currentDeviceManager.searchDevices(context, includeBT, timeout, vid, pid, trackTypes, listener);
        }
    }

    @Override
    public void searchDevices(Context context, Boolean includeBT, Long timeout, Short vid, Short pid, SearchListener listener) {
        if (currentDeviceManager != null) {
            currentDeviceManager.searchDevices(context, includeBT, timeout, vid, pid, listener);
        }
    }

    @Override
    public void searchDevices(Context context, Boolean includeBT, SearchListener listener) {
        if (currentDeviceManager != null) {
            currentDeviceManager.searchDevices(context, includeBT, listener);
        }
    }

    @Override
    public void searchDevices(Context context, SearchListener searchListener) {
        if (currentDeviceManager != null) {
            currentDeviceManager.searchDevices(context, searchListener);
        }
    }

    @Override
    public void setApplicationSelectionFlag(ApplicationSelectionOption option, DeviceResponseHandler handler) {
        if (currentDeviceManager != null) {
            currentDeviceManager.setApplicationSelectionFlag(option, handler);
        } else {
            notifyNotConnected(handler);
        }
    }

    @Override
    public void setEnergySaverModeTime(Integer integer, DeviceResponseHandler deviceResponseHandler) {
        if (currentDeviceManager != null) {
            currentDeviceManager.setEnergySaverModeTime(integer, deviceResponseHandler);
        } else {
            notifyNotConnected(deviceResponseHandler);
        }
    }

    @Override
    public void setShutDownModeTime(Integer integer, DeviceResponseHandler deviceResponseHandler) {
        if (currentDeviceManager != null) {
            currentDeviceManager.setShutDownModeTime(integer, deviceResponseHandler);
        } else {
            notifyNotConnected(deviceResponseHandler);
        }
    }

    @Override
    public void setUserInterfaceOptions(Integer displayTime, LanguageCode languageCode, Byte languageFormat, Byte entrySameAmount, DeviceResponseHandler deviceResponseHandler) {
        if (currentDeviceManager != null) {
            currentDeviceManager.setUserInterfaceOptions(displayTime, languageCode, languageFormat, entrySameAmount, deviceResponseHandler);
        } else {
            notifyNotConnected(deviceResponseHandler);
        }
    }

    @Override
    public void setUserInterfaceOptions(Integer timeout, LanguageCode languageCode, Set<LanguageCode> languageCodeSet, Boolean useUTF, Byte languageFormat, Byte entrySameAmount, DeviceResponseHandler deviceResponseHandler) {
        if (currentDeviceManager != null) {
            currentDeviceManager.setUserInterfaceOptions(timeout, languageCode, languageCodeSet, useUTF, languageFormat, entrySameAmount, deviceResponseHandler);
        } else {
            notifyNotConnected(deviceResponseHandler);
        }
    }

    @Override
    public void startCalibration(Context context, CalibrationListener calibrationListener) {
        if (currentDeviceManager != null) {
            currentDeviceManager.startCalibration(context, calibrationListener);
        }
    }

    @Override
    public void startLogRecord(DeviceResponseHandler deviceResponseHandler) {
        if (currentDeviceManager != null) {
            currentDeviceManager.startLogRecord(deviceResponseHandler);
        } else {
            notifyNotConnected(deviceResponseHandler);
        }
    }

    @Override
    public void startLogRecord(boolean enable, DeviceResponseHandler deviceResponseHandler) {
        if (currentDeviceManager != null) {
            currentDeviceManager.startLogRecord(enable, deviceResponseHandler);
        } else {
            notifyNotConnected(deviceResponseHandler);
        }
    }

    @Override
    public void startVas(Integer integer, Boolean aBoolean, Boolean aBoolean1, Boolean aBoolean2, DeviceResponseHandler deviceResponseHandler) {
        if (currentDeviceManager != null) {
            currentDeviceManager.startVas(integer, aBoolean, aBoolean1, aBoolean2, deviceResponseHandler);
        } else {
            notifyNotConnected(deviceResponseHandler);
        }
    }

    @Override
    public void stopCalibration(Context context) {
        if (currentDeviceManager != null) {
            currentDeviceManager.stopCalibration(context);
        }
    }

    @Override
    public void stopLogRecord(DeviceResponseHandler deviceResponseHandler) {
        if (currentDeviceManager != null) {
            currentDeviceManager.stopLogRecord(deviceResponseHandler);
        } else {
            notifyNotConnected(deviceResponseHandler);
        }
    }

    @Override
    public void stopWaitingForMagneticCardSwipe() {
        if (currentDeviceManager != null) {
            currentDeviceManager.stopWaitingForMagneticCardSwipe();
        }
    }

    @Override
    public void turnOnDeviceViaAudioJack(Context context, TurnOnDeviceCallback turnOnDeviceCallback) {
        if (currentDeviceManager != null) {
            currentDeviceManager.turnOnDeviceViaAudioJack(context, turnOnDeviceCallback);
        }
    }

    @Override
    public void updateRsaOaepPublicKeyDynamically(String s, String s1, String s2, DeviceResponseHandler deviceResponseHandler) {
        if (currentDeviceManager != null) {
            currentDeviceManager.updateRsaOaepPublicKeyDynamically(s, s1, s2, deviceResponseHandler);
        } else {
            notifyNotConnected(deviceResponseHandler);
        }
    }

    @Override
    public void waitForMagneticCardSwipe(DeviceResponseHandler deviceResponseHandler) {
        if (currentDeviceManager != null) {
            currentDeviceManager.waitForMagneticCardSwipe(deviceResponseHandler);
        } else {
            notifyNotConnected(deviceResponseHandler);
        }
    }


    @Override
    public void enableFirmwareUpdateMode(DeviceResponseHandler handler) {
        if (currentDeviceManager != null) {
            currentDeviceManager.enableFirmwareUpdateMode(handler);
        } else {
            notifyNotConnected(handler);
        }
    }

    @Override
    public void getDeviceStatistics(DeviceResponseHandler handler) {
        if (currentDeviceManager != null) {
            currentDeviceManager.getDeviceStatistics(handler);
        } else {
            notifyNotConnected(handler);
        }
    }

    @Override
    public void updateFirmware(String rdfPath, DeviceResponseHandler handler) {
        if (currentDeviceManager != null) {
            currentDeviceManager.updateFirmware(rdfPath, handler);
        } else {
            notifyNotConnected(handler);
        }
    }

    @Override
    public void updateFirmware(String rdfPath, Integer options, DeviceResponseHandler handler) {
        if (currentDeviceManager != null) {
            currentDeviceManager.updateFirmware(rdfPath, options, handler);
        } else {
            notifyNotConnected(handler);
        }
    }

    @Override
    public void cancelFirmwareUpdate() {
        if (currentDeviceManager != null) {
            currentDeviceManager.cancelFirmwareUpdate();
        }
    }

    @Override
    public void requestPairing(com.valnetia.roamreaderunifiedapi.callback.AudioJackPairingListenerWithDevice listener) {
        if (currentDeviceManager != null) {
            currentDeviceManager.requestPairing(listener);
        } else {
            listener.onPairNotSupported();
        }
    }

    @Override
    public void confirmPairing(boolean confirmed) {
        if (currentDeviceManager != null) {
            currentDeviceManager.confirmPairing(confirmed);
        }
    }

    @Override
    public void stopInitialization() {
        if (currentDeviceManager != null) {
            currentDeviceManager.stopInitialization();
        }
        isDetectionInProgress = false;
    }
}
