package com.valnetia.roamreaderunifiedapi.constants;

import java.util.HashMap;
import java.util.Map;

// Stand-in for the ROAM reader unified API (reader vendor SDK, not served): the response/parameter keys. EMV ones carry their
// EMV tag (public EMV book values), format and length; reader-only ones (DF.. tags or none) are proprietary and
// length-prefixed on the wire.
public enum Parameter {
    APDUAnswer(null, ValueFormat.BINARY, 0, 1024, true),
    AdditionalTerminalCapabilities("9F40", ValueFormat.BINARY, 5, 5, false),
    AlternateMessageForRemoveCardPrompt("DF70", ValueFormat.BINARY, 1, 64, true),
    AmountAuthorizedBinary("81", ValueFormat.BINARY, 4, 4, false),
    AmountAuthorizedNumeric("9F02", ValueFormat.NUMERIC, 6, 6, false),
    AmountOtherBinary("9F04", ValueFormat.BINARY, 4, 4, false),
    AmountOtherNumeric("9F03", ValueFormat.NUMERIC, 6, 6, false),
    ApplicationCryptogram("9F26", ValueFormat.BINARY, 8, 8, false),
    ApplicationCurrencyCode("9F42", ValueFormat.NUMERIC, 2, 2, false),
    ApplicationCurrencyExponent("9F44", ValueFormat.NUMERIC, 1, 1, false),
    ApplicationEffectiveDate("5F25", ValueFormat.NUMERIC, 3, 3, false),
    ApplicationExpirationDate("5F24", ValueFormat.NUMERIC, 3, 3, false),
    ApplicationIdentifier("4F", ValueFormat.BINARY, 5, 16, false),
    ApplicationInterchangeProfile("82", ValueFormat.BINARY, 2, 2, false),
    ApplicationLabel("50", ValueFormat.ALPHANUMERIC_SPECIALCHARACTERS, 1, 16, false),
    ApplicationPreferredName("9F12", ValueFormat.ALPHANUMERIC_SPECIALCHARACTERS, 1, 16, false),
    ApplicationPriorityIndicator("87", ValueFormat.BINARY, 1, 1, false),
    ApplicationTransactionCounter("9F36", ValueFormat.BINARY, 2, 2, false),
    ApplicationUsageControl("9F07", ValueFormat.BINARY, 2, 2, false),
    ApplicationVersionNumber("9F08", ValueFormat.BINARY, 2, 2, false),
    AuthorizationCode("89", ValueFormat.ALPHANUMERIC, 6, 6, false),
    AuthorizationResponseCode("8A", ValueFormat.ALPHANUMERIC, 2, 2, false),
    AuthorizationResponseCodeList("DF16", ValueFormat.BINARY, 2, 64, true),
    BatteryLevel(null, ValueFormat.BINARY, 0, 1024, true),
    BluetoothDeviceRssi(null, ValueFormat.BINARY, 0, 1024, true),
    CTQFlag("DF63", ValueFormat.BINARY, 1, 1, true),
    CVMOUTresult("DF38", ValueFormat.BINARY, 1, 3, true),
    CaptureKeyPress(null, ValueFormat.BINARY, 0, 1024, true),
    CardExpDate("DF5D", ValueFormat.NUMERIC, 2, 2, true),
    CardHolderName("5F20", ValueFormat.ALPHANUMERIC_SPECIALCHARACTERS, 2, 26, false),
    CardTransactionQualifiers("9F6C", ValueFormat.BINARY, 2, 2, false),
    CardType(null, ValueFormat.BINARY, 0, 1024, true),
    CardholderNameExtended("9F0B", ValueFormat.ALPHANUMERIC_SPECIALCHARACTERS, 27, 45, false),
    CardholderVerificationMethodList("8E", ValueFormat.BINARY, 10, 252, false),
    CardholderVerificationMethodResult("9F34", ValueFormat.BINARY, 3, 3, false),
    CertificateFilesVersionInfo(null, ValueFormat.BINARY, 0, 1024, true),
    Command(null, ValueFormat.BINARY, 0, 1024, true),
    ComputedMac(null, ValueFormat.BINARY, 0, 1024, true),
    ContactlessInformationOut("DF6F", ValueFormat.BINARY, 1, 32, true),
    CryptogramInformationData("9F27", ValueFormat.BINARY, 1, 1, false),
    CustomerExclusiveData("9F7C", ValueFormat.BINARY, 1, 32, false),
    DedicatedFileName("84", ValueFormat.BINARY, 5, 16, false),
    DefaultValueForDDOL("DF15", ValueFormat.BINARY, 1, 252, true),
    EMVTLVData(null, ValueFormat.BINARY, 0, 1024, true),
    EncryptedIsoPinBlock(null, ValueFormat.BINARY, 0, 1024, true),
    EncryptedTrack("DF51", ValueFormat.BINARY, 1, 256, true),
    ErrorCode(null, ValueFormat.BINARY, 0, 1024, true),
    ErrorDetails(null, ValueFormat.BINARY, 0, 1024, true),
    ExtraProgressMessageFlag("DF68", ValueFormat.BINARY, 1, 1, true),
    FirmwareVersion(null, ValueFormat.BINARY, 0, 1024, true),
    First6PANDigits("DF5B", ValueFormat.NUMERIC, 3, 3, true),
    ForceOnlinePIN("DF62", ValueFormat.BINARY, 1, 1, true),
    FormFactorIndicator("9F6E", ValueFormat.BINARY, 4, 32, false),
    FormatID("DF5E", ValueFormat.BINARY, 1, 1, true),
    GenerateACControl("DF72", ValueFormat.BINARY, 1, 1, true),
    InterfaceDeviceSerialNumber("9F1E", ValueFormat.ALPHANUMERIC, 8, 8, false),
    IsDeviceCharging(null, ValueFormat.BINARY, 0, 1024, true),
    IssuerActionCodeDefault("9F0D", ValueFormat.BINARY, 5, 5, false),
    IssuerActionCodeDenial("9F0E", ValueFormat.BINARY, 5, 5, false),
    IssuerActionCodeOnline("9F0F", ValueFormat.BINARY, 5, 5, false),
    IssuerApplicationData("9F10", ValueFormat.BINARY, 1, 32, false),
    IssuerAuthenticationData("91", ValueFormat.BINARY, 8, 16, false),
    IssuerCodeTableIndex("9F11", ValueFormat.NUMERIC, 1, 1, false),
    IssuerCountryCode("5F28", ValueFormat.NUMERIC, 2, 2, false),
    IssuerIdentificationNumber("42", ValueFormat.NUMERIC, 3, 3, false),
    IssuerScript1("71", ValueFormat.BINARY, 1, 256, false),
    IssuerScript2("72", ValueFormat.BINARY, 1, 256, false),
    IssuerScriptResults("DF11", ValueFormat.BINARY, 1, 128, true),
    KSN("DF50", ValueFormat.BINARY, 10, 10, true),
    KeyMappingInfo(null, ValueFormat.BINARY, 0, 1024, true),
    LanguagePreference("5F2D", ValueFormat.ALPHANUMERIC, 2, 8, false),
    Last4PANDigits("DF5C", ValueFormat.NUMERIC, 2, 2, true),
    ListOfApplicationIdentifiers(null, ValueFormat.BINARY, 0, 1024, true),
    MACData(null, ValueFormat.BINARY, 0, 1024, true),
    ManuallyEnteredExpiryDate(null, ValueFormat.BINARY, 0, 1024, true),
    ManuallyEnteredPAN(null, ValueFormat.BINARY, 0, 1024, true),
    Maximumtargetpercentage("DF09", ValueFormat.BINARY, 1, 1, true),
    MerchantCategoryCode("9F15", ValueFormat.NUMERIC, 2, 2, false),
    OnGuardKSN("DF5A", ValueFormat.BINARY, 10, 10, true),
    OnlinePINBlock("DF4F", ValueFormat.BINARY, 8, 8, true),
    OnlinePINBlockFormat("DF4D", ValueFormat.BINARY, 1, 1, true),
    OnlinePINKeyLocator("DF4C", ValueFormat.BINARY, 4, 4, true),
    OnlinePINSMID("DF4E", ValueFormat.BINARY, 10, 10, true),
    OverallContactlessTransactionLimit("DF65", ValueFormat.BINARY, 6, 6, true),
    P2Field("DF3C", ValueFormat.BINARY, 1, 1, true),
    PAN("5A", ValueFormat.BINARY, 1, 10, false),
    PANSequenceNumber("5F34", ValueFormat.NUMERIC, 1, 1, false),
    POSEntryMode("9F39", ValueFormat.NUMERIC, 1, 1, false),
    PinByPassCFG("DF4B", ValueFormat.BINARY, 1, 1, true),
    QpsFlag("DF60", ValueFormat.BINARY, 1, 1, true),
    QpsLimit("DF61", ValueFormat.BINARY, 6, 6, true),
    RawResponse(null, ValueFormat.BINARY, 0, 1024, true),
    ReaderVersion(null, ValueFormat.BINARY, 0, 1024, true),
    ReaderVersionInfo(null, ValueFormat.BINARY, 0, 1024, true),
    RedactedCardNumber(null, ValueFormat.BINARY, 0, 1024, true),
    ResponseCode(null, ValueFormat.BINARY, 0, 1024, true),
    ResponseType(null, ValueFormat.BINARY, 0, 1024, true),
    ResultofOnlineProcess("DF39", ValueFormat.BINARY, 1, 1, true),
    RoamEncryptedEMVdata("DF52", ValueFormat.BINARY, 1, 1024, true),
    ServiceCode("5F30", ValueFormat.NUMERIC, 2, 2, false),
    SwipedDataTrack1(null, ValueFormat.BINARY, 0, 1024, true),
    SwipedDataTrack2(null, ValueFormat.BINARY, 0, 1024, true),
    SwipedDataWKPAN(null, ValueFormat.BINARY, 0, 1024, true),
    SystemCountAPDUFailForChipCards(null, ValueFormat.BINARY, 0, 1024, true),
    SystemCountAudioJackInsertions(null, ValueFormat.BINARY, 0, 1024, true),
    SystemCountBadSwipes(null, ValueFormat.BINARY, 0, 1024, true),
    SystemCountBluetoothConnectionsLost(null, ValueFormat.BINARY, 0, 1024, true),
    SystemCountCharges(null, ValueFormat.BINARY, 0, 1024, true),
    SystemCountChipInsertions(null, ValueFormat.BINARY, 0, 1024, true),
    SystemCountClessAPDUFail(null, ValueFormat.BINARY, 0, 1024, true),
    SystemCountClessActivateFail(null, ValueFormat.BINARY, 0, 1024, true),
    SystemCountCommands(null, ValueFormat.BINARY, 0, 1024, true),
    SystemCountCompleteCharge(null, ValueFormat.BINARY, 0, 1024, true),
    SystemCountFallbackSwipes(null, ValueFormat.BINARY, 0, 1024, true),
    SystemCountKeyHit(null, ValueFormat.BINARY, 0, 1024, true),
    SystemCountOutOfBattery(null, ValueFormat.BINARY, 0, 1024, true),
    SystemCountPowerON(null, ValueFormat.BINARY, 0, 1024, true),
    SystemCountPowerOnFailForChipCards(null, ValueFormat.BINARY, 0, 1024, true),
    SystemCountRFWupa(null, ValueFormat.BINARY, 0, 1024, true),
    SystemCountTotalSwipes(null, ValueFormat.BINARY, 0, 1024, true),
    SystemCountUSBEvent(null, ValueFormat.BINARY, 0, 1024, true),
    TargetPercentage("DF08", ValueFormat.BINARY, 1, 1, true),
    TerminalActionCodeDefault("DF03", ValueFormat.BINARY, 5, 5, true),
    TerminalActionCodeDenial("DF04", ValueFormat.BINARY, 5, 5, true),
    TerminalActionCodeOnline("DF05", ValueFormat.BINARY, 5, 5, true),
    TerminalApplicationIdentifier("9F06", ValueFormat.BINARY, 5, 16, false),
    TerminalApplicationVersionNumber("9F09", ValueFormat.BINARY, 2, 2, false),
    TerminalCapabilities("9F33", ValueFormat.BINARY, 3, 3, false),
    TerminalCountryCode("9F1A", ValueFormat.NUMERIC, 2, 2, false),
    TerminalDecisionafterGenerateAC("DF31", ValueFormat.BINARY, 1, 1, true),
    TerminalFloorLimit("9F1B", ValueFormat.BINARY, 4, 4, false),
    TerminalIdentification("9F1C", ValueFormat.ALPHANUMERIC, 8, 8, false),
    TerminalType("9F35", ValueFormat.NUMERIC, 1, 1, false),
    TerminalVerificationResults("95", ValueFormat.BINARY, 5, 5, false),
    ThresholdValue("DF07", ValueFormat.BINARY, 4, 4, true),
    Track1Data("56", ValueFormat.ALPHANUMERIC_SPECIALCHARACTERS, 1, 79, false),
    Track1Status(null, ValueFormat.BINARY, 0, 1024, true),
    Track2Data(null, ValueFormat.BINARY, 0, 1024, true),
    Track2DataMasterCard("9F6B", ValueFormat.BINARY, 1, 19, false),
    Track2EquivalentData("57", ValueFormat.BINARY, 1, 19, false),
    Track2Status(null, ValueFormat.BINARY, 0, 1024, true),
    Track3Data(null, ValueFormat.BINARY, 0, 1024, true),
    TransactionCategoryCode("9F53", ValueFormat.ALPHANUMERIC, 1, 1, false),
    TransactionCurrencyCode("5F2A", ValueFormat.NUMERIC, 2, 2, false),
    TransactionCurrencyExponent("5F36", ValueFormat.NUMERIC, 1, 1, false),
    TransactionDate("9A", ValueFormat.NUMERIC, 3, 3, false),
    TransactionSequenceCounter("9F41", ValueFormat.NUMERIC, 2, 4, false),
    TransactionStatusInformation("9B", ValueFormat.BINARY, 2, 2, false),
    TransactionTime("9F21", ValueFormat.NUMERIC, 3, 3, false),
    TransactionType("9C", ValueFormat.NUMERIC, 1, 1, false),
    UnpredictableNumber("9F37", ValueFormat.BINARY, 4, 4, false),
    UsbDeviceInfo(null, ValueFormat.BINARY, 0, 1024, true),
    VasData(null, ValueFormat.BINARY, 0, 1024, true),
    VasResponseCodeInfo(null, ValueFormat.BINARY, 0, 1024, true),
    VasTransactionResult(null, ValueFormat.BINARY, 0, 1024, true),
    VirtualTrack5Data(null, ValueFormat.BINARY, 0, 1024, true),
    VirtualTrack6Data(null, ValueFormat.BINARY, 0, 1024, true),
    VirtualTrackData(null, ValueFormat.BINARY, 0, 1024, true),
    VisaContactlessOfflineAvailableSpendingAmount("9F5D", ValueFormat.BINARY, 6, 6, false),
    UnknownTag(null, ValueFormat.BINARY, 0, 1024, true);

    private static final Map<String, Parameter> BY_TAG = new HashMap<>();

    static {
        for (Parameter p : values()) {
            if (p.tag != null) {
                BY_TAG.put(p.tag, p);
            }
        }
    }

    private final String tag;
    private final ValueFormat format;
    private final int minLength;
    private final int maxLength;
    private final boolean proprietary;

    Parameter(String tag, ValueFormat format, int minLength, int maxLength, boolean proprietary) {
        this.tag = tag;
        this.format = format;
        this.minLength = minLength;
        this.maxLength = maxLength;
        this.proprietary = proprietary;
    }

    /** The key of a TLV tag (hex, any case); UnknownTag for a tag that has none. */
    public static Parameter getEnum(String tag) {
        Parameter p = tag == null ? null : BY_TAG.get(tag.toUpperCase());
        return p == null ? UnknownTag : p;
    }

    public String getTagString() {
        return tag == null ? name() : tag;
    }

    /** The tag as a number; -1 for a key without a tag. */
    public int getTag() {
        return tag == null ? -1 : Integer.parseInt(tag, 16);
    }

    public ValueFormat getTagValueFormat() {
        return format;
    }

    public int getMinLength() {
        return minLength;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public boolean isProprietary() {
        return proprietary;
    }

    public boolean isVariableLength() {
        return minLength != maxLength;
    }
}
