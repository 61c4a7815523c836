package com.valnetia.roamreaderunifiedapi;

import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;

import java.util.Map;

// Stand-in for the ROAM reader unified API (reader vendor SDK, not served): the EMV transaction commands (the project's
// LandiReader managers implement it). The input map names the command (Parameter.Command) and carries its tags.
public interface TransactionManager {
    void sendCommand(Map<Parameter, Object> input, DeviceResponseHandler handler);

    void waitForCardRemoval(Integer timeoutSeconds, DeviceResponseHandler handler);

    void cancelLastCommand();
}
