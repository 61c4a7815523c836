/*
 * Driver interface for one payment terminal, obtained from PoiDevice.getDeviceDriver. Callers
 * register callbacks, a logger and event or progress listeners, then issue commands: begin or
 * continue a payment, read a card, prompt for a tip or DCC, show forms and lines, write
 * configuration, files, keys and EMV settings, open or close lanes, reboot or cancel. Almost every
 * command declares PoiLibFailureException; readDeviceInfo delivers its results asynchronously
 * instead of returning them.
 */
package com.valrefen.poilib;

import com.valrefen.logger.Logger;
import com.valrefen.poilib.dcc.DccRatesData;
import com.valrefen.poilib.file.PoiDeviceFilesRequest;
import com.valrefen.poilib.flow.PoiEventListener;
import com.valrefen.poilib.tip.PromptForTipRequest;

public interface PoiDeviceDriver {
    void setDeviceCallbacks(PoiDeviceCallbacks deviceCallbacks);

    /** Returns the underlying PoiDevice from which this PoiDeviceDriver instance was obtained. */
    PoiDevice getUnderlyingDevice();

    /**
     * States listed are not considered "complete", they are simply the key broad categories supported
     * by the PoiDriver API.
     */
    PoiDeviceState getState();

    /**
     * Reads device info (firmware, etc.); results are delivered asynchronously.
     */
    void readDeviceInfo();

    /**
     * Polls the device.
     */
    void pollDevice();

    void authorize(HostResponseData response) throws PoiLibFailureException;

    void loadKeys(HostResponseData response) throws PoiLibFailureException;

    /**
     * Takes a PaymentOptions made by PaymentOptions.builder() or by its constructor.
     */
    void beginPayment(PaymentOptions opts) throws PoiLibFailureException;

    void config(ConfigWriteRequest req) throws PoiLibFailureException;

    void readConfig(ConfigReadRequest req) throws PoiLibFailureException;

    void writeFile(FileWriteRequest req) throws PoiLibFailureException;

    void rebootDevice() throws PoiLibFailureException;

    void setEmvConfigs(String contactEmv, String contactlessEmv) throws PoiLibFailureException;

    /**
     * Resumes a payment started by beginPayment, using the changed payment data.
     */
    void continuePayment(ModifiedPaymentData paymentData) throws PoiLibFailureException;

    void deviceRemoved() throws PoiLibFailureException;

    void promptForTip(PromptForTipRequest req) throws PoiLibFailureException;

    void promptDcc(DccRatesData dccRatesData) throws PoiLibFailureException;

    void cardRead(CardReadOptions opts) throws PoiLibFailureException;

    void cancel() throws PoiLibFailureException;

    // Dropping a form that requires user input.
    void displayForm(DisplayRequest req) throws PoiLibFailureException;

    void lineDisplayRequest(LineDisplayRequest req) throws PoiLibFailureException;

    void openLane() throws PoiLibFailureException;
    void closeLane() throws PoiLibFailureException;

    void getPoiDeviceFiles(PoiDeviceFilesRequest deviceLogRequest) throws PoiLibFailureException;

    void setLocalFilesDirectory(String localFilesPath);

    void setLogger(Logger logger);

    void removeEventListener();

    /**
     * The boolean chooses whether hardware event callbacks are also attached to the log.
     */
    void attachEventListener(PoiEventListener listener, boolean attachHardwareEventCallbackToLog);

    <T> void sendRawMessage(T tm50Message) throws PoiLibFailureException;

    /**
     * The listener receives PoiDeviceProgressMessage values such as WAITING_FOR_CARD or APPROVED.
     */
    void attachProgressListener(PoiDeviceProgressListener poiDeviceProgressListener);
}
