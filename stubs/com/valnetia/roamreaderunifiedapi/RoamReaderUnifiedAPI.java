package com.valnetia.roamreaderunifiedapi;

import com.valnetia.roamreaderunifiedapi.communicationmanager.BaseCommunicationManager;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.landi.emvreaders.MOBY3000DeviceManager;
import com.valnetia.roamreaderunifiedapi.landi.emvreaders.MOBY5500DeviceManager;
import com.valnetia.roamreaderunifiedapi.landi.emvreaders.MOBY6500DeviceManager;
import com.valnetia.roamreaderunifiedapi.landi.emvreaders.MOBY8500DeviceManager;
import com.valnetia.roamreaderunifiedapi.landi.emvreaders.MobyTapDeviceManager;
import com.valnetia.roamreaderunifiedapi.landi.emvreaders.RP350XDeviceManager;
import com.valnetia.roamreaderunifiedapi.landi.emvreaders.RP45BTDeviceManager;
import com.valnetia.roamreaderunifiedapi.landi.emvreaders.RP45USBDeviceManager;
import com.valnetia.roamreaderunifiedapi.landi.emvreaders.RP750XDeviceManager;

// Stand-in for the ROAM reader unified API (reader vendor SDK, not served): the API's entry point; hands out the project's
// device manager of a reader model.
public final class RoamReaderUnifiedAPI {
    private static volatile boolean productionMode;
    private static volatile boolean debugLogging;
    private static volatile boolean responseOnUiThread = true;

    private RoamReaderUnifiedAPI() {
    }

    public static String getApiVersion() {
        return "stand-in-1.0";
    }

    public static void setProductionMode(boolean production) {
        productionMode = production;
    }

    public static void enableDebugLogging(boolean enable) {
        debugLogging = enable;
    }

    /** Whether responses and status changes are delivered on the UI thread (the default). */
    public static boolean postResponseOnUIThread() {
        return responseOnUiThread;
    }

    public static void setPostResponseOnUIThread(boolean onUiThread) {
        responseOnUiThread = onUiThread;
    }

    /** The manager of a reader model; null for a model without one. */
    public static DeviceManager getDeviceManager(DeviceType type) {
        switch (type) {
            case RP350X:
            case RP350x:
                return RP350XDeviceManager.getInstance();
            case RP45BT:
                return RP45BTDeviceManager.getInstance();
            case RP45USB:
                return RP45USBDeviceManager.getInstance();
            case RP750x:
            case RP450C:
            case RP450c:
                return RP750XDeviceManager.getInstance();
            case MOBY3000:
                return MOBY3000DeviceManager.getInstance();
            case MOBY5500:
            case Moby5500:
                return MOBY5500DeviceManager.getInstance();
            case MOBY6500:
                return MOBY6500DeviceManager.getInstance();
            case MOBY8500:
            case Moby8500:
                return MOBY8500DeviceManager.getInstance();
            case MOBYTAP:
                return MobyTapDeviceManager.getInstance();
            default:
                return null;
        }
    }

    /** The manager of a reader model on a link that is already open (the auto-detect managers' case). */
    public static DeviceManager getDeviceManager(DeviceType type, BaseCommunicationManager communicationManager) {
        switch (type) {
            case RP350X:
            case RP350x:
                return RP350XDeviceManager.getInstance(communicationManager);
            case RP45BT:
                return RP45BTDeviceManager.getInstance(communicationManager);
            case RP45USB:
                return RP45USBDeviceManager.getInstance(communicationManager);
            case RP750x:
            case RP450C:
            case RP450c:
                return RP750XDeviceManager.getInstance(communicationManager);
            case MOBY3000:
                return MOBY3000DeviceManager.getInstance(communicationManager);
            case MOBY5500:
            case Moby5500:
                return MOBY5500DeviceManager.getInstance(communicationManager);
            case MOBY6500:
                return MOBY6500DeviceManager.getInstance(communicationManager);
            case MOBY8500:
            case Moby8500:
                return MOBY8500DeviceManager.getInstance(communicationManager);
            default:
                return getDeviceManager(type);
        }
    }
}
