package com.valnetia.roamreaderunifiedapi.communicationadapter;

import android.content.Context;

import com.valnetia.roamreaderunifiedapi.callback.CalibrationListener;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.data.DeviceConnectionInfo;

// Stand-in for the ROAM reader unified API (reader vendor SDK, not served): the link layer a communication manager drives
// (the project's LandiCommunicationAdapter and BbposCommunicationAdapter implement it).
public interface CommunicationAdapterInterface {
    boolean cancelExecute();

    void cancelFirmwareUpdate();

    void cancelOpen();

    void close(String message, ConnectionCallback callback);

    void execute(Command command, String commandHex, int timeout, CommandCallback callback);

    CommunicationType getActiveCommunicationType();

    boolean isConnected();

    void open(DeviceConnectionInfo connectionInfo, ConnectionCallback callback);

    void setContext(Context context);

    void startCalibration(CalibrationListener listener);

    void stopCalibration();

    void triggerRki(String data, DeviceConnectionInfo connectionInfo, CommandCallback callback);

    void updateFirmware(String filePath, DeviceConnectionInfo connectionInfo, CommandCallback commandCallback, ConnectionCallback connectionCallback);
}
