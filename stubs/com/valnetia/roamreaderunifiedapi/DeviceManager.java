/*
 * Declares a reader model's manager. Every initialize overload binds it to an Android Context and
 * a DeviceStatusHandler, getConfigurationManager and getTransactionManager hand out sub-managers,
 * and most commands report back through handler or listener callbacks.
 */
package com.valnetia.roamreaderunifiedapi;

import android.content.Context;

import com.valnetia.roamreaderunifiedapi.callback.CalibrationListener;
import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.callback.LedPairingCallback;
import com.valnetia.roamreaderunifiedapi.callback.ReleaseHandler;
import com.valnetia.roamreaderunifiedapi.callback.SearchListener;
import com.valnetia.roamreaderunifiedapi.callback.TurnOnDeviceCallback;
import com.valnetia.roamreaderunifiedapi.communicationadapter.CommunicationAdapterInterface;
import com.valnetia.roamreaderunifiedapi.constants.ApplicationSelectionOption;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.LanguageCode;
import com.valnetia.roamreaderunifiedapi.constants.VasMode;
import com.valnetia.roamreaderunifiedapi.data.CalibrationParameters;
import com.valnetia.roamreaderunifiedapi.data.Device;

import java.util.List;
import java.util.Set;

// Stand-in for the ROAM reader unified API (reader vendor SDK, not served): a reader model's manager, as the project's
// device managers (LandiReader and its kinds, the auto-detect managers) implement it.
public interface DeviceManager {
    Long DEFAULT_DISCOVERY_DURATION_IN_MILLISECONDS = 10000L;

    void enableFirmwareUpdateMode(DeviceResponseHandler handler);

    void cancelFirmwareUpdate();

    /** Pairs a Bluetooth reader plugged into the audio jack; the outcome reaches the listener. */
    void requestPairing(com.valnetia.roamreaderunifiedapi.callback.AudioJackPairingListenerWithDevice listener);

    /** The user's answer to the passkey comparison of a pairing. */
    void confirmPairing(boolean confirmed);

    /** Stops a connection attempt that initialize started. */
    void stopInitialization();

    void getDeviceStatistics(DeviceResponseHandler handler);

    void updateFirmware(String rdfPath, DeviceResponseHandler handler);

    void updateFirmware(String rdfPath, Integer options, DeviceResponseHandler handler);

    Boolean activateDevice(Device device);

    CommunicationType getActiveCommunicationType();

    ConfigurationManager getConfigurationManager();

    DeviceType getType();

    DisplayControl getDisplayControl();

    KeyPadControl getKeypadControl();

    List<Device> getAvailableDevices();

    TransactionManager getTransactionManager();

    boolean initialize(Context context, Boolean LogEnabled, DeviceStatusHandler statusHandler, LedPairingCallback ledPairingCallback);

    boolean initialize(Context context, DeviceStatusHandler currentDeviceStatusHandler);

    boolean initialize(Context context, DeviceStatusHandler currentDeviceStatusHandler, CalibrationParameters calibrationParameters);

    boolean initialize(Context context, DeviceStatusHandler currentDeviceStatusHandler, CommunicationAdapterInterface communicationAdapter);

    boolean initialize(Context context, boolean LogEnabled, DeviceStatusHandler statusHandler);

    boolean initialize(Context context, boolean LogEnabled, int i, DeviceStatusHandler statusHandler);

    boolean isCommunicationTypeSupportedByPreferredDevices();

    boolean isReady();

    boolean release();

    void addVasMerchant(VasMode vasMode, String s, String s1, String s2, DeviceResponseHandler deviceResponseHandler);

    void cancelSearch();

    void changeSystemLanguage(LanguageCode languageCode, DeviceResponseHandler deviceResponseHandler);

    void clearVasMerchants(DeviceResponseHandler deviceResponseHandler);

    void deleteLog(DeviceResponseHandler deviceResponseHandler);

    void enableVasMode(VasMode vasMode, DeviceResponseHandler deviceResponseHandler);

    void enableVasModeForMerchant(VasMode vasMode, String s, DeviceResponseHandler deviceResponseHandler);

    void enableVasPlseState(Boolean aBoolean, DeviceResponseHandler deviceResponseHandler);

    void generateBeep(DeviceResponseHandler deviceResponseHandler);

    void getBatteryLevelWithChargingStatus(DeviceResponseHandler deviceResponseHandler);

    void getBatteryStatus(DeviceResponseHandler deviceResponseHandler);

    void getDeviceCapabilities(DeviceResponseHandler deviceResponseHandler);

    void getVasDataForMerchant(Integer integer, DeviceResponseHandler deviceResponseHandler);

    void getVasErrorMessage(DeviceResponseHandler deviceResponseHandler);

    void getVasExchangedMessageLog(DeviceResponseHandler deviceResponseHandler);

    void getVasMerchantCount(DeviceResponseHandler deviceResponseHandler);

    void getVasVersion(DeviceResponseHandler deviceResponseHandler);

    void release(ReleaseHandler releaseHandler);

    void resetDevice(DeviceResponseHandler deviceResponseHandler);

    void resetLog(DeviceResponseHandler deviceResponseHandler);

    void retrieveLog(DeviceResponseHandler deviceResponseHandler);

    void searchDevices(Context context, Boolean includeBT, Long timeout, SearchListener listener);

    void searchDevices(Context context, Boolean includeBT, Long timeout, Short vid, Short pid, List<CommunicationType> trackTypes, SearchListener listener);

    void searchDevices(Context context, Boolean includeBT, Long timeout, Short vid, Short pid, SearchListener listener);

    void searchDevices(Context context, Boolean includeBT, SearchListener listener);

    void searchDevices(Context context, SearchListener searchListener);

    void setApplicationSelectionFlag(ApplicationSelectionOption option, DeviceResponseHandler handler);

    void setEnergySaverModeTime(Integer integer, DeviceResponseHandler deviceResponseHandler);

    void setShutDownModeTime(Integer integer, DeviceResponseHandler deviceResponseHandler);

    void setUserInterfaceOptions(Integer displayTime, LanguageCode languageCode, Byte languageFormat, Byte entrySameAmount, DeviceResponseHandler deviceResponseHandler);

    void setUserInterfaceOptions(Integer timeout, LanguageCode languageCode, Set<LanguageCode> languageCodeSet, Boolean useUTF, Byte languageFormat, Byte entrySameAmount, DeviceResponseHandler deviceResponseHandler);

    void startCalibration(Context context, CalibrationListener calibrationListener);

    void startLogRecord(DeviceResponseHandler deviceResponseHandler);

    void startLogRecord(boolean enable, DeviceResponseHandler deviceResponseHandler);

    void startVas(Integer integer, Boolean aBoolean, Boolean aBoolean1, Boolean aBoolean2, DeviceResponseHandler deviceResponseHandler);

    void stopCalibration(Context context);

    void stopLogRecord(DeviceResponseHandler deviceResponseHandler);

    void stopWaitingForMagneticCardSwipe();

    void turnOnDeviceViaAudioJack(Context context, TurnOnDeviceCallback turnOnDeviceCallback);

    void updateRsaOaepPublicKeyDynamically(String s, String s1, String s2, DeviceResponseHandler deviceResponseHandler);

    void waitForMagneticCardSwipe(DeviceResponseHandler deviceResponseHandler);
}
