/*
 * Finds which audio-jack reader is attached by trying the preferred device types one at a time. A
 * headset-plug broadcast starts a run: initializeCurrentDeviceManager fetches the manager for the
 * type at deviceIndex and initializes it with DeviceStatusForwarder. The forwarder either confirms
 * the connection, reading the version first for LandiReader, or on error advances deviceIndex and
 * releases the manager; when the release completes, the next type is tried. A run stops past the
 * end of the list or on unplug. A type that really connected and later disconnects is moved to the
 * front for the next run.
 */
package com.valnetia.roamreaderunifiedapi.landi.emvreaders;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valnetia.roamreaderunifiedapi.AutoDetectDeviceManager;
import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.RoamReaderUnifiedAPI;
import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.callback.LedPairingCallback;
import com.valnetia.roamreaderunifiedapi.callback.ReleaseHandler;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.data.CalibrationParameters;
import com.valnetia.roamreaderunifiedapi.data.ReaderVersionInfo;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class AJAutoDetectDeviceManager extends AutoDetectDeviceManager {
    private static final String logTag = "AJAutoDetectDeviceManager";
    /**
     * isCommunicationTypeSupportedByPreferredDevices checks the preferred list against these four
     * types.
     */
    private final List<DeviceType> supportedTypes = Arrays.asList(DeviceType.G4x, DeviceType.RP450c,
            DeviceType.RP750x, DeviceType.RP350x);

    /**
     * True only after handleReallyConnected. It decides whether a disconnect is reported and
     * whether the list is reordered.
     */
    private boolean reallyConnected;
    private DeviceStatusForwarder statusForwarder = new DeviceStatusForwarder();
    private HeadsetPlugReceiver headsetReceiver = new HeadsetPlugReceiver();
    /**
     * Lets a repeated initialize unregister the earlier receiver before registering again, so the
     * receiver is not registered twice.
     */
    private boolean receiverRegistered;
    /**
     * Index into preferredDeviceTypes of the type being tried. A value equal to the list size
     * means every type has been tried.
     */
    private int deviceIndex;
    /**
     * When non-null, it is passed to each tried manager's initialize. Both release overloads clear
     * it.
     */
    private CalibrationParameters calibration;
    private Context context;

    public AJAutoDetectDeviceManager(List<DeviceType> preferredDeviceTypes) {
        super(preferredDeviceTypes);
    }

    /**
     * Returns false at the first preferred type outside supportedTypes. An empty preferred list
     * returns true.
     */
    @Override
    public boolean isCommunicationTypeSupportedByPreferredDevices() {
        for (DeviceType deviceType : preferredDeviceTypes) {
            if (!supportedTypes.contains(deviceType)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean initialize(Context context, DeviceStatusHandler statusHandler) {
        if (this.context != null && receiverRegistered) {
            unregisterAudioJackListener(this.context, headsetReceiver);
        }
        // The receiver and each tried manager use the application context, but super.initialize
        // still receives the original argument.
        this.context = context.getApplicationContext();
        registerAudioJackListener(this.context, headsetReceiver);
        receiverRegistered = true;
        return super.initialize(context, statusHandler);
    }

    @Override
    public boolean release() {
        calibration = null;
        unregisterAudioJackListener(context, headsetReceiver);
        return super.release();
    }

    @Override
    public void release(ReleaseHandler releaseHandler) {
        calibration = null;
        unregisterAudioJackListener(context, headsetReceiver);
        super.release(releaseHandler);
    }

    @Override
    public boolean initialize(Context context, DeviceStatusHandler statusHandler, CalibrationParameters calibrationParameters) {
        // Stored before delegating so that initializeCurrentDeviceManager can use it. The
        // two-argument initialize leaves it unchanged, so it stays until release.
        calibration = calibrationParameters;
        return initialize(context, statusHandler);
    }

    @Override
    public boolean initialize(Context context, Boolean LogEnabled, DeviceStatusHandler statusHandler, LedPairingCallback ledPairingCallback) {
        // The callback is told that LED pairing is unsupported, then normal initialization
        // continues. A null LogEnabled would throw when unboxed.
        ledPairingCallback.notSupported();
        return initialize(context, LogEnabled.booleanValue(), statusHandler);
    }

    @Override
    public boolean initialize(Context context, boolean LogEnabled, int i, DeviceStatusHandler statusHandler) {
        // The logging flag and the int argument are ignored.
        return initialize(context, statusHandler);
    }

    @Override
    public boolean initialize(Context context, boolean LogEnabled, DeviceStatusHandler statusHandler) {
        return initialize(context, statusHandler);
    }

    private void releaseCurrentDeviceManager() {
        if (currentDeviceManager != null) {
            // Release is asynchronous. The next manager is created only from done(), after the
            // current one has been released.
            currentDeviceManager.release(new ReleaseHandler() {
                @Override
                public void done() {
                    currentDeviceManager = null;
                    reallyConnected = false;
                    initializeCurrentDeviceManager();
                }
            });
        }
    }

    private void initializeCurrentDeviceManager() {
        // For example, with three preferred types, index 3 ends the run and posts that detection
        // stopped.
        if (deviceIndex >= preferredDeviceTypes.size()) {
            LogUtils.writeInfo(logTag, "End of the preferred device types list, stop detection");
            postOnDetectionStopped();
            return;
        }
        LogUtils.writeInfo(logTag, "initialize(" + deviceIndex + ")");

        DeviceType deviceType = preferredDeviceTypes.get(deviceIndex);
        currentDeviceManager = RoamReaderUnifiedAPI.getDeviceManager(deviceType);
        // When no manager is returned for the type, nothing is initialized and deviceIndex is left
        // where it was.
        if (currentDeviceManager != null) {
            LogUtils.writeInfo(logTag, "DM.init: " + currentDeviceManager.getType().getDisplayName());

            if (calibration != null) {
                currentDeviceManager.initialize(context, statusForwarder, calibration);
            } else {
                currentDeviceManager.initialize(context, statusForwarder);
            }
        }
    }

    private final class DeviceStatusForwarder implements DeviceStatusHandler {
        @Override
        public void onConnected() {
            LogUtils.writeInfo(logTag, "onConnected() " + currentDeviceName());
            // LandiReader connections count only after a version read whose hardware type matches.
            // Any other manager counts as connected as soon as onConnected arrives.
            if (currentDeviceManager instanceof LandiReader) {
                currentDeviceManager.getConfigurationManager().readVersion(new VersionResponseHandler());
            } else {
                handleReallyConnected();
            }
        }

        private void handleReallyConnected() {
            LogUtils.write(logTag, "onReallyConnected() " + currentDeviceName());
            if (currentDeviceManager != null) {
                reallyConnected = true;
                if (statusHandler != null) {
                    // Detection is marked finished only when there is a status handler to notify.
                    isDetectionInProgress = false;
                    statusHandler.onConnected();
                }
            }
        }

        private final class VersionResponseHandler implements DeviceResponseHandler {
            @Override
            public void onResponse(Map<Parameter, Object> responseData) {
                // An Error response is ignored: no connect and no error, so detection does not
                // advance. A response with no code is treated as success.
                if (ResponseCode.Error != responseData.get(Parameter.ResponseCode)) {
                    ReaderVersionInfo readerVersionInfo = (ReaderVersionInfo) responseData.get(Parameter.ReaderVersionInfo);
                    if (readerVersionInfo != null) {
                        // A mismatch is handled as an error, which moves detection to the next
                        // preferred type, but only when a status handler is set. A missing version
                        // tag always moves on.
                        if (currentDeviceManager.getType().matchesHardwareType(readerVersionInfo.getHardwareType())) {
                            handleReallyConnected();
                        } else {
                            if (statusHandler != null) {
                                DeviceStatusForwarder.this.onError("Hardware Type Mismatch");
                            }
                        }
                    } else {
                        DeviceStatusForwarder.this.onError("ReadVersionInfo tag not in response");
                    }
                }
            }

            @Override
            public void onProgress(ProgressMessage progressMessage, String message) {
            }
        }

        @Override
        public void onDisconnected() {
            LogUtils.writeInfo(logTag, "onDisconnected() " + currentDeviceName());
            if (reallyConnected) {
                reallyConnected = false;
                if (statusHandler != null) {
                    statusHandler.onDisconnected();
                }
                // move the last connected type to the front for the next detection
                preferredDeviceTypes.add(0, preferredDeviceTypes.remove(deviceIndex));
                deviceIndex = 0;
            }
        }

        private String currentDeviceName() {
            return currentDeviceManager == null ? "null" : currentDeviceManager.getType().getDisplayName();
        }

        @Override
        public void onError(String message) {
            LogUtils.write(logTag, "onError() " + currentDeviceName());
            // The index is incremented before the release, so done() initializes the next type
            // rather than the same one again.
            deviceIndex++;
            releaseCurrentDeviceManager();
        }
    }

    private final class HeadsetPlugReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context receiverContext, Intent intent) {
            if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
                // A state of 0 means unplugged and 1 means plugged. Any other value, including -1
                // when the extra is missing, is ignored.
                switch (intent.getIntExtra("state", -1)) {
                    case 0:
                        LogUtils.write(logTag, "Headset is unplugged");
                        postOnDetectionStopped();
                        break;
                    case 1:
                        LogUtils.write(logTag, "Headset is plugged");
                        postOnDetectionStarted();
                        // The index resets only when the last run used up the list. Otherwise
                        // detection resumes at the current index, for example 0 after a
                        // disconnect.
                        if (deviceIndex >= preferredDeviceTypes.size()) {
                            deviceIndex = 0;
                        }
                        initializeCurrentDeviceManager();
                        break;
                }
            }
        }
    }
}
