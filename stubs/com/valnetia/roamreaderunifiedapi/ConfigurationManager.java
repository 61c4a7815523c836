/*
 * Declares the reader configuration calls. Most of them take a DeviceResponseHandler for their
 * reply, while activateDevice, the setExpected DOL setters and the keypad and display getters
 * return directly or take no handler.
 */
package com.valnetia.roamreaderunifiedapi;

import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.constants.ApplicationSelectionOption;
import com.valnetia.roamreaderunifiedapi.constants.LanguageCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.data.ApplicationIdentifier;
import com.valnetia.roamreaderunifiedapi.data.Device;
import com.valnetia.roamreaderunifiedapi.data.PublicKey;

import java.util.List;
import java.util.Set;

// Stand-in for the ROAM reader unified API (reader vendor SDK, not served): the reader's configuration commands (the project's
// LandiReader managers implement it). Each answer reaches the handler as a response map.
public interface ConfigurationManager {
    void readVersion(DeviceResponseHandler handler);

    void resetDevice(DeviceResponseHandler handler);

    Boolean activateDevice(Device device);

    void getDeviceCapabilities(DeviceResponseHandler handler);

    void retrieveKSN(DeviceResponseHandler handler);

    void enableContactless(DeviceResponseHandler handler);

    void setAmountDOL(List<Parameter> dol, DeviceResponseHandler handler);

    void setOnlineDOL(List<Parameter> dol, DeviceResponseHandler handler);

    void setResponseDOL(List<Parameter> dol, DeviceResponseHandler handler);

    void setContactlessOnlineDOL(List<Parameter> dol, DeviceResponseHandler handler);

    void setContactlessResponseDOL(List<Parameter> dol, DeviceResponseHandler handler);

    /** The fields the reader's amount DOL reply carries, in order (the reply is parsed with them). */
    void setExpectedAmountDOL(List<Parameter> dol);

    void setExpectedOnlineDOL(List<Parameter> dol);

    void setExpectedResponseDOL(List<Parameter> dol);

    void setExpectedContactlessOnlineDOL(List<Parameter> dol);

    void setExpectedContactlessResponseDOL(List<Parameter> dol);

    void configureContactlessTransactionOptions(Boolean cvmSupported, Boolean amexSupported, Boolean cryptogram17, Boolean onlineCryptogram,
            Boolean online, Boolean magStripe, Boolean magChip, Boolean qvsdc, Boolean msd, Boolean dpasEmv, Boolean dpasMsr,
            Integer outcomeDisplayTime, Boolean disableDiscoverIssuerScript, DeviceResponseHandler handler);

    void setUserInterfaceOptions(Integer displayTime, LanguageCode languageCode, Byte languageFormat, Byte entrySameAmount, DeviceResponseHandler handler);

    void setApplicationSelectionFlag(ApplicationSelectionOption option, DeviceResponseHandler handler);

    void submitPublicKey(PublicKey key, DeviceResponseHandler handler);

    void submitAIDList(Set<ApplicationIdentifier> aids, DeviceResponseHandler handler);

    void submitContactlessAIDList(Set<ApplicationIdentifier> aids, DeviceResponseHandler handler);

    void clearAIDSList(DeviceResponseHandler handler);

    void clearPublicKeys(DeviceResponseHandler handler);

    KeyPadControl getKeypadControl();

    DisplayControl getDisplayControl();
}
