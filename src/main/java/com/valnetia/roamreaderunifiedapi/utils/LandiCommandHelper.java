/*
 * Assembles device commands as hexadecimal strings, with one static builder per operation: card
 * power and presence, keyed and magnetic-stripe entry, EMV transaction steps, AID and CA key
 * loading, PIN prompts, MAC and session keys, VAS merchant setup, logging, power settings and
 * firmware queries. Most builders follow one layout: a fixed four-byte header, a length field
 * holding the payload's byte count (hex characters divided by two), the payload, and a closing
 * "00". Payloads come from enums mapped to selector bytes, from caller-supplied hex strings, from
 * ASCII text converted by HexUtils, or from Parameter-keyed maps encoded as tag-length-value
 * records. The builders share no state and need no call order. Several return null for an
 * unsupported command or a negative timeout, and the certificate builders wrap their payload
 * between a leading "02" and a closing "03" followed by an LRC from HexUtils.
 */
package com.valnetia.roamreaderunifiedapi.utils;

import android.text.TextUtils;

import com.valnetia.roamreaderunifiedapi.KeyPadControl;
import com.valnetia.roamreaderunifiedapi.constants.APDUResponseType;
import com.valnetia.roamreaderunifiedapi.constants.ApplicationSelectionOption;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.DisplayTextCharset;
import com.valnetia.roamreaderunifiedapi.constants.FirmwareChecksumType;
import com.valnetia.roamreaderunifiedapi.constants.FirmwareComponentType;
import com.valnetia.roamreaderunifiedapi.constants.KeyUsage;
import com.valnetia.roamreaderunifiedapi.constants.LanguageCode;
import com.valnetia.roamreaderunifiedapi.constants.MacAlgorithm;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.PaymentInterface;
import com.valnetia.roamreaderunifiedapi.constants.VasMode;
import com.valnetia.roamreaderunifiedapi.data.ApplicationIdentifier;
import com.valnetia.roamreaderunifiedapi.data.EMVTag;
import com.valnetia.roamreaderunifiedapi.data.PublicKey;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Every member is static and the only field is a constant, so the class keeps no mutable state of
 * its own between calls.
 */
public class LandiCommandHelper {

    /**
     * Tag passed to LogUtils.write by the DOL, transaction and transaction-stop builders, which
     * log each command they build.
     */
    private final static String LOG_TAG = "LandiCommandHelper";

    /**
     * Keyed Card Data Command
     */
    public static String getCollectKeyedCardDataCommand() {
        StringBuilder keyedCardDataCommand = new StringBuilder();
        keyedCardDataCommand.append("FF840100");
        keyedCardDataCommand.append("00");
        return keyedCardDataCommand.toString();
    }

    /**
     * Initialize Command
     */
    public static String getBootCommand() {
        StringBuilder bootCommand = new StringBuilder();
        bootCommand.append("F6000A8044DD5AA500FF0000001903");
        return bootCommand.toString();
    }

    /**
     * Software Reset Command
     *
     * @return Software Reset Command
     */
    public static String getResetReaderCommand() {
        StringBuilder resetReaderCommand = new StringBuilder();
        resetReaderCommand.append("FF000000");
        resetReaderCommand.append("00");
        return resetReaderCommand.toString();
    }

    /**
     * Software Version Command
     *
     * @return Software Version Command
     */
    public static String getReadVersionCommand() {
        StringBuilder readVersionCommand = new StringBuilder();
        readVersionCommand.append("FF000100");
        readVersionCommand.append("00");
        return readVersionCommand.toString();
    }

    public static String getReadVersionCommandExt() {
        StringBuilder readVersionCommand = new StringBuilder();
        // Identical to getReadVersionCommand except for the fourth byte, which is "01" instead of
        // "00".
        readVersionCommand.append("FF000101");
        readVersionCommand.append("00");
        return readVersionCommand.toString();
    }

    /**
     * Buzz Command
     *
     * @return Buzz Command
     */
    public static String getGenerateBeepCommand() {
        StringBuilder generateBeepCommand = new StringBuilder();
        generateBeepCommand.append("FF0A0000");
        generateBeepCommand.append("00");
        return generateBeepCommand.toString();
    }

    /**
     * Read Capabilities Command
     *
     * @return Read Capabilities Command
     */
    public static String getReadCapabilitiesCommand() {
        StringBuilder readCapabilitiesCommand = new StringBuilder();
        readCapabilitiesCommand.append("FF000200");
        readCapabilitiesCommand.append("00");
        return readCapabilitiesCommand.toString();
    }

    /**
     * ExchangedAPDUMessage Command
     *
     * @param apduEncryptionMethod User Provided APDU Encryption Method
     * @param paymentInterface     Selected Payment Interface
     * @param dataLength           Coded Encrypted API Message Length
     * @return ExchangedAPDUMessage Command String
     */
    public static String getAPDUExchangeCommand(APDUResponseType apduEncryptionMethod, PaymentInterface paymentInterface, Integer dataLength) {
        StringBuilder exchangedAPDUMessageCommand = new StringBuilder();
        exchangedAPDUMessageCommand.append("FFFE");
        // Switching on a null enum throws NullPointerException, so both enum arguments must be
        // non-null; the encryption selector is one byte, 00 to 02.
        switch (apduEncryptionMethod) {
            case Clear:
                exchangedAPDUMessageCommand.append("00");
                break;
            case RoamEncryption:
                exchangedAPDUMessageCommand.append("01");
                break;
            case OnGuardEncryption:
                exchangedAPDUMessageCommand.append("02");
                break;
        }
        // Only ICC, SAM, RF and MifareRF are mapped here, so ICC_ISO and SAM_ISO, which
        // getPowerCardCommand accepts, add no selector byte in this method.
        switch (paymentInterface) {
            case ICC:
                exchangedAPDUMessageCommand.append("00");
                break;
            case SAM:
                exchangedAPDUMessageCommand.append("01");
                break;
            case RF:
                exchangedAPDUMessageCommand.append("02");
                break;
            case MifareRF:
                exchangedAPDUMessageCommand.append("05");
                break;
        }
        // Only a header is produced: dataLength is written as one byte between "0230" and the
        // closing "00", for example 40 becomes "28", and no message bytes are appended by this
        // method.
        exchangedAPDUMessageCommand.append(String.format("0230%02X00", dataLength));
        return exchangedAPDUMessageCommand.toString();
    }


    /**
     * Read Magnetic Stripe Data Command
     *
     * @return Read Magnetic Stripe Data Command String
     */
    public static String getReadMagStripeCommand() {
        StringBuilder readMagStripeCommand = new StringBuilder();
        readMagStripeCommand.append("FF03020003FFFF0000");
        return readMagStripeCommand.toString();
    }

    /**
     * Set User Interface Options Command
     *
     * @return Set User Interface Options Command
     */
    public static String getSetUserInterfaceOptionsCommand() {
        StringBuilder userInterfaceOptionsCommand = new StringBuilder();
        // Fixed form of the extended builder below, with all options already encoded, so it takes
        // no arguments.
        userInterfaceOptionsCommand.append("FF81060000063A980000000100");
        return userInterfaceOptionsCommand.toString();
    }

    /**
     * Builds the extended form (fourth byte "01") from the caller's options: the timeout in
     * milliseconds, the landing language, a language count followed by the hex list from
     * LanguageCode, a compatibility flag and two one-byte timeouts. The length field is computed
     * only after this subcommand data is fully assembled, so it always matches the data that
     * follows.
     */
    public static String getExtendedSetUserInterfaceOptionsCommand(Integer timeout, LanguageCode landingLanguageCode, Set<LanguageCode> languageCodes, boolean compatibilityFlag, Byte nfcOffTimeout, Byte rfPollTimeout) {
        StringBuilder userInterfaceOptionsCommand = new StringBuilder();
        userInterfaceOptionsCommand.append("FF810601");
        StringBuilder userInterfaceSubcmdData = new StringBuilder();
        // Seconds are multiplied by 1000 and written as four hex digits, for example 30 s gives
        // 30000, written "7530".
        userInterfaceSubcmdData.append(String.format("%04X", timeout * 1000));
        userInterfaceSubcmdData.append(landingLanguageCode.getISO689CodeInHex());
        // The count is the size of the whole set passed in; a null set throws here before anything
        // is returned.
        userInterfaceSubcmdData.append(String.format("%02X", languageCodes.size()));
        userInterfaceSubcmdData.append(LanguageCode.getSupportedLanguagesHexString(languageCodes, landingLanguageCode));
        userInterfaceSubcmdData.append(compatibilityFlag ? "01" : "00");
        // Byte arguments are formatted as unsigned values, so a negative Byte such as -1 is
        // written "FF".
        userInterfaceSubcmdData.append(String.format("%02X", nfcOffTimeout));
        userInterfaceSubcmdData.append(String.format("%02X", rfPollTimeout));
        // The length counts the subcommand bytes only, not the header, e.g. 24 hex characters of
        // data give "000C".
        userInterfaceOptionsCommand.append(String.format("%04X%s00", userInterfaceSubcmdData.length() / 2, userInterfaceSubcmdData));
        return userInterfaceOptionsCommand.toString();
    }

    /********
     * Capture Key Press Command
     */
    public static String getCaptureKeyPressCommandWithTimeout(Integer timeoutInSeconds) {
        StringBuilder captureKeyPressCommand = new StringBuilder();
        captureKeyPressCommand.append("FF09000002");
        // A negative timeout yields null rather than a command, while zero passes through and is
        // encoded as "0000".
        if (timeoutInSeconds < 0)
            return null;
        // Values above 0xFFFF are clamped so the field never exceeds four digits, e.g. 70000
        // seconds becomes 65535.
        timeoutInSeconds = (timeoutInSeconds > 0xFFFF) ? 0xFFFF : timeoutInSeconds;

        // The timeout is written as four uppercase hex digits, for example 30 becomes
        // "001E".
        captureKeyPressCommand.append(String.format("%04X", timeoutInSeconds));
        captureKeyPressCommand.append("00");

        return captureKeyPressCommand.toString();
    }

    /********
     * Get Power Card Command
     */
    public static String getPowerCardCommand(boolean powerUpFlag, PaymentInterface paymentInterface) {
        StringBuilder powerCardCommand = new StringBuilder();
        // The third byte sets the direction: "01" when powerUpFlag is true, "00" otherwise.
        if (powerUpFlag) {
            powerCardCommand.append("FF0201");
        } else {
            powerCardCommand.append("FF0200");
        }
        // Six interfaces are mapped here, the ISO variants taking 03 and 04, between SAM and
        // MifareRF.
        switch (paymentInterface) {
            case ICC:
                powerCardCommand.append("00");
                break;
            case SAM:
                powerCardCommand.append("01");
                break;
            case RF:
                powerCardCommand.append("02");
                break;
            case MifareRF:
                powerCardCommand.append("05");
                break;
            case ICC_ISO:
                powerCardCommand.append("03");
                break;
            case SAM_ISO:
                powerCardCommand.append("04");
                break;
        }
        powerCardCommand.append("00");
        return powerCardCommand.toString();
    }

    /**
     * Submit AID List
     */
    public static String getSubmitAIDListCommand(Command command, List<ApplicationIdentifier> applicationIdentifierList) {
        StringBuilder submitAIDListString = new StringBuilder();
        StringBuilder dataBuilder = new StringBuilder();
        submitAIDListString.append("FF8100");
        // The fourth byte selects the list kind: contactless AIDs 02, AIDs with TLV data 03, and
        // any other Command falls back to 00.
        if (command == Command.SubmitContactlessAIDsList) {
            submitAIDListString.append("02");
        } else if (command == Command.SubmitAIDsWithTLVDataList) {
            submitAIDListString.append("03");
        } else {
            submitAIDListString.append("00");
        }

        // The payload begins with a one-byte entry count followed by each identifier's own
        // formatted encoding, in list order. An empty list still gives a one-byte payload "00".
        dataBuilder.append(String.format("%02X", applicationIdentifierList.size()));
        for (ApplicationIdentifier id : applicationIdentifierList) {
            dataBuilder.append(id.getFormattedString());
        }
        // The length is taken after all entries are appended and includes the count byte, e.g. two
        // 10-byte entries give 21 bytes, written "0015".
        submitAIDListString.append(String.format("%04X", dataBuilder.length() / 2));
        submitAIDListString.append(dataBuilder);
        submitAIDListString.append("00");
        return submitAIDListString.toString();


    }

    public static String getClearAIDsListCommand() {
        StringBuilder clearAIDSListCommand = new StringBuilder();
        clearAIDSListCommand.append("FF810100000000");
        return clearAIDSListCommand.toString();
    }

    public static String getDeviceStatisticsCommand() {
        StringBuilder deviceStatisticsCommand = new StringBuilder();
        deviceStatisticsCommand.append("FF88010000");
        return deviceStatisticsCommand.toString();
    }

    /**
     * Set Final App Selection Command
     */
    public static String getFinalAppSelectionCommand(Map<Parameter, Object> input) {
        StringBuilder finalAppSelectionCommand = new StringBuilder();
        // The AID is read from the map and cast to String, so it must already be a hex string; a
        // non-String value throws ClassCastException and an absent key fails with
        // NullPointerException at the length call.
        String applicationIdentifier = (String) input.get(Parameter.ApplicationIdentifier);
        finalAppSelectionCommand.append("FF811200");
        // Length is the AID's byte count, e.g. a 14-character AID gives 7, written "0007".
        finalAppSelectionCommand.append(String.format("%04X", applicationIdentifier.length() / 2));
        finalAppSelectionCommand.append(applicationIdentifier);
        finalAppSelectionCommand.append("00");
        return finalAppSelectionCommand.toString();
    }


    /**
     * Submit Public Keys Command
     */
    public static String getSubmitPublicKeyListCommand(PublicKey key) {
        StringBuilder submitPublicKeyListString = new StringBuilder();
        // One key per command: the key's own formatted string is the whole payload, and its byte
        // count fills the four-digit length.
        String formattedKey = key.getFormattedString();
        submitPublicKeyListString.append("FF810200");
        submitPublicKeyListString.append(String.format("%04X", formattedKey.length() / 2));
        submitPublicKeyListString.append(formattedKey);
        submitPublicKeyListString.append("00");
        return submitPublicKeyListString.toString();
    }

    public static String getClearPubliKeysCommand() {
        StringBuilder clearPublicKeysCommand = new StringBuilder();
        clearPublicKeysCommand.append("FF810400000000");
        return clearPublicKeysCommand.toString();
    }

    /**
     * Set Application Selection Flag
     */
    public static String getApplicationSelectionFlagCommand(ApplicationSelectionOption selectionOption) {
        StringBuilder applicationSelectionFlagCommand = new StringBuilder();
        applicationSelectionFlagCommand.append("FF8105");
        // External gives 00 and PinPad gives 01; nothing else in the frame varies, so the result
        // is one of two fixed strings.
        switch (selectionOption) {
            case External:
                applicationSelectionFlagCommand.append("00");
                break;
            case PinPad:
                applicationSelectionFlagCommand.append("01");
                break;
        }
        applicationSelectionFlagCommand.append("0000");
        applicationSelectionFlagCommand.append("00");
        return applicationSelectionFlagCommand.toString();
    }

    /**
     * Configure DOL Data
     */
    public static String getConfigureDOLListCommand(Command command, List<Parameter> parameterList) {
        StringBuilder configureDOLListCommand = new StringBuilder();
        StringBuilder dolList = new StringBuilder();
        configureDOLListCommand.append("FF8107");
        // Each parameter contributes its tag followed by a one-byte maximum length, in list order.
        // Lengths above 255 are capped at "FF", e.g. 300 is written "FF" while 8 is written "08".
        for (Parameter parameter : parameterList) {
            dolList.append(parameter.getTagString());
            if (parameter.getMaxLength() > 0xFF) {
                dolList.append("FF");
            } else {
                dolList.append(String.format("%02X", parameter.getMaxLength()));
            }
        }
        // The DOL kind is chosen after the list is encoded: six Command values map to selectors 00
        // to 05, and any other returns null, discarding the encoded list.
        switch (command) {
            case ConfigureAmountDOLData:
                configureDOLListCommand.append("00");
                break;
            case ConfigureOnlineDOLData:
                configureDOLListCommand.append("01");
                break;
            case ConfigureResponseDOLData:
                configureDOLListCommand.append("02");
                break;
            case ConfigureContactlessResponseDOLData:
                configureDOLListCommand.append("03");
                break;
            case ConfigureContactlessOnlineDOLData:
                configureDOLListCommand.append("04");
                break;
            case ConfigureMagStripeDOL:
                configureDOLListCommand.append("05");
                break;
            default:
                return null;
        }
        // The length counts the encoded tag and length pairs only, e.g. two entries with two-byte
        // tags give 6 bytes, "0006".
        configureDOLListCommand.append(String.format("%04X", dolList.length() / 2));
        configureDOLListCommand.append(dolList);
        configureDOLListCommand.append("00");
        LogUtils.write(LOG_TAG, "getConfigureDOLListCommand::" + configureDOLListCommand.toString());
        return configureDOLListCommand.toString();
    }

    public static String getLoadSessionKeyCommand(int group, String encModulus, String macModulus, String peExponent, String additionalKey, String stan) {
        StringBuilder loadSessionKeyCommand = new StringBuilder();
        loadSessionKeyCommand.append("FF8701");
        // A null or empty STAN is replaced with eight zeros, so the STAN field is always present.
        if (TextUtils.isEmpty(stan)) {
            stan = "00000000";
        }

        String payloadSessionKey;
        // Group 0 joins encryption modulus, four zero bytes, MAC modulus, four more zero bytes,
        // exponent and STAN; group 1 adds additionalKey just before the STAN.
        if (group == 0) {
            payloadSessionKey = String.format("%s00000000%s00000000%s%s", encModulus, macModulus, peExponent, stan);
        } else if (group == 1) {
            payloadSessionKey = String.format("%s00000000%s00000000%s%s%s", encModulus, macModulus, peExponent, additionalKey, stan);
        } else {
            payloadSessionKey = null;
        }
        // The group goes out as one byte ahead of a four-digit payload length, e.g. group 1 with a
        // 200-byte payload gives "01" then "00C8".
        loadSessionKeyCommand.append(String.format("%02X%04X%s00", group, payloadSessionKey.length() / 2, payloadSessionKey));

        return loadSessionKeyCommand.toString();

    }

    public static String getConfigureBeepCommand(Boolean userSuccess, Boolean userSelection, Boolean errorSound) {
        StringBuilder configureBeep = new StringBuilder();
        configureBeep.append("FF8807");

        // Each true flag sets one bit: userSuccess 0x08, userSelection 0x04, errorSound 0x02. With
        // all three true the byte is 0x0E and the command ends "00010E00". The Boolean arguments
        // are unboxed, so none may be null.
        int data = 0x00;
        if (userSuccess)
            data |= 0x08;
        if (userSelection)
            data |= 0x04;
        if (errorSound)
            data |= 0x02;

        configureBeep.append(String.format("0001%02X00", data));
        return configureBeep.toString();
    }

    public static String getKeypadCollectCommand(Command command, int timeout) {
        StringBuilder keypadCollect = new StringBuilder();
        keypadCollect.append("FF880300");

        String promptData = "";
        // The prompt is a fixed ASCII label converted to hex; only CollectZipCode and
        // CollectTipAmount are handled, and any other command returns null.
        switch (command) {
            case CollectZipCode:
                promptData = HexUtils.convertASCII2HexaDecimal("ENTER_INFO_ZIPCODE");
                break;
            case CollectTipAmount:
                promptData = HexUtils.convertASCII2HexaDecimal("ENTER_TIP_AMOUNT");
                break;
            default:
                return null;
        }
        // A negative timeout also returns null; this is checked only after the prompt has been
        // chosen.
        if (timeout < 0)
            return null;
        // Integer.toHexString adds no padding and gives lowercase digits: 30 s gives 30000,
        // "7530", and 60 s gives 60000, "ea60".
        String timeoutStr = Integer.toHexString(timeout * 1000);
        // The length is a single unpadded hex number giving the timeout bytes plus the prompt
        // bytes, e.g. a 2-byte timeout and a 16-byte prompt give 18, written "12".
        keypadCollect.append(Integer.toHexString((timeoutStr.length() / 2) + (promptData.length() / 2)));
        keypadCollect.append(timeoutStr);
        keypadCollect.append(promptData);
        keypadCollect.append("00");

        return keypadCollect.toString();
    }

    /********
     * Write Text Command
     */
    public static String getWriteTextCommand(Integer lineIndex, Integer item, DisplayTextCharset displayTextCharset, String data) {
        StringBuilder builder = new StringBuilder();
        // data must already be hex; its byte count is half its length, and it is inserted
        // unchanged.
        int textLength = data.length() / 2;
        builder.append("FF0500");
        builder.append(getDisplayTextCharsetCommand(displayTextCharset));
        // The length adds 2 for the item and line-index bytes that precede the text, e.g. 5 bytes
        // of text give "07".
        builder.append(String.format("%02X", textLength + 2));
        // The item is written before lineIndex, the reverse of the parameter order.
        builder.append(String.format("%02X%02X", item.intValue(), lineIndex.intValue()));
        builder.append(data);
        builder.append("00");
        return builder.toString();
    }

    /**
     * Custom Menu Selection Command
     */
    public static String getCustomMenuSelectionCommand(String headerData, List<String> menuDataList, DisplayTextCharset displayTextCharset) {
        StringBuilder commandData = new StringBuilder();
        StringBuilder data = new StringBuilder();

        String headerHeader = "FF0D01";
        String checkLength = "";
        String replyCode = "00";

        commandData.append(headerHeader);
        commandData.append(replyCode);

        // The charset byte is repeated before the header and before every item, and each is
        // followed by a one-byte length of that hex text.
        data.append(getDisplayTextCharsetCommand(displayTextCharset));
        data.append(String.format("%02X", headerData.length() / 2));                                        // Header Length
        data.append(headerData);                                                                            // Header
        data.append(String.format("%02X", menuDataList.size()));                                            // Number of list items

        for (String menu : menuDataList) {
            data.append(getDisplayTextCharsetCommand(displayTextCharset));
            data.append(String.format("%02X", menu.length() / 2));
            data.append(menu);
        }

        // The total length is two digits up to 255 bytes and four digits beyond that, so its width
        // varies with menu size, e.g. 300 bytes gives "012C".
        if ((data.toString().length() / 2) > 0xFF) {
            checkLength = String.format("%04X", data.toString().length() / 2);
        } else {
            checkLength = String.format("%02X", data.toString().length() / 2);
        }
        commandData.append(checkLength);
        commandData.append(data);
        commandData.append("00");

        return commandData.toString();
    }

    /********
     * Change Background Image Command
     */
    public static String getChangeBackgroundImageCommand(String imageString) {
        StringBuilder changeBackgroundImage = new StringBuilder();
        // The file name is converted to hex by HexUtils, and half of that hex length fills the
        // single length byte.
        String imageFileName = HexUtils.convertASCII2HexaDecimal(imageString);

        changeBackgroundImage.append(String.format("FF050004%02X", imageFileName.length() / 2));
        changeBackgroundImage.append(imageFileName);
        changeBackgroundImage.append("00");
        return changeBackgroundImage.toString();
    }

    public static String getCardInsertionStatusCommand() {
        StringBuilder cardInsertionStatusCommand = new StringBuilder();
        // Differs from the RF-field presence query below only in the fourth byte, 00 versus 02.
        cardInsertionStatusCommand.append("FF01000000");
        return cardInsertionStatusCommand.toString();
    }

    public static String getCardPresenceInRFFieldStatusCommand() {
        StringBuilder cardPresenceInRFFieldStatusCommand = new StringBuilder();
        cardPresenceInRFFieldStatusCommand.append("FF01000200");
        return cardPresenceInRFFieldStatusCommand.toString();
    }

    /*
     ********
     * EMV Commands
	 */

    /**
     * EMV Transaction Command
     *
     * @return Start, Data or Complete Transaction Command, or null for any other command
     */
    public static String getTransactionCommand(DeviceType deviceType, Map<Parameter, Object> input) {
        StringBuilder transactionCommand = new StringBuilder();
        StringBuilder data = new StringBuilder();
        // The Command must be in the map under Parameter.Command; it picks the header and, through
        // ValidParameters.getList, the set of tags eligible for the payload.
        Command command = (Command) input.get(Parameter.Command);
        Set<EMVTag> emvTag;
        emvTag = ValidParameters.getList(command);
        LogUtils.write(LOG_TAG, String.format("input parameters for::" + "%s::%s", command, input.keySet().toString()));
        // P2 defaults to "00" and is used only by the start command. Any non-null P2Field is
        // inserted through toString, so it must render as two hex digits to keep the header at
        // four bytes.
        String pField = "00";
        if (input.containsKey(Parameter.P2Field) && input.get(Parameter.P2Field) != null) {
            pField = input.get(Parameter.P2Field).toString();
        }
        switch (command) {
            case EMVStartTransaction:
                transactionCommand.append("FF8110").append(pField);
                break;
            case EMVTransactionData:
                transactionCommand.append("FF811300");
                break;
            case EMVCompleteTransaction:
                transactionCommand.append("FF811500");
                // For RP350x completion, an online result equal to the String "01" with no
                // AuthorizationCode puts "123456" into the caller's map, and an
                // AuthorizationResponseCode of "3130" is overwritten with "3030". Both edits
                // change the map that was passed in and run before the encoding loop, so the new
                // values are encoded.
                if (deviceType == DeviceType.RP350x) {
                    if (input.containsKey(Parameter.ResultofOnlineProcess) && input.get(Parameter.ResultofOnlineProcess).equals("01")) {
                        if (!input.containsKey(Parameter.AuthorizationCode))
                            input.put(Parameter.AuthorizationCode, "123456");

                    }
                }
                if (deviceType == DeviceType.RP350x) {
                    if (input.containsKey(Parameter.AuthorizationResponseCode) && input.get(Parameter.AuthorizationResponseCode).equals("3130")) {
                        input.put(Parameter.AuthorizationResponseCode, "3030");
                    }
                }
                break;
            default:
                return null;
        }

        // Each eligible tag becomes a TLV record in the set's iteration order. Entries are skipped
        // when the parameter is null, is Command or P2Field, or has no value in the map.
        for (EMVTag tag : emvTag) {
            Parameter parameter = tag.getParam();
            Object valueObject = input.get(parameter);

            if (parameter == null || parameter == Parameter.Command || parameter == Parameter.P2Field || valueObject == null) {
                continue;
            }

            data.append(parameter.getTagString());

            // The value's string is taken as hex, so its byte count is half its length, written as
            // two digits up to 255 and as four digits above, e.g. 300 bytes becomes "012C".
            int length = valueObject.toString().length() / 2;

            if (length > 0xFF) {
                data.append(String.format("%04X", length));
            } else {
                data.append(String.format("%02X", length));
            }

            data.append(valueObject);
        }
        // The outer length covers all TLV records; with no usable values it is "0000" and the
        // payload is empty.
        transactionCommand.append(String.format("%04X", data.length() / 2));
        transactionCommand.append(data);
        transactionCommand.append("00");
        LogUtils.write(LOG_TAG, "getTransactionCommand::" + command.toString() + "::" + transactionCommand.toString());
        return transactionCommand.toString();
    }


    public static String getTransactionStopCommand(Map<Parameter, Object> input) {
        StringBuilder transactionCommand = new StringBuilder();
        StringBuilder data = new StringBuilder();
        Command command = (Command) input.get(Parameter.Command);

        transactionCommand.append("FF811600");

        // The eligible tags come from the Command in the map as in getTransactionCommand, but here
        // the header is fixed and P2Field is not excluded.
        Set<EMVTag> emvTag = ValidParameters.getList(command);

        for (EMVTag tag : emvTag) {
            Parameter parameter = tag.getParam();
            Object valueObject = input.get(parameter);

            if (parameter == null || parameter == Parameter.Command || valueObject == null) {
                continue;
            }

            data.append(parameter.getTagString());

            int length = valueObject.toString().length() / 2;

            // Here the four-digit length starts above 127 bytes rather than 255, e.g. 127 bytes
            // gives "7F" but 128 gives "0080".
            if (length > 0x7F) {
                data.append(String.format("%04X", length));
            } else {
                data.append(String.format("%02X", length));
            }

            data.append(valueObject);
        }
        // With no records the command is the header, "0000" and the closing "00".
        transactionCommand.append(String.format("%04X", data.length() / 2));
        if (data.length() > 0) {
            transactionCommand.append(data);
        }
        transactionCommand.append("00");

        LogUtils.write(LOG_TAG, "getTransactionStopCommand::" + transactionCommand.toString());
        return transactionCommand.toString();
    }

    public static String getLoadRsaOaepPublicKeyCertificateCommand(String tagID, String pinKeySerialNumber) {
        StringBuilder publicKeyCertificate = new StringBuilder();

        // The certificate builders share one layout: "39302E", a one-byte marker, fields converted
        // from ASCII to hex and separated by "1C", then "03".
        publicKeyCertificate.append("39302E");

        publicKeyCertificate.append("63");
        publicKeyCertificate.append(HexUtils.convertASCII2HexaDecimal(tagID));

        publicKeyCertificate.append("1C");
        publicKeyCertificate.append(HexUtils.convertASCII2HexaDecimal(pinKeySerialNumber));

        publicKeyCertificate.append("03");
        // The LRC is computed before "02" is inserted at the front, so it covers everything from
        // "39302E" through the closing "03" but not the leading "02".
        String lrc = HexUtils.calculateLrc(publicKeyCertificate.toString());
        publicKeyCertificate.insert(0, "02");
        publicKeyCertificate.append(lrc);

        String command = "FF841D00";
        // The four-digit length counts the wrapped block, including "02" and the LRC; the closing
        // "00" is added afterwards.
        String encodedParam = String.format("%04X", publicKeyCertificate.length() / 2) + publicKeyCertificate;
        encodedParam += "00";
        command += encodedParam;

        return command;
    }

    public static String getLoadValidationPublicKeyCertificateCommand(String messageData) {
        StringBuilder publicKeyCertificate = new StringBuilder();

        publicKeyCertificate.append("39302E");
        // Same wrapping as the RSA-OAEP certificate builder, with marker "62" and a single
        // converted field.
        publicKeyCertificate.append("62");
        publicKeyCertificate.append(HexUtils.convertASCII2HexaDecimal(messageData));
        publicKeyCertificate.append("03");

        String lrc = HexUtils.calculateLrc(publicKeyCertificate.toString());
        publicKeyCertificate.insert(0, "02");
        publicKeyCertificate.append(lrc);

        String command = "FF841C00";
        String encodedParam = String.format("%04X", publicKeyCertificate.length() / 2) + publicKeyCertificate;
        encodedParam += "00";
        command += encodedParam;

        return command;
    }

    public static String getLoadP2PEIssuingCertificateCommand(String messageData) {
        StringBuilder publicKeyCertificate = new StringBuilder();

        publicKeyCertificate.append("39302E");
        // Identical to the validation-certificate builder except for marker "61" and header
        // "FF841B00".
        publicKeyCertificate.append("61");
        publicKeyCertificate.append(HexUtils.convertASCII2HexaDecimal(messageData));
        publicKeyCertificate.append("03");

        String lrc = HexUtils.calculateLrc(publicKeyCertificate.toString());
        publicKeyCertificate.insert(0, "02");
        publicKeyCertificate.append(lrc);

        String command = "FF841B00";
        String encodedParam = String.format("%04X", publicKeyCertificate.length() / 2) + publicKeyCertificate;
        encodedParam += "00";
        command += encodedParam;

        return command;
    }

    public static String getLoadIntermediateCertificateCommand(String messageData) {
        StringBuilder publicKeyCertificate = new StringBuilder();

        publicKeyCertificate.append("39302E");

        // Marker "39" with header "FF841A00"; otherwise the same single-field wrapping.
        publicKeyCertificate.append("39");
        publicKeyCertificate.append(HexUtils.convertASCII2HexaDecimal(messageData));

        publicKeyCertificate.append("03");
        String lrc = HexUtils.calculateLrc(publicKeyCertificate.toString());
        publicKeyCertificate.insert(0, "02");
        publicKeyCertificate.append(lrc);

        String command = "FF841A00";
        String encodedParam = String.format("%04X", publicKeyCertificate.length() / 2) + publicKeyCertificate;
        encodedParam += "00";
        command += encodedParam;

        return command;
    }

    public static String getSelectRsaOaepPublicKeyCommand(String tagID) {
        StringBuilder publicKeyCertificate = new StringBuilder();
        publicKeyCertificate.append("39302E");
        publicKeyCertificate.append("37");
        publicKeyCertificate.append(HexUtils.convertASCII2HexaDecimal(tagID));
        publicKeyCertificate.append("03");
        String lrc = HexUtils.calculateLrc(publicKeyCertificate.toString());
        publicKeyCertificate.insert(0, "02");
        publicKeyCertificate.append(lrc);

        String command = "FF840B00";
        // This builder and the delete and state-request builders write a two-digit length, so the
        // wrapped block must stay below 256 bytes.
        String encodedParam = String.format("%02X", publicKeyCertificate.length() / 2) + publicKeyCertificate;
        encodedParam += "00";
        command += encodedParam;
        return command;
    }

    public static String getUpdateRsaOaepPublicKeyDynamicallyCommand(String publicKeyIndex, String publicKeyExponent, String publicKeyModulus) {
        StringBuilder publicKeyCertificate = new StringBuilder();

        publicKeyCertificate.append("39302E");

        publicKeyCertificate.append("35");
        // Four "FF" bytes sit between the marker and the index, ahead of three ASCII fields
        // separated by "1C".
        publicKeyCertificate.append("FFFFFFFF");
        publicKeyCertificate.append(HexUtils.convertASCII2HexaDecimal(publicKeyIndex));
        publicKeyCertificate.append("1C");
        publicKeyCertificate.append(HexUtils.convertASCII2HexaDecimal(publicKeyExponent));
        publicKeyCertificate.append("1C");
        publicKeyCertificate.append(HexUtils.convertASCII2HexaDecimal(publicKeyModulus));

        publicKeyCertificate.append("03");
        String lrc = HexUtils.calculateLrc(publicKeyCertificate.toString());
        publicKeyCertificate.insert(0, "02");
        publicKeyCertificate.append(lrc);

        String command = "FF840900";
        String encodedParam = String.format("%04X", publicKeyCertificate.length() / 2) + publicKeyCertificate;
        encodedParam += "00";
        command += encodedParam;

        return command;
    }

    public static String getDeleteRsaOaepPublicKeyCommand(String publicKeyIndex) {
        StringBuilder publicKeyCertificate = new StringBuilder();

        publicKeyCertificate.append("39302E");
        publicKeyCertificate.append("36");

        // The index is the only field, converted from ASCII like the other fields.
        publicKeyCertificate.append(HexUtils.convertASCII2HexaDecimal(publicKeyIndex));

        publicKeyCertificate.append("03");
        String lrc = HexUtils.calculateLrc(publicKeyCertificate.toString());
        publicKeyCertificate.insert(0, "02");
        publicKeyCertificate.append(lrc);

        String command = "FF840A00";
        String encodedParam = String.format("%02X", publicKeyCertificate.length() / 2) + publicKeyCertificate;
        encodedParam += "00";
        command += encodedParam;

        return command;
    }

    public static String getRequestStateInformationCommand() {
        StringBuilder publicKeyCertificate = new StringBuilder();

        // There are no fields: the block is "35352E" and "03", so the length covers those four
        // bytes plus "02" and the LRC.
        publicKeyCertificate.append("35352E");
        publicKeyCertificate.append("03");
        String lrc = HexUtils.calculateLrc(publicKeyCertificate.toString());
        publicKeyCertificate.insert(0, "02");
        publicKeyCertificate.append(lrc);

        String command = "FF841E00";
        String encodedParam = String.format("%02X", publicKeyCertificate.length() / 2) + publicKeyCertificate;
        encodedParam += "00";
        command += encodedParam;

        return command;
    }

    public static String getVASVersionCommand() {
        return "FF920000000000";
    }

    public static String getAddVasMerchantCommand(VasMode vasMode, String merchantID, String merchantName, String publicKey) {
        StringBuilder addVAsMerchantCommand = new StringBuilder();
        addVAsMerchantCommand.append("FF920400");

        // All three strings are converted from ASCII to hex, and each is written behind its own
        // one-byte length.
        String strMerchantID = HexUtils.convertASCII2HexaDecimal(merchantID);
        String strMerchantName = HexUtils.convertASCII2HexaDecimal(merchantName);
        String strPublicKey = HexUtils.convertASCII2HexaDecimal(publicKey);

        int sizeMechantID = strMerchantID.length() / 2;
        int sizeMerchantName = strMerchantName.length() / 2;
        int sizePublicKey = strPublicKey.length() / 2;

        // The total is the three values plus four bytes for the mode selector and the three length
        // bytes, e.g. a 3-byte ID, a 4-byte name and a 10-byte key give 21, written "0015".
        int reqSize = sizeMechantID + 2 + 1 + sizeMerchantName + 1 + sizePublicKey;
        addVAsMerchantCommand.append(String.format("%04X", reqSize));

        // The mode selector follows the length and uses the same 00 to 04 mapping as the other VAS
        // builders.
        switch (vasMode) {
            case VASOnly:
                addVAsMerchantCommand.append("00");
                break;
            case DualMode:
                addVAsMerchantCommand.append("01");
                break;
            case PayOnly:
                addVAsMerchantCommand.append("02");
                break;
            case SignUp:
                addVAsMerchantCommand.append("03");
                break;
            case Single:
                addVAsMerchantCommand.append("04");
                break;
        }

        addVAsMerchantCommand.append(String.format("%02X", sizeMechantID));
        addVAsMerchantCommand.append(strMerchantID);
        addVAsMerchantCommand.append(String.format("%02X", sizeMerchantName));
        addVAsMerchantCommand.append(strMerchantName);
        addVAsMerchantCommand.append(String.format("%02X", sizePublicKey));
        addVAsMerchantCommand.append(strPublicKey);
        addVAsMerchantCommand.append("00");
        return addVAsMerchantCommand.toString();
    }

    public static String getEnableVasModeForMerchantCommand(VasMode mode, String messageData) {
        StringBuilder vasMode = new StringBuilder();

        vasMode.append("FF920300");
        String strTagID = HexUtils.convertASCII2HexaDecimal(messageData);
        int strSize = strTagID.length() / 2;
        // The length adds 2 for the mode byte and the tag's own length byte, e.g. a 10-byte tag
        // gives "000C".
        vasMode.append(String.format("%04X", strSize + 2));
        switch (mode) {
            case VASOnly:
                vasMode.append("00");
                break;
            case DualMode:
                vasMode.append("01");
                break;
            case PayOnly:
                vasMode.append("02");
                break;
            case SignUp:
                vasMode.append("03");
                break;
            case Single:
                vasMode.append("04");
                break;
        }
        vasMode.append(String.format("%02X", strSize));
        vasMode.append(strTagID);
        vasMode.append("00");

        return vasMode.toString();
    }

    public static String getEnableVasModeCommand(VasMode mode) {
        StringBuilder vasMode = new StringBuilder();

        // The "0001" length is already in the prefix because the mode byte is the only payload.
        vasMode.append("FF9201000001");
        switch (mode) {
            case VASOnly:
                vasMode.append("00");
                break;
            case DualMode:
                vasMode.append("01");
                break;
            case PayOnly:
                vasMode.append("02");
                break;
            case SignUp:
                vasMode.append("03");
                break;
            case Single:
                vasMode.append("04");
                break;
        }
        vasMode.append("00");
        return vasMode.toString();
    }

    public static String getStartVasCommand(Integer timeout, Boolean vasExchangedMessageLog, Boolean ampecoModeActivation, Boolean appInventory) {
        StringBuilder startVas = new StringBuilder();

        startVas.append("FF9206000003");
        // The fixed "0003" length covers a two-byte timeout and one flag byte; the timeout is
        // written as given, with no unit conversion.
        startVas.append(String.format("%04X", timeout));
        // The flags combine as bits: message log 1, ampeco activation 2, app inventory 4, e.g. log
        // plus inventory gives "05".
        int timeByte = vasExchangedMessageLog ? 1 : 0;
        timeByte = ampecoModeActivation ? timeByte | 2 : timeByte;
        timeByte = appInventory ? timeByte | 4 : timeByte;
        startVas.append(String.format("%02X", timeByte));
        startVas.append("00");
        return startVas.toString();
    }

    public static String getClearVASMerchantsCommand() {
        return "FF920500000000";
    }

    public static String getVASMerchantsCountCommand() {
        return "FF920200000000";
    }

    public static String getActivateVASExchangedMessageLogCommand() {
        return "FF920D00000000";
    }

    public static String getDeactivateVASExchangedMessageLogCommand() {
        return "FF920E00000000";
    }

    public static String getVASExchangedMessageLogCommand() {
        return "FF920F00000000";
    }

    public static String getVASErrorMessageCommand() {
        return "FF920900000000";
    }

    public static String retrieveSetVasApplicationVersionCommand(String version) {
        String strVersion = HexUtils.convertASCII2HexaDecimal(version);
        int strSize = strVersion.length() / 2;
        // The outer length is the version's byte count plus its own one-byte length, e.g. a 5-byte
        // version gives "0006" then "05"; the unpredictable-number builder below follows the same
        // rule.
        return "FF920C00" + String.format("%04X", strSize + 1) + String.format("%02X", strSize) + strVersion + "00";
    }

    public static String retrieveSetVasUnpredictableNumberCommand(String unpredictableNumber) {
        String strNumber = HexUtils.convertASCII2HexaDecimal(unpredictableNumber);
        int strSize = strNumber.length() / 2;
        return "FF920B00" + String.format("%04X", strSize + 1) + String.format("%02X", strSize) + strNumber + "00";
    }


    public static String getFirmwareChecksumCommand(FirmwareChecksumType type) {
        String firmwareChecksum = "";
        // StaticSoftware selects 06, and every other type, including null, selects 07, since the
        // comparison uses == and does not throw.
        if (type == FirmwareChecksumType.StaticSoftware) {
            firmwareChecksum = "FF88090600";
        } else {
            firmwareChecksum = "FF88090700";
        }
        return firmwareChecksum;
    }

    public static String getResumeTransactionCommand() {
        return "FF811700000000";
    }

    public static String getClearDisplayCommand() {
        StringBuilder clearDisplay = new StringBuilder();
        clearDisplay.append("FF04000400");
        return clearDisplay.toString();
    }

    public static String getReturnToHomeScreenCommand() {
        StringBuilder returnHomeScreen = new StringBuilder();
        // Unlike the neighbouring display commands, this frame carries an extra "00", giving
        // "FF0400FE0000".
        returnHomeScreen.append("FF0400FE00");
        returnHomeScreen.append("00");
        return returnHomeScreen.toString();
    }

    public static String getEnableBacklightCommand(boolean enable) {
        StringBuilder enableBacklight = new StringBuilder();
        // true selects 03 and false selects 02 in the fourth byte.
        if (enable) {
            enableBacklight.append("FF04000300");
        } else {
            enableBacklight.append("FF04000200");
        }
        return enableBacklight.toString();
    }

    public static String getEnableContactlessCommand(boolean enable) {
        StringBuilder enableContactless = new StringBuilder();
        enableContactless.append("FF8802");
        if (enable) {
            enableContactless.append("01");
        } else {
            enableContactless.append("00");
        }
        enableContactless.append("00");
        return enableContactless.toString();
    }

    public static String getShutDownModeTimeCommand(int time) {
        StringBuilder shutDownTime = new StringBuilder();
        // One or two bytes are used depending on size, and the byte before the value matches its
        // width: 200 gives "FF88040101C800" and 300 gives "FF88040102012C00".
        if (time > 0xFF) {
            shutDownTime.append(String.format("FF88040102%04X00", time));
        } else {
            shutDownTime.append(String.format("FF88040101%02X00", time));
        }
        return shutDownTime.toString();
    }

    public static String getBatteryStatusCommand() {
        StringBuilder batteryStatus = new StringBuilder();
        // Differs from the battery-level-with-charging query only in the fourth byte, 00 versus
        // 01.
        batteryStatus.append("FF88000000");
        return batteryStatus.toString();
    }

    public static String getBatteryLevelWithChargingStatusCommand() {
        StringBuilder batteryStatus = new StringBuilder();
        batteryStatus.append("FF88000100");
        return batteryStatus.toString();
    }

    public static String getEnergySaverModeTimeCommand(int time) {
        StringBuilder energyTime = new StringBuilder();
        // Same sizing rule as the shutdown time but under selector 00 instead of 01, e.g. 60 gives
        // "FF880400013C00".
        if (time > 0xFF) {
            energyTime.append(String.format("FF88040002%04X00", time));
        } else {
            energyTime.append(String.format("FF88040001%02X00", time));
        }

        return energyTime.toString();
    }

    public static String getWaitForCardRemovalCommand(int timeout) {
        String requestCardRemoval = "";
        // Positive timeouts are written as four digits, zero is sent as "FFFF", and negative
        // values return null; e.g. 15 gives "FF01020002000F00".
        if (timeout > 0) {
            requestCardRemoval = String.format("FF01020002%04X00", timeout);
        } else if (timeout == 0) {
            requestCardRemoval = String.format("FF01020002%04X00", 0xffff);
        } else {
            return null;
        }
        return requestCardRemoval;
    }

    public static String getStartLogRecordCommand(boolean defaultOption) {
        StringBuilder startLogRecord = new StringBuilder();
        startLogRecord.append("FF880800");
        // The default form carries one selector byte, and the non-default form sends "01" twice.
        if (defaultOption) {
            startLogRecord.append("00");
        } else {
            startLogRecord.append("01");
            startLogRecord.append("01");
        }
        startLogRecord.append("00");
        return startLogRecord.toString();
    }

    public static String getStopLogRecordCommand() {
        StringBuilder stopLogRecord = new StringBuilder();
        // The log commands differ only in the byte after "FF8808": stop 01, retrieve 02, delete
        // 03, reset 04, stop via USB 05 and start via USB 06, while start itself uses 00.
        stopLogRecord.append("FF8808010000");
        return stopLogRecord.toString();
    }

    public static String getRetrieveLogCommand() {
        StringBuilder retrieveLog = new StringBuilder();
        retrieveLog.append("FF8808020000");
        return retrieveLog.toString();
    }

    public static String getStartLogRecordViaUSBCommand() {
        StringBuilder startLogRecordViaUSB = new StringBuilder();
        startLogRecordViaUSB.append("FF8808060000");
        return startLogRecordViaUSB.toString();
    }

    public static String getStopLogRecordViaUSBCommand() {
        StringBuilder stopLogRecordViaUSB = new StringBuilder();
        stopLogRecordViaUSB.append("FF8808050000");
        return stopLogRecordViaUSB.toString();
    }

    public static String getResetLogCommand() {
        StringBuilder startLogRecordViaUSB = new StringBuilder();
        startLogRecordViaUSB.append("FF8808040000");
        return startLogRecordViaUSB.toString();
    }

    public static String getDeleteLogCommand() {
        StringBuilder deleteLog = new StringBuilder();
        deleteLog.append("FF8808030000");
        return deleteLog.toString();
    }


    public static String getEnableVasPlseStateCommand(Boolean enable) {
        return String.format("FF920A000001%02X00", enable ? 1 : 0);
    }


    public static String getGetFirmwareVersionCommand(FirmwareComponentType type) {
        StringBuilder getFirmwareVersion = new StringBuilder();
        getFirmwareVersion.append("FF8809");

        // Get uses selectors 03 to 05, while the set builder below uses 00 to 02 for the same
        // component types.
        switch (type) {
            case Overall:
                getFirmwareVersion.append("03");
                break;

            case StaticSoftware:
                getFirmwareVersion.append("04");
                break;

            case DynamicConfiguration:
                getFirmwareVersion.append("05");
                break;
        }

        getFirmwareVersion.append("00");

        return getFirmwareVersion.toString();
    }

    public static String getSetFirmwareVersionCommand(FirmwareComponentType type, String FName) {
        StringBuilder setFirmwareVersion = new StringBuilder();
        setFirmwareVersion.append("FF8809");

        switch (type) {
            case Overall:
                setFirmwareVersion.append("00");
                break;

            case StaticSoftware:
                setFirmwareVersion.append("01");
                break;

            case DynamicConfiguration:
                setFirmwareVersion.append("02");
                break;
        }
        String fileName = HexUtils.convertASCII2HexaDecimal(FName);

        // E.g. "v1.2" has 4 characters, so six "20" bytes follow it and the length byte is "0A".
        if (FName.length() < 10) {
            // Names shorter than 10 characters are padded with spaces
            setFirmwareVersion.append("0A");
            setFirmwareVersion.append(fileName);
            int length = 10 - FName.length();
            for (int i = 0; i < length; i++)
                setFirmwareVersion.append("20");
        } else {
            // Names of 10 characters or more are sent unpadded, with their real byte count as the
            // length.
            setFirmwareVersion.append(String.format("%02X", fileName.length() / 2));
            setFirmwareVersion.append(fileName);
        }
        setFirmwareVersion.append("00");
        return setFirmwareVersion.toString();
    }

    public static String getEncryptedDataStatusCommand() {
        StringBuilder encryptedDataStatus = new StringBuilder();
        encryptedDataStatus.append("FF84000000");
        return encryptedDataStatus.toString();
    }

    public static String getRetrieveKSNCommand(Integer offset) {
        StringBuilder ksn = new StringBuilder();
        ksn.append("FF850005");
        // The fixed "0008" length covers the eight payload bytes that follow: four carrying the
        // offset and four zero bytes.
        ksn.append("0008");

        int offsetValue = 0x00;
        // A null or negative offset becomes 0; the offset fills the last of the first four bytes,
        // e.g. 3 gives "00000003".
        if (offset == null || offset < 0)
            offsetValue = 0;
        else
            offsetValue = offset;

        ksn.append(String.format("000000%02X", offsetValue));

        ksn.append("00000000");
        ksn.append("00");

        return ksn.toString();
    }

    public static String getReadKeyMappingInfoCommand() {
        return "FF870000000330303000";
    }

    public static String getRevokePublicKeyCommand(PublicKey key) {
        StringBuilder revokePublicKey = new StringBuilder();
        revokePublicKey.append("FF810300");
        // The payload is the key's RID followed by its CA public key index, both taken as hex,
        // with their combined byte count as the length.
        String data = key.getRID() + key.getCAPublicKeyIndex();
        revokePublicKey.append(String.format("%04X", data.length() / 2));
        revokePublicKey.append(data);
        revokePublicKey.append("00");
        return revokePublicKey.toString();
    }

    public static String getEnableFirmwareUpdateCommand() {
        return "FF89020000";
    }

    public static String getEnableRkiModeCommand() {
        return "FF89000000";
    }

    public static String getReadCertificateFilesVersionCommand() {
        return "FF88050000";
    }

    public static String getStartJsonProvisioningCommand(int messageData) {
        StringBuilder type = new StringBuilder();
        // The int is always eight hex digits, so the length is always "0004"; a negative value is
        // written in two's complement, e.g. -1 becomes "FFFFFFFF".
        type.append(String.format("%08X", messageData));

        StringBuilder provisionJson = new StringBuilder();

        provisionJson.append("FF810800");
        provisionJson.append(String.format("%04X%s00", type.length() / 2, type));
        return provisionJson.toString();
    }

    public static String getWaitForInsertionCommand(Integer timeoutInSeconds, PaymentInterface paymentInterface) {
        StringBuilder waitForCardInsertCommand = new StringBuilder();
        waitForCardInsertCommand.append("FF0101");
        // Only ICC, SAM, RF and MifareRF have selectors here.
        switch (paymentInterface) {
            case ICC:
                waitForCardInsertCommand.append("00");
                break;
            case SAM:
                waitForCardInsertCommand.append("01");
                break;
            case RF:
                waitForCardInsertCommand.append("02");
                break;
            case MifareRF:
                waitForCardInsertCommand.append("05");
                break;
        }

        waitForCardInsertCommand.append("02"); /* Length of the timeout field */

        // A positive timeout is written as four digits, e.g. 20 gives "0014", and zero is sent as
        // "FFFF".
        if (timeoutInSeconds > 0) {
            waitForCardInsertCommand.append(String.format("%04X", timeoutInSeconds)); /* 2 byte detection delay value */
        } else if (timeoutInSeconds == 0) {
            waitForCardInsertCommand.append("FFFF");
        }

        waitForCardInsertCommand.append("00");

        return waitForCardInsertCommand.toString();
    }

    public static String getSelectE2ECommand(Integer keyIndex) {
        StringBuilder getTransactionCommand = new StringBuilder();

        getTransactionCommand.append("FF840B0101");
        // A null key index is sent as 0; the index takes a single byte.
        int value = keyIndex == null ? 0 : keyIndex;
        getTransactionCommand.append(String.format("%02X", value));
        getTransactionCommand.append("00");
        return getTransactionCommand.toString();
    }

    public static String getComputeMacCommand(MacAlgorithm algorithm, String data, String macInput) {
        StringBuilder computeMACCommand = new StringBuilder();
        computeMACCommand.append("FF8702");
        switch (algorithm) {
            case Algorithm1:
                computeMACCommand.append("00");
                break;
            case Algorithm3:
                computeMACCommand.append("01");
                break;
        }
        StringBuilder dataBuilder = new StringBuilder();
        // The payload is data, four zero bytes, then macInput padded to whole 8-byte blocks.
        dataBuilder.append(String.format("%s00000000", data));
        int count = 16;
        // Input that is already a multiple of 16 hex characters, including an empty one, passes
        // through unchanged. Otherwise the negative width builds a left-justified format, so
        // spaces are added on the right and then turned into '0': 20 characters get width 32 and 5
        // get width 16. Any space already in macInput also becomes '0'.
        if (macInput.length() % 16 == 0) {
            dataBuilder.append(macInput);
        } else {
            // Pad on the right with zeros up to a multiple of 16 characters
            dataBuilder.append(String.format("%" + -((macInput.length() > count) ? ((macInput.length() / count + 1) * count) : count) + "s", macInput).replace(' ', '0'));
        }
        // The length counts data, the four zero bytes and the padded input together.
        computeMACCommand.append(String.format("%04X", dataBuilder.length() / 2));
        computeMACCommand.append(dataBuilder.toString());
        computeMACCommand.append("00");
        return computeMACCommand.toString();
    }

    public static String getVerifyMacCommand(MacAlgorithm algorithm, String data, String mac, String macInput) {
        StringBuilder verifyMACCommand = new StringBuilder();
        verifyMACCommand.append("FF8703");
        switch (algorithm) {
            case Algorithm1:
                verifyMACCommand.append("00");
                break;
            case Algorithm3:
                verifyMACCommand.append("01");
                break;
        }
        StringBuilder dataBuilder = new StringBuilder();
        // As in the compute builder, but the expected MAC follows the zero bytes and comes before
        // the padded input.
        dataBuilder.append(String.format("%s00000000%s", data, mac));
        int count = 16;
        if (macInput.length() % 16 == 0) {
            dataBuilder.append(macInput);
        } else {
            // Pad on the right with zeros up to a multiple of 16 characters
            dataBuilder.append(String.format("%" + -((macInput.length() > count) ? ((macInput.length() / count + 1) * count) : count) + "s", macInput).replace(' ', '0'));
        }
        verifyMACCommand.append(String.format("%04X", dataBuilder.length() / 2));
        verifyMACCommand.append(dataBuilder.toString());
        verifyMACCommand.append("00");
        return verifyMACCommand.toString();
    }

    public static String getComputeMacCommand(MacAlgorithm algorithm, String data, Boolean useParams, Integer dataOffset, Integer data_length, String format) {
        StringBuilder computeMACCommand = new StringBuilder();
        computeMACCommand.append("FF8706");
        switch (algorithm) {
            case Algorithm1:
                computeMACCommand.append("00");
                break;
            case Algorithm3:
                computeMACCommand.append("01");
                break;
        }
        StringBuilder dataBuilder = new StringBuilder();
        // The flag byte is 01 when useParams is true, followed by offset and length as one byte
        // each, e.g. offset 4 and length 16 give "0410"; when false, both are sent as zeros.
        dataBuilder.append(String.format("%s00000000%02X", data, useParams ? 1 : 0));
        if (useParams) {
            dataBuilder.append(String.format("%02X%02X", dataOffset, data_length));
        } else {
            dataBuilder.append("0000");
        }
        int count = 16;
        // format is padded the same way as macInput in the other builders, e.g. 17 characters
        // become 32.
        if (format.length() % 16 == 0) {
            dataBuilder.append(format);

        } else {
            // Pad on the right with zeros up to a multiple of 16 characters
            dataBuilder.append(String.format("%" + -((format.length() > count) ? ((format.length() / count + 1) * count) : count) + "s", format).replace(' ', '0'));
        }
        computeMACCommand.append(String.format("%04X", dataBuilder.toString().length() / 2));
        computeMACCommand.append(dataBuilder.toString());
        computeMACCommand.append("00");
        return computeMACCommand.toString();
    }

    public static String getLoadSessionKeyCommand(int group, KeyUsage usage, String encModulus, String macModulus, String peExponent, String stan) {
        StringBuilder keyUsage = new StringBuilder();
        // The usage flag is "00" only for KeyUsage.Unknown. The byte after it is usage.ordinal(),
        // so reordering the KeyUsage constants changes the encoding.
        String keyUsageFlag = (usage == KeyUsage.Unknown ? "00" : "01");

        String payloadSessionKey = "";
        String stanExt = TextUtils.isEmpty(stan) ? "00000000" : stan;
        // The flag, the ordinal and "0000" together fill the four bytes that the other overload
        // fills with zeros after the encryption modulus. A null or empty STAN becomes eight zeros.
        payloadSessionKey = String.format("%s%s%02X0000%s00000000%s%s", encModulus, keyUsageFlag, usage.ordinal(), macModulus, peExponent, stanExt);
        keyUsage.append(payloadSessionKey);


        StringBuilder loadSessionKeyCommand = new StringBuilder();
        loadSessionKeyCommand.append("FF8701");
        // The group and a four-digit length precede the payload, as in the other overload.
        loadSessionKeyCommand.append(String.format("%02X%04X%s00", group, keyUsage.length() / 2, keyUsage));

        return loadSessionKeyCommand.toString();

    }

    public static String getPromptPinTDESBlockWithEncryptedPAN(LanguageCode language, String encType, String encMode, String pinKeyStation, String encryptedPan, Boolean displayPAN, Integer timeout, KeyPadControl.PinByPassOption pinbypassOption) {
        // The bypass option is mapped to a one-byte code that sits after the three zero bytes.
        String ASCIIString = getPinByPassCommand(pinbypassOption);
        StringBuilder prompt_op = new StringBuilder();

        String promptPinTDESBlockWithEncryptedPAN = "";
        if (!TextUtils.isEmpty(encryptedPan)) {
            // Layout: language, encType, encMode, three zero bytes, bypass code, fourteen zero
            // bytes, pinKeyStation, display flag, four-digit timeout, then the PAN behind a
            // one-byte length.
            promptPinTDESBlockWithEncryptedPAN = String.format("%s%s%s000000%s0000000000000000000000000000%s%02X%04X%02X%s", language.getISO689CodeInHex(), encType, encMode, ASCIIString, pinKeyStation, (displayPAN ? 1 : 0), timeout, encryptedPan.length() / 2, encryptedPan);
        } else {
            // Without a PAN the tail is "0000" where the PAN length and PAN would go.
            promptPinTDESBlockWithEncryptedPAN = String.format("%s%s%s000000%s0000000000000000000000000000%s%02X%04X0000", language.getISO689CodeInHex(), encType, encMode, ASCIIString, pinKeyStation, (displayPAN ? 1 : 0), timeout);
        }
        prompt_op.append("FF080008");
        // The block's byte count is written as a single two-digit byte, so the block must stay
        // below 256 bytes.
        prompt_op.append(String.format("%02X%s00", promptPinTDESBlockWithEncryptedPAN.length() / 2, promptPinTDESBlockWithEncryptedPAN));
        return prompt_op.toString();
    }

    public static String getPinByPassCommand(KeyPadControl.PinByPassOption pinbypassOption) {
        String psOptionStr = "";
        // Not allowed gives 31, allowed with the red key 33, allowed with the enter key 32, and
        // any other option gives 30; a null option throws NullPointerException at the switch.
        switch (pinbypassOption) {
            case PinByPassOptionNotAllowed:
                psOptionStr = "31";
                break;
            case PinByPassOptionAllowedRedKey:
                psOptionStr = "33";
                break;
            case PinByPassOptionAllowedEnterKey:
                psOptionStr = "32";
                break;
            default:
                psOptionStr = "30";
        }
        return psOptionStr;
    }

    public static String getPromptPinMasterSessionKeyWithEncryptedPAN(LanguageCode language, String encType, String encMode, String pinKeyStation, Boolean displayPAN, Integer timeout) {
        // The eighteen zero bytes fill the positions that the TDES builder uses for its three zero
        // bytes, the bypass code and its fourteen zero bytes.
        String zeros36 = "000000000000000000000000000000000000";
        StringBuilder prompt_op = new StringBuilder();

        String promptPinMasterSessionKeyWithEncryptedPAN = String.format("%s%s%s%s%s%02X%04X", language.getISO689CodeInHex(), encType, encMode, zeros36, pinKeyStation, (displayPAN ? 1 : 0), timeout);
        String retrPromptPinMasterSessionKeyWithEncryptedPAN = "FF080009";
        prompt_op.append(retrPromptPinMasterSessionKeyWithEncryptedPAN);
        prompt_op.append(String.format("%02X%s00", promptPinMasterSessionKeyWithEncryptedPAN.length() / 2, promptPinMasterSessionKeyWithEncryptedPAN));
        return prompt_op.toString();
    }

    public static String getPromptPinTDESBlockWithOnGuardEncryptedPAN(LanguageCode language, String encType, String encMode, String pinKeyStation, Boolean displayPAN, Integer timeout, KeyPadControl.PinByPassOption pinbypassOption, String ksn) {
        String ASCIIString = getPinByPassCommand(pinbypassOption);
        StringBuilder prompt_op = new StringBuilder();

        String promptPinTDESBlockWithOnGuardEncryptedPAN = "";
        // Here presence is tested on pinKeyStation: when set, its byte count goes out as four
        // digits followed by its hex, otherwise "0000". The ksn sits where the TDES builder has
        // its fourteen zero bytes.
        if (!TextUtils.isEmpty(pinKeyStation)) {
            promptPinTDESBlockWithOnGuardEncryptedPAN = String.format("%s%s%s000000%s%s%02X%04X%04X%s", language.getISO689CodeInHex(), encType, encMode, ASCIIString, ksn, (displayPAN ? 1 : 0), timeout, pinKeyStation.length() / 2, pinKeyStation);
        } else {
            promptPinTDESBlockWithOnGuardEncryptedPAN = String.format("%s%s%s000000%s%s%02X%04X0000", language.getISO689CodeInHex(), encType, encMode, ASCIIString, ksn, (displayPAN ? 1 : 0), timeout);
        }
        prompt_op.append("FF080008");
        prompt_op.append(String.format("%02X%s00", promptPinTDESBlockWithOnGuardEncryptedPAN.length() / 2, promptPinTDESBlockWithOnGuardEncryptedPAN));
        return prompt_op.toString();
    }

    public static String getDisplayTextCharsetCommand(DisplayTextCharset displayTextCharset) {
        // Shared by the write-text and menu builders: EMVL2 gives 01, EMVL9 gives 09, and every
        // other charset gives 00.
        switch (displayTextCharset) {
            case EMVL2:
                return "01";
            case EMVL9:
                return "09";
            default:
                return "00";
        }
    }

    public static String getVasDataForMerchantCommand(int key) {
        // The key is a single byte after a fixed "0001" length, e.g. 5 gives "FF92080000010500".
        return String.format("FF9208000001%02X00", key);
    }

}
