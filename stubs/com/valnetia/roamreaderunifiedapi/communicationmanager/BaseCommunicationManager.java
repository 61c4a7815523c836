package com.valnetia.roamreaderunifiedapi.communicationmanager;

import com.valnetia.roamreaderunifiedapi.callback.CalibrationListener;
import com.valnetia.roamreaderunifiedapi.communicationadapter.CommandCallback;
import com.valnetia.roamreaderunifiedapi.communicationadapter.CommunicationAdapterInterface;
import com.valnetia.roamreaderunifiedapi.communicationadapter.ConnectionBehavior;
import com.valnetia.roamreaderunifiedapi.communicationadapter.ConnectionCallback;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceStatus;
import com.valnetia.roamreaderunifiedapi.data.Device;
import com.valnetia.roamreaderunifiedapi.data.DeviceConnectionInfo;

// Stand-in for the ROAM reader unified API (reader vendor SDK, not served): the base of the project's communication
// managers (LandiCommunicationManager, BbposCommunicationManager): holds the adapter and the device that was opened.
public abstract class BaseCommunicationManager {
    protected Boolean isInitialized = Boolean.FALSE;
    private CommunicationAdapterInterface communicationAdapter;
    private Device activatedDevice;

    public CommunicationAdapterInterface getCommunicationAdapter() {
        return communicationAdapter;
    }

    /** A manager with an adapter is initialized; taking the adapter away un-initializes it. */
    public void setCommunicationAdapter(CommunicationAdapterInterface adapter) {
        this.communicationAdapter = adapter;
        this.isInitialized = adapter != null;
    }

    public Device getActivatedDevice() {
        return activatedDevice;
    }

    public void setActivatedDevice(Device device) {
        this.activatedDevice = device;
    }

    public boolean isConnected() {
        return communicationAdapter != null && communicationAdapter.isConnected();
    }

    public CommunicationType getActiveCommunicationType() {
        return communicationAdapter == null ? CommunicationType.UNKNOWN : communicationAdapter.getActiveCommunicationType();
    }

    public abstract boolean cancelExecute();

    public abstract void cancelFirmwareUpdate();

    public abstract void cancelOpen();

    public abstract void close(String message, ConnectionCallback callback);

    public abstract void execute(Command command, String commandString, int timeout, CommandCallback callback);

    public abstract String getApiVersion();

    public abstract DeviceStatus getDeviceStatus();

    public abstract void open(DeviceConnectionInfo connectionInfo, ConnectionBehavior behavior, ConnectionCallback callback);

    public abstract void release();

    public abstract void startCalibration(CalibrationListener listener);

    public abstract void stopCalibration();

    public abstract void triggerRki(String commandString, CommandCallback callback);

    public abstract void updateFirmware(String fileName, Integer updateAttempts, CommandCallback binaryCallback, ConnectionCallback connectionCallback);
}
