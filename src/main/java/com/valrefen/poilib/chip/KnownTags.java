/*
 * Keeps a process-wide map from EMV tag ID to a ChipTagInfo that holds a display name and a
 * ChipFormat. The static initialiser fills the map with the built-in tags when the class loads.
 * Callers may add further tags through registerTag, which refuses any ID already present, built-in
 * ones included. getTagInfo answers lookups and never returns null. The private registerKnownTag
 * overloads write straight into the map without the duplicate check and are reached from the
 * static initialiser and from registerTag.
 */
package com.valrefen.poilib.chip;

import java.util.HashMap;
import java.util.Map;

/**
 * All members are static, so the class keeps no per-instance state.
 */
public final class KnownTags {

    /**
     * The map is created before the static block below runs, because field initialisers and static
     * blocks execute in textual order. If the block were moved above this line, the map would
     * still be null there and class loading would fail. The shown code only adds or replaces
     * entries and never removes them.
     */
    private static final Map<Integer, ChipTagInfo> tags = new HashMap<>();

    /**
     * Registers the tag with ChipFormat.DEFAULT, under the same duplicate rule as the
     * three-argument form.
     */
    public static void registerTag(final int tag, final String name) {
        registerTag(tag, name, ChipFormat.DEFAULT);
    }

    /**
     * Throws RuntimeException if the ID is already in the map, whether it came from the static
     * block or an earlier call, and leaves the existing entry untouched. Example:
     * registerTag(0x9F53, "x") fails because the static block registers 0x9F53.
     * registerTag(KnownTagIds.ContactlessFormFactorIndicator, ...) succeeds, because that ID is
     * not registered.
     */
    public static void registerTag(final int tag, final String name, final ChipFormat format) {
        if (tags.containsKey(tag)) {
            // The message shows the ID in decimal, because int concatenation does not use hex;
            // 0x9F53 appears as 40787.
            throw new RuntimeException("Tag already registered: " + tag);
        }
        registerKnownTag(tag, name, format);
    }

    /**
     * Only the static block calls this overload. Like registerTag(int, String) it stores DEFAULT,
     * but it skips the duplicate check, so a second call for the same ID replaces the first entry.
     */
    private static void registerKnownTag(final int tag, final String name) {
        tags.put(tag, new ChipTagInfo(tag, name, ChipFormat.DEFAULT));
    }

    /**
     * Shared by the static block and registerTag. HashMap.put overwrites any earlier entry for the
     * same ID.
     */
    private static void registerKnownTag(final int tag, final String name, final ChipFormat format) {
        tags.put(tag, new ChipTagInfo(tag, name, format));
    }

    /**
     * For an unregistered ID, returns a new ChipTagInfo with the placeholder name and DEFAULT
     * format. The fallback is not stored, so each lookup builds a new object and a later
     * registerTag for that ID still succeeds. Example:
     * getTagInfo(KnownTagIds.TerminalTransactionQualifiers) yields the placeholder name, because
     * 0x9F66 is not in the static block.
     */
    public static ChipTagInfo getTagInfo(final int tag) {
        final ChipTagInfo info = tags.get(tag);
        return info == null ? new ChipTagInfo(tag, UNKNOWN_TAG_NAME_PLACEHOLDER, ChipFormat.DEFAULT) : info;
    }

    /**
     * getTagInfo gives this name to every unregistered tag. A tag registered under the same text
     * cannot be told apart from an unregistered one by its name.
     */
    private static final String UNKNOWN_TAG_NAME_PLACEHOLDER = "UNKNOWN TAG";

    static {
        // Runs once when the class initialises, before any registerTag call can happen, so
        // registerTag rejects every ID registered below. Calls without a format store DEFAULT.
        registerKnownTag(KnownTagIds.AcquirerIdentifier, "Acquirer Identifier");
        registerKnownTag(KnownTagIds.AdditionalTerminalCapabilities, "Additional Terminal Capabilities");
        registerKnownTag(KnownTagIds.AmountAuthorisedBinary, "Amount, Authorised (Binary)", ChipFormat.BINARY);
        // Both numeric amount tags use BCD_12, while their binary counterparts at 0x81 and 0x9F04
        // use BINARY.
        registerKnownTag(KnownTagIds.AmountAuthorisedNumeric, "Amount, Authorised (Numeric)", ChipFormat.BCD_12);
        registerKnownTag(KnownTagIds.AmountOtherBinary, "Amount, Other (Binary)", ChipFormat.BINARY);
        registerKnownTag(KnownTagIds.AmountOtherNumeric, "Amount, Other (Numeric)", ChipFormat.BCD_12);
        registerKnownTag(KnownTagIds.AmountReferenceCurrency, "Amount, Reference Currency");
        registerKnownTag(KnownTagIds.ApplicationCryptogram, "Application Cryptogram", ChipFormat.BINARY);
        registerKnownTag(KnownTagIds.ApplicationCurrencyCode, "Application Currency Code", ChipFormat.BCD_3);
        registerKnownTag(KnownTagIds.ApplicationCurrencyExponent, "Application Currency Exponent");
        registerKnownTag(KnownTagIds.ApplicationDiscretionaryData, "Application Discretionary Data");
        registerKnownTag(KnownTagIds.ApplicationEffectiveDate, "Application Effective Date");
        registerKnownTag(KnownTagIds.ApplicationExpirationDate, "Application Expiration Date", ChipFormat.BCD_6);
        registerKnownTag(KnownTagIds.ApplicationFileLocatorAFL, "Application File Locator (AFL)");
        registerKnownTag(KnownTagIds.ApplicationIdentifierAIDcard, "Application Identifier (AID) - card", ChipFormat.BINARY);
        registerKnownTag(KnownTagIds.ApplicationIdentifierAIDterminal, "Application Identifier (AID) - terminal", ChipFormat.BINARY);
        registerKnownTag(KnownTagIds.ApplicationInterchangeProfile, "Application Interchange Profile", ChipFormat.BINARY);
        registerKnownTag(KnownTagIds.ApplicationLabel, "Application Label", ChipFormat.ASCII_VARIABLE);
        registerKnownTag(KnownTagIds.ApplicationPreferredName, "Application Preferred Name", ChipFormat.ASCII_VARIABLE);
        // The three tags in KnownTagIds' internal-only set (PAN, Track 2 Equivalent Data and PIN
        // data) are the only ones registered with ChipFormat.SECRET.
        registerKnownTag(KnownTagIds.ApplicationPrimaryAccountNumberPAN, "Application Primary Account Number (PAN)", ChipFormat.SECRET);
        registerKnownTag(KnownTagIds.ApplicationPrimaryAccountNumberPANSequenceNumber, "Application Primary Account Number (PAN) Sequence Number", ChipFormat.BCD_2);
        registerKnownTag(KnownTagIds.ApplicationPriorityIndicator, "Application Priority Indicator");
        registerKnownTag(KnownTagIds.ApplicationReferenceCurrency, "Application Reference Currency", ChipFormat.BCD_3);
        registerKnownTag(KnownTagIds.ApplicationReferenceCurrencyExponent, "Application Reference Currency Exponent");
        registerKnownTag(KnownTagIds.ApplicationTemplate, "Application Template");
        registerKnownTag(KnownTagIds.ApplicationTransactionCounterATC, "Application Transaction Counter (ATC)", ChipFormat.BINARY);
        registerKnownTag(KnownTagIds.ApplicationUsageControl, "Application Usage Control");
        registerKnownTag(KnownTagIds.ApplicationVersionNumber1, "Application Version Number (1)", ChipFormat.BINARY);
        registerKnownTag(KnownTagIds.ApplicationVersionNumber2, "Application Version Number (2)", ChipFormat.BINARY);
        registerKnownTag(KnownTagIds.AuthorisationCode, "Authorisation Code");
        // This is the only tag registered with ASCII_2.
        registerKnownTag(KnownTagIds.AuthorisationResponseCode, "Authorisation Response Code", ChipFormat.ASCII_2);
        registerKnownTag(KnownTagIds.BankIdentifierCodeBIC, "Bank Identifier Code (BIC)");
        registerKnownTag(KnownTagIds.CardRiskManagementDataObjectList1CDOL1, "Card Risk Management Data Object List 1 (CDOL1)");
        registerKnownTag(KnownTagIds.CardRiskManagementDataObjectList2CDOL2, "Card Risk Management Data Object List 2 (CDOL2)");
        // The two cardholder-name tags are on KnownTagIds' do-not-log list, but here they use
        // ASCII_TRIM rather than SECRET.
        registerKnownTag(KnownTagIds.CardholderName, "Cardholder Name", ChipFormat.ASCII_TRIM);
        registerKnownTag(KnownTagIds.CardholderNameExtended, "Cardholder Name Extended", ChipFormat.ASCII_TRIM);
        registerKnownTag(KnownTagIds.CardholderVerificationMethodCVMList, "Cardholder Verification Method (CVM) List");
        registerKnownTag(KnownTagIds.CardholderVerificationMethodCVMResults, "Cardholder Verification Method (CVM) Results", ChipFormat.BINARY);
        registerKnownTag(KnownTagIds.CertificationAuthorityPublicKeyIndex1, "Certification Authority Public Key Index (1)");
        registerKnownTag(KnownTagIds.CertificationAuthorityPublicKeyIndex2, "Certification Authority Public Key Index (2)");
        // Both this tag and CustomerExclusiveData are on the Freeway allow-list. They sit out of
        // alphabetical order, which has no effect because each ID is its own map key.
        registerKnownTag(KnownTagIds.ContactlessBrandData, "Contactless Brand Data");
        registerKnownTag(KnownTagIds.CustomerExclusiveData, "Customer Exclusive Data");

        registerKnownTag(KnownTagIds.CommandTemplate, "Command Template");
        // Registered by a literal ID because KnownTagIds has no constant for 0x9F53. The ID still
        // counts as taken, so registerTag rejects it.
        registerKnownTag(0x9F53, "Consecutive Transaction Limit (International)");
        registerKnownTag(KnownTagIds.CryptogramInformationData, "Cryptogram Information Data", ChipFormat.BINARY);
        registerKnownTag(KnownTagIds.DataAuthenticationCode, "Data Authentication Code");
        registerKnownTag(KnownTagIds.DedicatedFileDFName, "Dedicated File (DF) Name", ChipFormat.BINARY);
        registerKnownTag(KnownTagIds.DirectoryDefinitionFileDDFName, "Directory Definition File (DDF) Name");
        registerKnownTag(KnownTagIds.DirectoryDiscretionaryTemplate, "Directory Discretionary Template");
        registerKnownTag(KnownTagIds.DynamicDataAuthenticationDataObjectListDDOL, "Dynamic Data Authentication Data Object List (DDOL)");
        registerKnownTag(KnownTagIds.EMVProprietaryTemplate, "EMV Proprietary Template");
        registerKnownTag(KnownTagIds.FileControlInformationFCIIssuerDiscretionaryData, "File Control Information (FCI) Issuer Discretionary Data");
        registerKnownTag(KnownTagIds.FileControlInformationFCIProprietaryTemplate, "File Control Information (FCI) Proprietary Template");
        registerKnownTag(KnownTagIds.FileControlInformationFCITemplate, "File Control Information (FCI) Template");
        registerKnownTag(KnownTagIds.ICCDynamicNumber, "ICC Dynamic Number");
        registerKnownTag(KnownTagIds.IntegratedCircuitCardICCPINEnciphermentPublicKeyCertificate, "Integrated Circuit Card (ICC) PIN Encipherment Public Key Certificate");
        registerKnownTag(KnownTagIds.IntegratedCircuitCardICCPINEnciphermentPublicKeyExponent, "Integrated Circuit Card (ICC) PIN Encipherment Public Key Exponent");
        registerKnownTag(KnownTagIds.IntegratedCircuitCardICCPINEnciphermentPublicKeyRemainder, "Integrated Circuit Card (ICC) PIN Encipherment Public Key Remainder");
        registerKnownTag(KnownTagIds.IntegratedCircuitCardICCPublicKeyCertificate, "Integrated Circuit Card (ICC) Public Key Certificate");
        registerKnownTag(KnownTagIds.IntegratedCircuitCardICCPublicKeyExponent, "Integrated Circuit Card (ICC) Public Key Exponent");
        registerKnownTag(KnownTagIds.IntegratedCircuitCardICCPublicKeyRemainder, "Integrated Circuit Card (ICC) Public Key Remainder");
        registerKnownTag(KnownTagIds.InterfaceDeviceIFDSerialNumber, "Interface Device (IFD) Serial Number");
        registerKnownTag(KnownTagIds.InternationalBankAccountNumberIBAN, "International Bank Account Number (IBAN)");
        registerKnownTag(KnownTagIds.IssuerActionCodeDefault, "Issuer Action Code - Default", ChipFormat.BINARY);
        registerKnownTag(KnownTagIds.IssuerActionCodeDenial, "Issuer Action Code - Denial", ChipFormat.BINARY);
        registerKnownTag(KnownTagIds.IssuerActionCodeOnline, "Issuer Action Code - Online", ChipFormat.BINARY);

        registerKnownTag(KnownTagIds.IssuerApplicationData, "Issuer Application Data", ChipFormat.BINARY);
        registerKnownTag(KnownTagIds.IssuerAuthenticationData, "Issuer Authentication Data");
        registerKnownTag(KnownTagIds.IssuerCodeTableIndex, "Issuer Code Table Index");
        registerKnownTag(KnownTagIds.IssuerCountryCode, "Issuer Country Code");
        registerKnownTag(KnownTagIds.IssuerCountryCodealpha2format, "Issuer Country Code (alpha2 format)");
        registerKnownTag(KnownTagIds.IssuerCountryCodealpha3format, "Issuer Country Code (alpha3 format)");
        registerKnownTag(KnownTagIds.IssuerIdentificationNumberIIN, "Issuer Identification Number (IIN)");
        registerKnownTag(KnownTagIds.IssuerPublicKeyCertificate, "Issuer Public Key Certificate");
        registerKnownTag(KnownTagIds.IssuerPublicKeyExponent, "Issuer Public Key Exponent");
        registerKnownTag(KnownTagIds.IssuerPublicKeyRemainder, "Issuer Public Key Remainder");
        registerKnownTag(KnownTagIds.IssuerScriptCommand, "Issuer Script Command");
        registerKnownTag(KnownTagIds.IssuerScriptIdentifier, "Issuer Script Identifier");
        registerKnownTag(KnownTagIds.IssuerScriptTemplate1, "Issuer Script Template 1");
        registerKnownTag(KnownTagIds.IssuerScriptTemplate2, "Issuer Script Template 2");
        registerKnownTag(KnownTagIds.IssuerURL, "Issuer URL");
        registerKnownTag(KnownTagIds.LanguagePreference, "Language Preference");

        registerKnownTag(KnownTagIds.LastOnlineApplicationTransactionCounterATCRegister, "Last Online Application Transaction Counter (ATC) Register");
        registerKnownTag(KnownTagIds.LogEntry, "Log Entry");
        registerKnownTag(KnownTagIds.LogFormat, "Log Format");
        registerKnownTag(KnownTagIds.LowerConsecutiveOfflineLimit, "Lower Consecutive Offline Limit");
        registerKnownTag(KnownTagIds.MerchantCategoryCode, "Merchant Category Code");
        registerKnownTag(KnownTagIds.MerchantIdentifier, "Merchant Identifier");
        registerKnownTag(KnownTagIds.MerchantNameandLocation, "Merchant Name and Location");
        registerKnownTag(KnownTagIds.PersonalIdentificationNumberPINTryCounter, "Personal Identification Number (PIN) Try Counter");
        registerKnownTag(KnownTagIds.PointofServicePOSEntryMode, "Point-of-Service (POS) Entry Mode");
        registerKnownTag(KnownTagIds.ProcessingOptionsDataObjectListPDOL, "Processing Options Data Object List (PDOL)");
        registerKnownTag(KnownTagIds.ResponseMessageTemplateFormat1, "Response Message Template Format 1");
        registerKnownTag(KnownTagIds.ResponseMessageTemplateFormat2, "Response Message Template Format 2");
        // Service Code shares BCD_3 with the currency-code and country-code tags.
        registerKnownTag(KnownTagIds.ServiceCode, "Service Code", ChipFormat.BCD_3);
        registerKnownTag(KnownTagIds.ShortFileIdentifierSFI, "Short File Identifier (SFI)");
        registerKnownTag(KnownTagIds.SignedDynamicApplicationData, "Signed Dynamic Application Data");
        registerKnownTag(KnownTagIds.SignedStaticApplicationData, "Signed Static Application Data");
        registerKnownTag(KnownTagIds.StaticDataAuthenticationTagList, "Static Data Authentication Tag List");
        registerKnownTag(KnownTagIds.TerminalCapabilities, "Terminal Capabilities");
        registerKnownTag(KnownTagIds.TerminalCountryCode, "Terminal Country Code", ChipFormat.BCD_3);
        registerKnownTag(KnownTagIds.TerminalFloorLimit, "Terminal Floor Limit", ChipFormat.BINARY);
        registerKnownTag(KnownTagIds.TerminalIdentification, "Terminal Identification");
        registerKnownTag(KnownTagIds.TerminalRiskManagementData, "Terminal Risk Management Data");
        registerKnownTag(KnownTagIds.TerminalType, "Terminal Type");
        registerKnownTag(KnownTagIds.TerminalVerificationResults, "Terminal Verification Results", ChipFormat.BINARY);
        registerKnownTag(KnownTagIds.Track1DiscretionaryData, "Track 1 Discretionary Data");
        registerKnownTag(KnownTagIds.Track2DiscretionaryData, "Track 2 Discretionary Data");
        registerKnownTag(KnownTagIds.Track2EquivalentData, "Track 2 Equivalent Data", ChipFormat.SECRET);
        registerKnownTag(KnownTagIds.TransactionCertificateTCHashValue, "Transaction Certificate (TC) Hash Value");
        registerKnownTag(KnownTagIds.TransactionCertificateDataObjectListTDOL, "Transaction Certificate Data Object List (TDOL)");
        registerKnownTag(KnownTagIds.TransactionCurrencyCode, "Transaction Currency Code", ChipFormat.BCD_3);
        registerKnownTag(KnownTagIds.TransactionCurrencyExponent, "Transaction Currency Exponent", ChipFormat.BINARY);
        registerKnownTag(KnownTagIds.TransactionDate, "Transaction Date", ChipFormat.BCD_6);
        registerKnownTag(KnownTagIds.TransactionPersonalIdentificationNumberPINData, "Transaction Personal Identification Number (PIN) Data", ChipFormat.SECRET);

        registerKnownTag(KnownTagIds.TransactionReferenceCurrencyCode, "Transaction Reference Currency Code", ChipFormat.BCD_3);
        registerKnownTag(KnownTagIds.TransactionReferenceCurrencyExponent, "Transaction Reference Currency Exponent", ChipFormat.BINARY);
        // This is the only tag registered with BCD_VARIABLE.
        registerKnownTag(KnownTagIds.TransactionSequenceCounter, "Transaction Sequence Counter", ChipFormat.BCD_VARIABLE);

        registerKnownTag(KnownTagIds.TransactionStatusInformation, "Transaction Status Information", ChipFormat.BINARY);
        registerKnownTag(KnownTagIds.TransactionTime, "Transaction Time");
        registerKnownTag(KnownTagIds.TransactionType, "Transaction Type", ChipFormat.BCD_2);
        registerKnownTag(KnownTagIds.UnpredictableNumber, "Unpredictable Number", ChipFormat.BINARY);
        registerKnownTag(KnownTagIds.UpperConsecutiveOfflineLimit, "Upper Consecutive Offline Limit");

        // These three tags are appended after the alphabetical run. IssuerScriptResults and
        // CardTransactionQualifiers are on the Freeway allow-list, and ApplicationSelectionFlag is
        // not.
        registerKnownTag(KnownTagIds.ApplicationSelectionFlag, "Application Selection Flag");
        registerKnownTag(KnownTagIds.IssuerScriptResults, "Issuer Script Results");
        registerKnownTag(KnownTagIds.CardTransactionQualifiers, "Card Transaction Qualifiers");
    }
}
