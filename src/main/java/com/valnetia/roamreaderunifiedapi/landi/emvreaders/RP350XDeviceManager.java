/*
 * Drives a reader attached through the audio jack. getInstance, with a default
 * LandiCommunicationManager or a given one, creates a single shared instance that release clears,
 * so the next call builds a fresh one. initialize registers for headset-plug updates on the
 * application context and raises the volume before handing over to LandiReader; release
 * unregisters and hands over as well. Every search reports one fixed AudioJack device. Beep,
 * capabilities and the single-language user-interface options are sent to the reader, while
 * language change, display, keypad and the multi-language options answer as not supported.
 */
package com.valnetia.roamreaderunifiedapi.landi.emvreaders;

import android.content.Context;

import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.DisplayControl;
import com.valnetia.roamreaderunifiedapi.KeyPadControl;
import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.callback.SearchListener;
import com.valnetia.roamreaderunifiedapi.communicationmanager.BaseCommunicationManager;
import com.valnetia.roamreaderunifiedapi.communicationmanager.RuaCommand;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.LanguageCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.data.Device;
import com.valnetia.roamreaderunifiedapi.landi.communicationadapter.LandiCommunicationManager;
import com.valnetia.roamreaderunifiedapi.utils.LandiCommandHelper;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

import java.util.EnumMap;
import java.util.List;
import java.util.Set;

public final class RP350XDeviceManager extends LandiReader {
    /**
     * Shared instance; release sets it back to null.
     */
    private static DeviceManager instance = null;

    /**
     * Private, so instances come only from the two getInstance methods.
     */
    private RP350XDeviceManager(BaseCommunicationManager communicationManager) {
        this.communicationManager = communicationManager;
    }

    public static DeviceManager getInstance() {
        if (instance == null) {
            instance = new RP350XDeviceManager(new LandiCommunicationManager());
        }
        return instance;
    }

    /**
     * Of these capability overrides, only the audio jack one returns true.
     */
    @Override
    protected boolean supportsAudioJackInterface() {
        return true;
    }

    @Override
    protected boolean supportsBluetoothInterface() {
        return false;
    }

    @Override
    protected boolean supportsNFC() {
        return false;
    }

    @Override
    protected boolean supportsRKI() {
        return false;
    }

    @Override
    protected boolean supportsUSBInterface() {
        return false;
    }

    @Override
    public void changeSystemLanguage(LanguageCode languageCode, DeviceResponseHandler deviceResponseHandler) {
        notifyHandlerOfError(Command.ChangeSystemLanguage, ErrorCode.NOT_SUPPORTED_BY_READER, deviceResponseHandler);
    }

    @Override
    public void generateBeep(DeviceResponseHandler deviceResponseHandler) {
        new RuaCommand(Command.GenerateBeep, LandiCommandHelper.getGenerateBeepCommand(), mTimeout).execute(communicationManager, new ResponseHandlerAdapter(deviceResponseHandler));
    }

    @Override
    public void getDeviceCapabilities(DeviceResponseHandler deviceResponseHandler) {
        new RuaCommand(Command.ReadCapabilities, LandiCommandHelper.getReadCapabilitiesCommand(), mTimeout).execute(communicationManager, new ResponseHandlerAdapter(deviceResponseHandler));
    }

    @Override
    public DisplayControl getDisplayControl() {
        return getNotSupportedDisplayControl();
    }

    @Override
    public KeyPadControl getKeypadControl() {
        return getNotSupportedKeyPadControl();
    }

    @Override
    public DeviceType getType() {
        return DeviceType.RP350x;
    }

    @Override
    public boolean initialize(Context context, DeviceStatusHandler currentDeviceStatusHandler) {
        LogUtils.write("RP350XDeviceManager", "initialize");
        // When initialize runs again, the receiver is first unregistered from the previous context
        // so it is not registered twice.
        if (this.context != null && isRegisteredForHeadsetPlugStateUpdates) {
            unregisterAudioJackListener(this.context, mHeadsetPlugStateReceiver);
        }
        // The application context is stored instead of the caller's, so the registration is not
        // tied to the calling component.
        this.context = context.getApplicationContext();
        this.currentDeviceStatusHandler = currentDeviceStatusHandler;
        this.raiseVolume();

        registerAudioJackListener(this.context, mHeadsetPlugStateReceiver);
        isRegisteredForHeadsetPlugStateUpdates = true;
        // The parent receives the caller's original context, not the application context stored
        // above.
        return super.initialize(context, currentDeviceStatusHandler);
    }

    @Override
    public boolean release() {
        LogUtils.write("RP350XDeviceManager", "release");
        // Unregisters only if a registration is recorded, so calling release twice does not
        // unregister twice.
        if (isRegisteredForHeadsetPlugStateUpdates) {
            unregisterAudioJackListener(this.context, mHeadsetPlugStateReceiver);
        }
        isRegisteredForHeadsetPlugStateUpdates = false;
        // Clearing the instance makes the next getInstance build a new manager.
        instance = null;
        return super.release();
    }

    @Override
    public void searchDevices(Context context, SearchListener searchListener) {
        searchDevices(context, true, searchListener);
    }

    @Override
    public void searchDevices(Context context, Boolean includeBT, SearchListener listener) {
        // Reports one fixed AudioJack device and finishes synchronously; includeBT is ignored.
        listener.onDeviceDiscovered(new Device(this.getType(), CommunicationType.AudioJack, "RP350x", "Audio Jack"));
        listener.onDiscoveryComplete();
    }

    @Override
    public void searchDevices(Context context, Boolean includeBT, Long timeout, SearchListener listener) {
        // The longer overloads drop timeout, vid, pid and type filters and all end in the
        // three-argument search.
        searchDevices(context, true, listener);
    }

    @Override
    public void searchDevices(Context context, Boolean includeBT, Long timeout, Short vid, Short pid, SearchListener listener) {
        searchDevices(context, true, listener);
    }

    @Override
    public void searchDevices(Context context, Boolean includeBT, Long timeout, Short vid, Short pid, List<CommunicationType> trackTypes, SearchListener listener) {
        searchDevices(context, true, listener);
    }

    @Override
    public void setUserInterfaceOptions(Integer displayTime, LanguageCode languageCode, Byte languageFormat, Byte entrySameAmount, DeviceResponseHandler deviceResponseHandler) {
        // displayTime is scaled by 1000 and must fit four hex digits: 65 gives 65000, which
        // passes, while 66 gives 66000, which is over 65535 and rejected. entrySameAmount must be
        // 0 or 1, and a null displayTime throws on unboxing.
        if ((displayTime * 1000) > 65535 || (entrySameAmount != 0 && entrySameAmount != 1)) {
            EnumMap<Parameter, Object> response = new EnumMap<>(Parameter.class);
            response.put(Parameter.Command, Command.ConfigureUserInterfaceOptions);
            response.put(Parameter.ResponseCode, ResponseCode.Error);
            response.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);
            postResponseOnUiThread(deviceResponseHandler, response);
            return;
        }
        // For example, displayTime 30 gives 30000, written as 7530, followed by the language code
        // hex, languageFormat and entrySameAmount as two hex digits each.
        String data = String.format("%04X%s%02X%02X", displayTime * 1000, languageCode.getISO689CodeInHex(), languageFormat, entrySameAmount);
        // Prefixes the byte count of data as four hex digits and appends 00; data of 12 hex
        // characters gives a 0006 prefix.
        String lclevel2Params = String.format("%04X%s00", data.length() / 2, data);
        String command = "FF8106" + "00" + lclevel2Params;
        new RuaCommand(Command.ConfigureUserInterfaceOptions, command, mTimeout)
                .execute(communicationManager, new ResponseHandlerAdapter(deviceResponseHandler));
    }

    @Override
    public void setUserInterfaceOptions(Integer timeout, LanguageCode languageCode, Set<LanguageCode> languageCodeSet, Boolean useUTF, Byte languageFormat, Byte entrySameAmount, DeviceResponseHandler deviceResponseHandler) {
        // The multi-language variant is refused as not supported by this reader.
        notifyHandlerOfError(Command.ConfigureUserInterfaceOptions, ErrorCode.NOT_SUPPORTED_BY_READER, deviceResponseHandler);
    }

    /**
     * The given communication manager is used only when no instance exists yet; otherwise it is
     * ignored and the existing manager is returned.
     */
    public static DeviceManager getInstance(BaseCommunicationManager communicationManager) {
        if (instance == null) {
            instance = new RP350XDeviceManager(communicationManager);
        }
        return instance;
    }
}
