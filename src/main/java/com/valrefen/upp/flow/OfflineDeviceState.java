/*
 * Runs the start-up handshake with a payment terminal while it is offline, and answers POS
 * requests that are allowed while no lane is open. handlePosMessage starts, rejects or hands off
 * each POS request. handleDeviceMessage routes each device reply by the status field. Each step
 * writes one request through context.writeMessage and sets status to the step that expects the
 * reply, so each incoming message moves the sequence one step on. Values read from the device are
 * stored in the shared context. The goToOnlineState flag decides whether the sequence stops after
 * unit data with DEVICE_INFO_COMPLETE or goes on through AID, VAS, barcode and on-demand setup to
 * OnlineDeviceState.
 */
package com.valrefen.upp.flow;

import com.valrefen.poilib.ErrorCodes;
import com.valrefen.poilib.PoiLibFailureException;
import com.valrefen.poilib.PosRequestMessage;
import com.valrefen.poilib.PosRequestMessageType;
import com.valrefen.poilib.SemanticVersion;
import com.valrefen.poilib.flow.DeviceState;
import com.valrefen.poilib.flow.ErrorPoiEvent;
import com.valrefen.poilib.flow.InformationalPoiEvent;
import com.valrefen.poilib.flow.RequestCompletePoiEvent;
import com.valrefen.poilib.properties.PoiDeviceConnectionType;
import com.valrefen.upp.AbstractUppDevice;
import com.valrefen.upp.AbstractUppDeviceProperties;
import com.valrefen.upp.HealthCheckResponse;
import com.valrefen.upp.UnitDataResponse;
import com.valrefen.upp.UppContext;
import com.valrefen.upp.UppMessage;
import com.valrefen.upp.UppMessageConstants;
import com.valrefen.upp.UppMessageId;
import com.valrefen.upp.barcode.UppBarcodeDeviceType;
import com.valrefen.upp.card.UppCardReaders;
import com.valrefen.upp.config.ConfigElementRequest;
import com.valrefen.upp.config.ConfigId;
import com.valrefen.upp.config.ConfigReadResponseMessage;
import com.valrefen.upp.config.ConfigRequestHelper;
import com.valrefen.upp.config.EmvAidConfig;
import com.valrefen.upp.config.KnownConfigId;
import com.valrefen.upp.file.FileRequestHelper;
import com.valrefen.upp.forms.UppForms;
import com.valrefen.upp.variable.KnownVariableId;
import com.valrefen.upp.variable.VariableMessageStatus;
import com.valrefen.upp.variable.VariableRequestHelper;
import com.valrefen.upp.variable.VariableResponseMessage;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

public class OfflineDeviceState extends AbstractUppDeviceState {

    /**
     * Config and variable flags read from the device are compared against this string to decide
     * whether a feature is on.
     */
    private static final String NUMERAL_ONE = "1";
    /**
     * Terminal id, compared ignoring case, that limits barcode module activation to one RBA
     * terminal model.
     */
    private static final String ISMP4 = "iSMP4";

    /**
     * One value per reply the handshake can be waiting for; INACTIVE means no sequence is running.
     */
    enum Status {
        INACTIVE,
        WAITING_FOR_OFFLINE,
        DETERMINING_APPLICATION,
        VALIDATE_CONFIG,
        READ_EXTERNAL_AID_SELECTION,
        CHECK_QUICKCHIP_SUPPORT,
        READ_INJECTED_KEYS,
        WAITING_FOR_UNIT_REQUEST,
        WAITING_FOR_P2PE_ENABLE,
        READ_AID_CONFIG,
        WAITING_FOR_NULLTIME_CONFIG_SET,
        WAITING_FOR_DATE_CONFIG_SET,
        WAITING_FOR_TIME_CONFIG_SET,
        CHECK_LINE_ITEM_SUPPORT,
        WAITING_FOR_CLESS_SUSPEND_CONFIG_WRITE,
        WAITING_FOR_DISABLE_VAS,
        WAITING_FOR_BARCODE_ON,
        CHECK_RBA_AOD,
        ENABLE_RBA_AOD,
        CHECK_SIG_CAP_SUPPORT,
        WAITING_FOR_DATE_CONFIG_GET,
        CHECK_UTF8ENCODING_SUPPORT
    }

    /**
     * Read by handleDeviceMessage to pick the handler for the next reply, and by the FILE_WRITE,
     * DEVICE_FILES_INFO and READ_CONFIG requests, which are refused unless it is INACTIVE.
     */
    Status status = Status.INACTIVE;

    /**
     * Set by initializeDevice: true for OPEN_LANE and false for DEVICE_INFO; read once unit data
     * arrives to choose between finishing and continuing toward the online state, and by
     * validateConfigs to decide whether missing encryption is fatal.
     */
    private boolean goToOnlineState;

    public OfflineDeviceState(UppContext context) {
        super(context);
    }

    @Override
    protected DeviceState<UppMessage> getErrorState() {
        // A fresh instance starts with status INACTIVE, so recovering from an error drops any
        // half-finished handshake.
        return new OfflineDeviceState(context);
    }

    @Override
    protected void handlePosMessage(PosRequestMessage requestMessage) throws PoiLibFailureException {
        switch(requestMessage.getType()) {
            case OPEN_LANE:
            case DEVICE_INFO:
                // Both requests run the same handshake; only OPEN_LANE keeps going to the online
                // state after unit data, so the request type becomes the flag handed to
                // initializeDevice.
                boolean goToOnlineState = requestMessage.getType() == PosRequestMessageType.OPEN_LANE;
                initializeDevice(goToOnlineState);
                break;
            case REBOOT:
                // On IP connections the heartbeat timer is started before the reboot is sent.
                if (context.getDevice().getProperties().getConnectionType() == PoiDeviceConnectionType.IP) {
                    context.startHeartbeatTimer();
                }
                rebootDevice();
                break;
            // There is nothing to cancel from this state, so the request is accepted without any
            // action.
            case CANCEL:
                break;
            case POLL_DEVICE:
                if (context.pollDevice()) {
                    setEvent(new RequestCompletePoiEvent(RequestCompletePoiEvent.ResultType.POLL_COMPLETE, "Device is available"));
                } else {
                    setEvent(new ErrorPoiEvent("Device is unavailable", 3120));
                }
                break;
            case DEVICE_REMOVED:
                handleDeviceRemovedEvent();
                break;
            case FILE_WRITE:
                // File and config operations run in their own states, so they are refused while a
                // handshake is in progress, to keep their replies apart from handshake replies.
                if (status != Status.INACTIVE) {
                    setEvent(new ErrorPoiEvent("Cannot do file write while lane is busy", ErrorCodes.DEVICE_BUSY));
                    return;
                }
                // The request is forwarded to the new state, which performs the write itself.
                setNextState(new FileWriteState(context, false));
                passPosRequestMessageToNextState(requestMessage);

                //enable heartbeat while file writing
                context.startHeartbeatTimer(true);

                break;
            case DEVICE_FILES_INFO:
                if (status != Status.INACTIVE) {
                    setEvent(new ErrorPoiEvent("Cannot do file write while lane is busy", ErrorCodes.DEVICE_BUSY));
                    return;
                }
                setNextState(new GetFileContentsState(context, false));
                passPosRequestMessageToNextState(requestMessage);
                break;
            case READ_CONFIG:
                if (status != Status.INACTIVE) {
                    setEvent(new ErrorPoiEvent("Cannot do file write while lane is busy", ErrorCodes.DEVICE_BUSY));
                    return;
                }
                setNextState(new ConfigReadState(context, true));
                passPosRequestMessageToNextState(requestMessage);
                break;
            default:
                handleUnknownMessageEvent(requestMessage);
        }
    }

    @Override
    protected void handleDeviceMessage(UppMessage message) throws PoiLibFailureException {
        // Each case checks or stores the reply for the step recorded in status, then sends the
        // next request. Cases that do not call validateMessageHeader (P2PE enable, contactless
        // suspend write, VAS disable, barcode on, AOD enable) move on whatever the reply holds.
        switch (status) {
            case INACTIVE:
                setEvent(new InformationalPoiEvent("Ignoring non-requested device message!"));
                break;
            case WAITING_FOR_OFFLINE:
                handleWaitingForOffline(message);
                break;
            case DETERMINING_APPLICATION: {
                    validateMessageHeader(message, UppMessageId.VARIABLE_READ);
                    VariableResponseMessage variableResponse = new VariableResponseMessage(message);
                    // The original application name sets the application type, which later
                    // isRbaDevice checks depend on; RBA devices get a P2PE enable before the
                    // config read.
                    context.setApplicationType(variableResponse.getDataAsString());
                    if (context.isRbaDevice()) {
                        enableP2Pe();
                    } else {
                        sendConfigMessage();
                    }
                }
                break;
            case WAITING_FOR_P2PE_ENABLE:
                sendConfigMessage();
                break;
            case VALIDATE_CONFIG: //checks OnGuard encryption and gathers config values
            {
                validateMessageHeader(message, UppMessageId.CONFIG_READ);
                // A false result means the lane open was aborted for missing encryption and the
                // error event is already set, so no further request is sent.
                if (validateConfigs(message)) {
                    if (context.isInteracEnabled()) {
                        checkQuickChip();
                    } else {
                        checkExternalAidSelection();
                    }
                }
            }
            break;
            case READ_EXTERNAL_AID_SELECTION: {
                ConfigReadResponseMessage configResponse = new ConfigReadResponseMessage(message);
                // If the read fails, the external AID selection setting in context is left
                // unchanged and the sequence still moves on to the QuickChip check.
                if (configResponse.isSuccess()) {
                    boolean enableExernalAid = configResponse.getValue(KnownConfigId.ENABLE_EXTERNAL_AID_SELECTION).equals(NUMERAL_ONE);
                    context.setExternalAidSelection(enableExernalAid);
                }
                checkQuickChip();
            }
            break;
            case CHECK_QUICKCHIP_SUPPORT: {
                validateMessageHeader(message, UppMessageId.CONFIG_READ);
                validateQuickChip(message);
                checkSmidStatus();
                break;
            } case READ_INJECTED_KEYS: //check variable that holds smid status to determine if devices is already injected
            {
                validateMessageHeader(message, UppMessageId.VARIABLE_READ);
                context.readInjectedKeys(new VariableResponseMessage(message));
                // Once key injection state is read, the device time is zeroed before its date is
                // read and corrected.
                setNullTime();
                break;
            }
            case WAITING_FOR_NULLTIME_CONFIG_SET: {
                validateVariableWrite(message);
                getDeviceDate();
                break;
            }
            case WAITING_FOR_DATE_CONFIG_GET: {
                validateMessageHeader(message, UppMessageId.VARIABLE_READ);
                VariableResponseMessage variableResponse = new VariableResponseMessage(message);
                // Device dates are corrected in steps; each date write lands in
                // WAITING_FOR_DATE_CONFIG_SET, which reads the date again, so this case repeats
                // until the device date equals today.
                updateDateInIncrements(variableResponse.getDataAsString());
                break;
            }
            case WAITING_FOR_DATE_CONFIG_SET: // DATE_MMDDYY update
            {
                validateVariableWrite(message);
                getDeviceDate();
                break;
            }
            case WAITING_FOR_TIME_CONFIG_SET: //TIME_HHMMSS update
            {
                validateVariableWrite(message);
                checkLineItemSupport();
                break;
            }
            case CHECK_LINE_ITEM_SUPPORT:
                validateLineItemSupport(message);
                // RBA devices skip the UTF-8 check and the contactless suspend write and go
                // straight to the health check.
                if (context.isRbaDevice()) {
                    checkSigCapSupport();
                } else {
                    checkUTF8EncodingConfig();
                }
                break;
            case CHECK_UTF8ENCODING_SUPPORT:
            {
                validateMessageHeader(message, UppMessageId.CONFIG_READ);
                validateUTF8EncodingSupport(message);
                setClessSuspendConfig();
                break;
            }
            case WAITING_FOR_CLESS_SUSPEND_CONFIG_WRITE: {
                checkSigCapSupport();
                break;
            }
            case CHECK_SIG_CAP_SUPPORT:
                validateSigCap(message);
                sendUnitRequestDataMessage();
                break;
            case WAITING_FOR_UNIT_REQUEST: {
                validateMessageHeader(message, UppMessageId.UNIT_DATA_REQUEST);
                // The RBA flag is passed so the reply is parsed in that device family's layout.
                UnitDataResponse response = UnitDataResponse.parse(message.getData(), context.isRbaDevice());

                ((AbstractUppDeviceProperties)context.getDevice().getProperties()).attachDeviceData(response, context.isRbaDevice());
                // A firmware string that does not parse only leaves the version unset: it is
                // logged at debug level for RBA and as an error otherwise, and the sequence
                // continues.
                try {
                    context.setVersion(SemanticVersion.parse(context.getDevice().getProperties().getFirmwareVersion()));
                } catch (Exception e) {
                    if (context.isRbaDevice()) {
                        context.getLogger().d("RBA firmware version failed to parse.");
                    } else {
                        context.getLogger().e(e.getMessage(), e);
                    }
                }
                context.getLogger().i(response.toString());

                if (goToOnlineState) {
                    checkAidConfigs();
                } else {
                    // Device-info requests end here and status returns to INACTIVE, so a later
                    // OPEN_LANE can run the handshake again.
                    setEvent(new RequestCompletePoiEvent(RequestCompletePoiEvent.ResultType.DEVICE_INFO_COMPLETE, null));
                    status = Status.INACTIVE;
                }
                break;
            }
            case READ_AID_CONFIG: {
                validateMessageHeader(message, UppMessageId.CONFIG_READ);
                validateAidConfigs(message);
                // Devices whose features report VAS reads get VAS disabled first; either path then
                // leads to the barcode check.
                if (context.getDevice().getFeatures().supportsVasReads()) {
                    disableVas();
                } else {
                    enableBarcodeIfNeeded();
                }
                break;
            }
            case WAITING_FOR_DISABLE_VAS: {
                enableBarcodeIfNeeded();
                break;
            }
            case WAITING_FOR_BARCODE_ON: {
                checkRbaOnDemand();
                break;
            }
            case CHECK_RBA_AOD: {
                handleCheckRbaAOD(message);
                break;
            }
            case ENABLE_RBA_AOD: {
                goToOnlineState();
                break;
            }
        }
    }

    /**
     * The value must be exactly "1" to count as enabled; a missing value counts as unsupported.
     */
    private void validateUTF8EncodingSupport(UppMessage message) {
        ConfigReadResponseMessage configResponse = new ConfigReadResponseMessage(message);
        boolean supported = NUMERAL_ONE.equals(configResponse.getValue(KnownConfigId.UTF8_ENCODING_ENABLED));
        context.setSupportsUTF8Encoding(supported);
    }

    private void checkUTF8EncodingConfig() throws PoiLibFailureException {
        context.writeMessage(ConfigRequestHelper.createConfigReadMessage(KnownConfigId.UTF8_ENCODING_ENABLED));
        status = Status.CHECK_UTF8ENCODING_SUPPORT;
    }

    /**
     * Compares the device date, parsed as midnight local time, with today's midnight. If they
     * match, the current time of day is written. If the device date plus six months is still
     * before today, the date is moved six months forward. Otherwise today is written. Example: a
     * device twenty months behind gets writes at minus fourteen, minus eight and minus two months,
     * then today; the next read matches and the time is written.
     */
    private void updateDateInIncrements(String readDate) throws PoiLibFailureException {
        Date deviceDate = parseDeviceDate(readDate);
        Calendar currentDateStart = Calendar.getInstance();
        currentDateStart.set(Calendar.MILLISECOND, 0);
        currentDateStart.set(Calendar.SECOND, 0);
        currentDateStart.set(Calendar.MINUTE, 0);
        currentDateStart.set(Calendar.HOUR_OF_DAY, 0);
        Date today = currentDateStart.getTime();
        Calendar deviceCalendar = Calendar.getInstance();
        deviceCalendar.setTime(deviceDate);
        // Calendar month addition clamps the day of month, so a date on the 31st moved into a
        // shorter month lands on that month's last day.
        deviceCalendar.add(Calendar.MONTH, 6);
        Date sixMonthsFromDeviceDate = deviceCalendar.getTime();

        Date dateToUse;
        // Equality holds only when the date is exactly today, because both sides are midnight with
        // zero seconds and milliseconds.
        if (deviceDate.getTime() == today.getTime()) {
            dateToUse = null;
        } else if (sixMonthsFromDeviceDate.getTime() < today.getTime()) {
            dateToUse = sixMonthsFromDeviceDate;
        } else {
            dateToUse = today;
        }

        if (dateToUse == null) {
            setDeviceTime(new Date());
        } else {
            setDeviceDate(dateToUse);
        }
    }

    /**
     * Returns null and logs the error when the text does not match two-digit month, day and year.
     */
    private Date parseDeviceDate(String readDate) {
        DateFormat deviceFormat = new SimpleDateFormat("MMddyy", Locale.US);
        Date deviceDate = null;
        try {
            deviceDate = deviceFormat.parse(readDate);
        } catch (ParseException ex) {
            context.getLogger().e("Unable to parse date from device: " + readDate + "\n" + ex.getMessage());
        }
        return deviceDate;
    }

    private void handleWaitingForOffline(UppMessage message) throws PoiLibFailureException {
        // Other message ids are only logged, and status stays WAITING_FOR_OFFLINE until the
        // OFFLINE reply arrives.
        if (message.getId() == UppMessageId.OFFLINE) {
            context.writeMessage(VariableRequestHelper.createVariableReadMessage(KnownVariableId.ORIGINAL_APP_NAME));
            status = Status.DETERMINING_APPLICATION;
        } else {
            context.getLogger().w(String.format("Got message %s when waiting for OFFLINE response", message.getId().name()));
        }
    }

    private void validateQuickChip(UppMessage message) {
        ConfigReadResponseMessage configResponse = new ConfigReadResponseMessage(message);
        // isSuccess is checked first, so a failed read never looks up the value and simply marks
        // QuickChip off.
        context.setQuickChipEnabled(configResponse.isSuccess() && configResponse.getValue(KnownConfigId.OPTIMIZED_QUICK_CHIP).equals(NUMERAL_ONE));
        if (!configResponse.isSuccess()) {
            context.getLogger().d("QuickChip is not supported on this device.");
        }
    }

    private void checkLineItemSupport() throws PoiLibFailureException {
        context.writeMessage(FileRequestHelper.createFindFileMessage(UppForms.LNDISP.getFullPath()));
        status = Status.CHECK_LINE_ITEM_SUPPORT;
    }

    private void validateLineItemSupport(UppMessage message) {
        // The find-file reply for the line display form counts as found only when its first byte
        // is '0'.
        boolean supportsLineItem = message.getFirstByte() == '0';
        context.setSupportsLineItems(supportsLineItem);
    }

    private void checkSigCapSupport() throws PoiLibFailureException {
        context.writeMessage(
                new UppMessage(
                        UppMessageId.HEALTH_CHECK,
                        new byte[]{'0'}));
        status = Status.CHECK_SIG_CAP_SUPPORT;
    }

    private void validateSigCap(UppMessage message) {
        // The health check reply holds the signature capture data, parsed per device family and
        // stored in context for later use.
        HealthCheckResponse response = HealthCheckResponse.parse(message.getData(), context.isRbaDevice());
        context.setHealthCheckData(response);
    }

    private void setDeviceTime(Date currentTime) throws PoiLibFailureException {
        // Formatting a java.util.Date uses the JVM default time zone, so the time written is local
        // wall-clock time.
        SimpleDateFormat hourFormat = new SimpleDateFormat("HHmmss", Locale.US);
        String time = hourFormat.format(currentTime);
        UppMessage timeWriteMessage = VariableRequestHelper.createVariableWriteMessage(KnownVariableId.TIME_HHMMSS, time);
        context.writeMessage(timeWriteMessage);
        status = Status.WAITING_FOR_TIME_CONFIG_SET;
    }

    private void setDeviceDate(Date currentDate) throws PoiLibFailureException {
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMddyy", Locale.US);
        String date = dateFormat.format(currentDate);
        UppMessage dateWriteMessage = VariableRequestHelper.createVariableWriteMessage(KnownVariableId.DATE_MMDDYY, date);
        context.writeMessage(dateWriteMessage);
        status = Status.WAITING_FOR_DATE_CONFIG_SET;
    }

    private void getDeviceDate() throws PoiLibFailureException {
        // Reading the date right after each write means every correction step is checked again by
        // updateDateInIncrements.
        context.writeMessage(VariableRequestHelper.createVariableReadMessage(KnownVariableId.DATE_MMDDYY));
        status = Status.WAITING_FOR_DATE_CONFIG_GET;
    }

    private void setNullTime() throws PoiLibFailureException {
        // Writes midnight as the device time ahead of the date read and any date writes.
        UppMessage nullWriteMessage = VariableRequestHelper.createVariableWriteMessage(KnownVariableId.TIME_HHMMSS, "000000");
        context.writeMessage(nullWriteMessage);
        status = Status.WAITING_FOR_NULLTIME_CONFIG_SET;
    }

    private void checkSmidStatus() throws PoiLibFailureException {
        context.writeMessage(VariableRequestHelper.createVariableReadMessage(KnownVariableId.SMID_STATUS));
        status = Status.READ_INJECTED_KEYS;
    }

    private void checkQuickChip() throws PoiLibFailureException {
        context.writeMessage(ConfigRequestHelper.createConfigReadMessage(KnownConfigId.OPTIMIZED_QUICK_CHIP));
        status = Status.CHECK_QUICKCHIP_SUPPORT;
    }

    private void validateAidConfigs(UppMessage message) {
        ConfigReadResponseMessage configResponse = new ConfigReadResponseMessage(message);
        List<EmvAidConfig> aidConfigs = new ArrayList<>();

        // RBA devices hold 16 AID slots and others 32, matching the ids checkAidConfigs requested.
        // The loop needs the EMV_AID id list to have at least that many entries, or get throws
        // IndexOutOfBoundsException.
        int aidToUse = 32;
        if (context.isRbaDevice()) {
            aidToUse = 16;
        }
        List<KnownConfigId> emvAidConfigs =  ConfigRequestHelper.configMap.get(KnownConfigId.BlockId.EMV_AID);

        for (int i = 0; i < aidToUse; i++) {
            aidConfigs.add(new EmvAidConfig(configResponse.getValue(emvAidConfigs.get(i))));
        }
        context.setAidConfigs(aidConfigs);
    }

    /**
     * Returns false only when the lane is being opened and the encryption method is not the
     * OnGuard value. For DEVICE_INFO the missing encryption is only logged, true is returned and
     * none of the context fields below are set.
     */
    private boolean validateConfigs(UppMessage message) {
        boolean continueLaneOpen = true;

        ConfigReadResponseMessage configResponse = new ConfigReadResponseMessage(message);

        if (verifyOnGuardEnabled(configResponse)) {
            EnumSet<UppCardReaders> enabledReaders = determineEnabledReaders(configResponse);
            context.setEnabledReaders(enabledReaders);
            context.setDebitEnabled(determineDebitEnabled(configResponse));

            context.setTerminalCountry(configResponse.getValue(KnownConfigId.TERMINAL_COUNTRY));
            context.setInteracEnabled(determineInteracEnabled(configResponse));
            context.setBadReadLimits(configResponse.getValue(KnownConfigId.VAR01_MAX_BAD_CARD_READS));
            context.setDisplayEnterCardValue(configResponse.getValue(KnownConfigId.VAR02_DISPLAY_ENTER_CARD_MODE));
            context.setDebitAids(configResponse.getValue(KnownConfigId.VAR06_EMV_DEBIT_AID_LIST));
            context.setPriorityAids(configResponse.getValue(KnownConfigId.VAR09_AID_AUTO_SELECTION_LIST));
            context.setHostSupportClass(configResponse.getValue(KnownConfigId.VAR08_INTERAC_HOST_SUPPORT_CLASS));
            context.setMultiSensoryChimeConfigs(configResponse.getValue(KnownConfigId.VAR13_MULTI_SENSORY_CHIME_CONFIGS));
            context.setDefaultLanguageIndex(configResponse.getValue(KnownConfigId.DEFAULT_LANGUAGE));
            context.setNumberOfSupportedLanguages(configResponse.getValue(KnownConfigId.LANGUAGE_COUNT));
            boolean advertisingEnabled = determineOfflineAdvertisingEnabled(configResponse);
            context.setOfflineAdvertisingEnabled(advertisingEnabled);
            // parseInt throws NumberFormatException if the barcode type value is missing or not
            // numeric, and that ends this step.
            int deviceRawValue = Integer.parseInt(configResponse.getValue(KnownConfigId.BARCODE_DEVICE_TYPE));
            context.setBarcodeDeviceType(UppBarcodeDeviceType.get(deviceRawValue));
            // This first setting allows barcode scanning for any RBA laser scanner;
            // enableBarcodeIfNeeded later narrows it using the terminal id from unit data.
            boolean barcodeEnabled = context.isRbaDevice() && context.getBarcodeDeviceType() == UppBarcodeDeviceType.RBA_LASER_SCANNER;
            ((AbstractUppDevice)context.getDevice()).updateSupportsBarcodeScanning(barcodeEnabled);
        } else if (goToOnlineState) { //opening the lane cannot continue without OnGuard encryption
            context.getLogger().e("OnGuard encryption is not enabled on the device. Cannot continue opening the lane.");
            setEvent(new ErrorPoiEvent("Encryption Not Enabled", 3121, new IllegalStateException("Encryption Not Enabled!")));
            status = Status.INACTIVE;
            continueLaneOpen = false;
        } else {
            context.getLogger().e("OnGuard encryption is not enabled on the device.");
        }

        return continueLaneOpen;
    }

    /**
     * Checks that the reply is a VARIABLE_WRITE and throws on any non-success status, which stops
     * the handshake. Only a failed date write also logs advice to set the date by hand.
     */
    private void validateVariableWrite(UppMessage message) throws PoiLibFailureException {
        validateMessageHeader(message, UppMessageId.VARIABLE_WRITE);
        VariableResponseMessage variableResponse = new VariableResponseMessage(message);
        if (variableResponse.getStatus() != VariableMessageStatus.SUCCESS) {
            PoiLibFailureException ex = new PoiLibFailureException("Failed to write variable");
            if (status == Status.WAITING_FOR_DATE_CONFIG_SET) {
                context.getLogger().e("The date on your device cannot be set, manually configure this before trying again.", ex);
            }
            throw ex;
        }
    }

    private void checkAidConfigs() throws PoiLibFailureException {
        List<KnownConfigId> emvAidConfigs =  ConfigRequestHelper.configMap.get(KnownConfigId.BlockId.EMV_AID);
        if (context.isRbaDevice()) {
            // RBA devices are asked for only the first 16 AID ids, the same count
            // validateAidConfigs reads back.
            emvAidConfigs = emvAidConfigs.subList(0, 16);
        }
        UppMessage configReadMessage = ConfigRequestHelper.createConfigReadMessage(emvAidConfigs.toArray(new ConfigId[0]));
        context.writeMessage(configReadMessage);
        status = Status.READ_AID_CONFIG;
    }

    private void setClessSuspendConfig() throws PoiLibFailureException {
        // The value is written without reading it back; the next reply of any content moves on to
        // the health check.
        context.writeMessage(ConfigRequestHelper.createConfigWriteMessage(
                new ConfigElementRequest(KnownConfigId.CLESS_DEF_SUSPEND_STEP_LIST, "u")));

        status = Status.WAITING_FOR_CLESS_SUSPEND_CONFIG_WRITE;
    }

    private void sendUnitRequestDataMessage() throws PoiLibFailureException {
        context.writeMessage(UppMessageId.UNIT_DATA_REQUEST, UppMessageConstants.EMPTY_PAYLOAD);
        status = Status.WAITING_FOR_UNIT_REQUEST;
    }

    private void sendConfigMessage() throws PoiLibFailureException {
        // One batched read gathers every value validateConfigs needs, so its reply must hold all
        // sixteen ids for the context fields to be filled.
        UppMessage message = ConfigRequestHelper.createConfigReadMessage(
                KnownConfigId.ENCRYPTION_METHOD,
                KnownConfigId.CONTACTLESS_MODE,
                KnownConfigId.EMV_ENABLED,
                KnownConfigId.CARD_1,
                KnownConfigId.TERMINAL_COUNTRY,
                KnownConfigId.INTERAC_ENABLED_FLAG,
                KnownConfigId.VAR01_MAX_BAD_CARD_READS,
                KnownConfigId.VAR02_DISPLAY_ENTER_CARD_MODE,
                KnownConfigId.VAR06_EMV_DEBIT_AID_LIST,
                KnownConfigId.VAR08_INTERAC_HOST_SUPPORT_CLASS,
                KnownConfigId.VAR09_AID_AUTO_SELECTION_LIST,
                KnownConfigId.VAR13_MULTI_SENSORY_CHIME_CONFIGS,
                KnownConfigId.DEFAULT_LANGUAGE,
                KnownConfigId.LANGUAGE_COUNT,
                KnownConfigId.OFFLINE_ADVERTISING,
                KnownConfigId.BARCODE_DEVICE_TYPE);
        context.writeMessage(message);
        status = Status.VALIDATE_CONFIG;
    }

    private void goToOnlineState() throws PoiLibFailureException {
        // Status is reset before the hand-off, so this instance is idle if it is used again.
        status = Status.INACTIVE;
        if (context.isInteracEnabled()) {
            // Interac setup runs before OnlineDeviceState is created, using the Interac flag,
            // terminal country and AID lists stored earlier.
            context.setUpInterac();
        }
        setNextState(new OnlineDeviceState(context, true, true));
    }

    private void enableP2Pe() throws PoiLibFailureException {
        context.writeMessage(
                UppMessageId.P2PE_ENABLE,
                UppMessageConstants.P2PE_ENABLE_PAYLOAD);
        status = Status.WAITING_FOR_P2PE_ENABLE;
    }

    private boolean verifyOnGuardEnabled(ConfigReadResponseMessage configResponse) {
        // Only the exact value "2" counts as OnGuard encryption; any other value, or none, fails
        // the lane open.
        return "2".equals(configResponse.getValue(KnownConfigId.ENCRYPTION_METHOD));
    }

    private boolean determineInteracEnabled(ConfigReadResponseMessage configResults) {
        return NUMERAL_ONE.equals(configResults.getValue(KnownConfigId.INTERAC_ENABLED_FLAG));
    }

    private EnumSet<UppCardReaders> determineEnabledReaders(ConfigReadResponseMessage configResults) {
        String contactlessModeConfig = configResults.getValue(KnownConfigId.CONTACTLESS_MODE);
        String emvEnabledConfig = configResults.getValue(KnownConfigId.EMV_ENABLED);

        // The magnetic stripe reader is always enabled. Contactless is added for mode "9" on any
        // device or "8" on RBA only, and EMV when its flag is "1". Example: mode "8" on a non-RBA
        // device with EMV "1" gives MSR and EMV.
        EnumSet<UppCardReaders> enabledReaders = EnumSet.of(UppCardReaders.MSR);

        if ("9".equals(contactlessModeConfig) || ("8".equals(contactlessModeConfig) && context.isRbaDevice())) {
            enabledReaders.add(UppCardReaders.CLESS);
        }

        if (NUMERAL_ONE.equals(emvEnabledConfig)) {
            enabledReaders.add(UppCardReaders.EMV);
        }
        return enabledReaders;
    }

    private boolean determineDebitEnabled(ConfigReadResponseMessage configResults) {
        String debitEnabledConfig = configResults.getValue(KnownConfigId.CARD_1);
        // The debit flag only needs to start with "1", so longer values such as "10" count as
        // enabled; null counts as disabled.
        return debitEnabledConfig != null && debitEnabledConfig.startsWith(NUMERAL_ONE);
    }

    private void initializeDevice(boolean goToOnlineState) throws PoiLibFailureException {
        this.goToOnlineState = goToOnlineState;
        // A second open or device-info request during a running handshake is refused with
        // LANE_ALREADY_OPENING instead of restarting the sequence.
        if (status == Status.INACTIVE) {
            context.writeMessage(
                    UppMessageId.OFFLINE,
                    UppMessageConstants.OFFLINE_CONNECT_PAYLOAD);
            status = Status.WAITING_FOR_OFFLINE;
        } else {
            setEvent(new ErrorPoiEvent("Lane already opened!", ErrorCodes.LANE_ALREADY_OPENING));
        }
    }

    private void rebootDevice() throws PoiLibFailureException {
        context.writeMessage(new UppMessage(UppMessageId.REBOOT, UppMessageConstants.EMPTY_PAYLOAD));
        // IP and Bluetooth devices also get a heartbeat right after the reboot command.
        if (context.isIpOrBluetoothDevice()) {
            context.writeMessage(UppMessageId.HEARTBEAT, UppMessageConstants.EMPTY_PAYLOAD);
        }
    }

    private boolean determineOfflineAdvertisingEnabled(ConfigReadResponseMessage configResults) {
        // Any value other than "0", including a missing one, counts as offline advertising
        // enabled.
        return !"0".equals(configResults.getValue(KnownConfigId.OFFLINE_ADVERTISING));
    }

    private void disableVas() throws PoiLibFailureException {
        context.writeMessage(UppMessageId.VAS, UppMessageConstants.DISABLE_VAS);
        status = Status.WAITING_FOR_DISABLE_VAS;
    }

    private void enableBarcodeIfNeeded() throws PoiLibFailureException {
        UnitDataResponse extra = (UnitDataResponse) context.getDevice().getProperties().getExtraDeviceData();

        // The module is switched on only for an RBA device with a laser scanner whose unit data
        // reports the iSMP4 terminal id. The extra != null check covers devices for which no unit
        // data object was stored.
        if (context.isRbaDevice() &&
                context.getBarcodeDeviceType() == UppBarcodeDeviceType.RBA_LASER_SCANNER &&
                extra != null &&
                ISMP4.equalsIgnoreCase(extra.getTerminalId())) {
            ((AbstractUppDevice)context.getDevice()).updateSupportsBarcodeScanning(true);
            context.getLogger().i("Turning on barcode module");
            context.writeMessage(UppMessageId.BARCODE_SET, UppMessageConstants.BARCODE_ON);
            status = Status.WAITING_FOR_BARCODE_ON;
        } else {
            ((AbstractUppDevice)context.getDevice()).updateSupportsBarcodeScanning(false);
            // Barcode support is reported as off, and the sequence goes straight to the on-demand
            // check without waiting for a reply.
            checkRbaOnDemand();
        }
    }

    private void checkExternalAidSelection() throws PoiLibFailureException {
        UppMessage message = ConfigRequestHelper.createConfigReadMessage(KnownConfigId.ENABLE_EXTERNAL_AID_SELECTION);
        context.writeMessage(message);
        status = Status.READ_EXTERNAL_AID_SELECTION;
    }

    private void checkRbaOnDemand() throws PoiLibFailureException {
        // Non-RBA devices have no on-demand mode to check and go online at once.
        if (context.isRbaDevice()) {
            UppMessage message = ConfigRequestHelper.createConfigReadMessage(KnownConfigId.ON_DEMAND_MODE);
            context.writeMessage(message);
            status = Status.CHECK_RBA_AOD;
        } else {
            goToOnlineState();
        }
    }

    private void handleCheckRbaAOD(UppMessage message) throws PoiLibFailureException {
        ConfigReadResponseMessage configResponse = new ConfigReadResponseMessage(message);
        // If on-demand mode is already "1", the device goes online. Otherwise on-demand mode, the
        // contactless approval/decline message and the after-approval display are written in one
        // message, and the next reply, in ENABLE_RBA_AOD, completes the hand-off.
        if (configResponse.getValue(KnownConfigId.ON_DEMAND_MODE).equals(NUMERAL_ONE)) {
            goToOnlineState();
        } else {
            context.getLogger().w("AOD is not enabled! Updating package to support AOD!");
            UppMessage writeMessage = ConfigRequestHelper.createConfigWriteMessage(
                    new ConfigElementRequest(KnownConfigId.ON_DEMAND_MODE, NUMERAL_ONE),
                    new ConfigElementRequest(KnownConfigId.CLESS_APPROVAL_DECLINE_MESSAGE, NUMERAL_ONE),
                    new ConfigElementRequest(KnownConfigId.AFTER_APPROVAL_DECLINE_DISPLAY, "2")
            );
            context.writeMessage(writeMessage);
            status = Status.ENABLE_RBA_AOD;
        }
    }
}
