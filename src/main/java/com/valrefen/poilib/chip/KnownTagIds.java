/*
 * Defines integer IDs for EMV data tags and three tag-ID sets built from them: an allow-list of
 * IDs that may go to the Freeway host, a set kept internal only, and a set that must not be
 * logged. The allow-list is built and sorted once during class initialisation into FREEWAY_TAGS.
 * shouldSendTagToFreeway and FREEWAY_TAG_FILTER both answer membership by a binary search over
 * that array. The getters hand out copies of the arrays, so callers cannot change the stored sets
 * or the sorted order the search depends on.
 */
package com.valrefen.poilib.chip;

import java.util.Arrays;

/**
 * Known EMV tag IDs, and the lists used to decide which tags are sent to the Freeway host,
 * which are internal only and which must not be logged.
 */
public final class KnownTagIds {

    /**
     * EMV tag IDs - see 'getFreewayTags()' for the tags that are sent to Freeway
     */
    public static final int AcquirerIdentifier = 0x9F01;
    public static final int AdditionalTerminalCapabilities = 0x9F40;
    /**
     * Each ID holds the tag's bytes as a big-endian int. A one-byte tag such as 0x81 is a small
     * value and a two-byte tag such as 0x9F02 is a larger one, so numeric sorting puts every
     * one-byte tag ahead of every two-byte tag.
     */
    public static final int AmountAuthorisedBinary = 0x81;
    public static final int AmountAuthorisedNumeric = 0x9F02;
    public static final int AmountOtherBinary = 0x9F04;
    public static final int AmountOtherNumeric = 0x9F03;
    public static final int AmountReferenceCurrency = 0x9F3A;
    public static final int ApplicationCryptogram = 0x9F26;
    public static final int ApplicationCurrencyCode = 0x9F42;
    public static final int ApplicationCurrencyExponent = 0x9F44;
    public static final int ApplicationDiscretionaryData = 0x9F05;
    public static final int ApplicationEffectiveDate = 0x5F25;
    public static final int ApplicationExpirationDate = 0x5F24;
    public static final int ApplicationFileLocatorAFL = 0x94;
    public static final int ApplicationIdentifierAIDcard = 0x4F;
    public static final int ApplicationIdentifierAIDterminal = 0x9F06;
    /**
     * FormFactorHelper reads this tag for Amex cards and falls back to (true, false, false) when
     * the value has fewer than two bytes.
     */
    public static final int ApplicationInterchangeProfile = 0x82;
    public static final int ApplicationLabel = 0x50;
    public static final int ApplicationPreferredName = 0x9F12;
    public static final int ApplicationPrimaryAccountNumberPAN = 0x5A;
    public static final int ApplicationPrimaryAccountNumberPANSequenceNumber = 0x5F34;
    public static final int ApplicationPriorityIndicator = 0x87;
    public static final int ApplicationReferenceCurrency = 0x9F3B;
    public static final int ApplicationReferenceCurrencyExponent = 0x9F43;
    public static final int ApplicationSelectionFlag = 0xDF62;
    public static final int ApplicationTemplate = 0x61;
    public static final int ApplicationTransactionCounterATC = 0x9F36;
    public static final int ApplicationUsageControl = 0x9F07;
    public static final int ApplicationVersionNumber1 = 0x9F08;
    public static final int ApplicationVersionNumber2 = 0x9F09;
    public static final int AuthorisationCode = 0x89;
    public static final int AuthorisationResponseCode = 0x8A;
    public static final int BankIdentifierCodeBIC = 0x5F54;
    public static final int CardRiskManagementDataObjectList1CDOL1 = 0x8C;
    public static final int CardRiskManagementDataObjectList2CDOL2 = 0x8D;
    public static final int CardTransactionQualifiers = 0x9F6C;
    public static final int CardholderName = 0x5F20;
    public static final int CardholderNameExtended = 0x9F0B;
    public static final int CardholderVerificationMethodCVMList = 0x8E;
    public static final int CardholderVerificationMethodCVMResults = 0x9F34;
    public static final int CertificationAuthorityPublicKeyIndex1 = 0x8F;
    public static final int CertificationAuthorityPublicKeyIndex2 = 0x9F22;
    public static final int CommandTemplate = 0x83;
    /**
     * FormFactorHelper reads this tag for Visa, which needs at least two bytes, and for
     * Mastercard, which needs at least six. It is also on the Freeway allow-list.
     */
    public static final int ContactlessBrandData = 0x9F6E;
    /**
     * FormFactorHelper reads this tag's text value for Interac cards. The ID is not registered in
     * KnownTags, so getTagInfo gives it the unknown-tag placeholder name.
     */
    public static final int ContactlessFormFactorIndicator = 0x9F70;
    public static final int CryptogramInformationData = 0x9F27;
    public static final int CustomerExclusiveData = 0x9F7C;
    public static final int DataAuthenticationCode = 0x9F45;
    public static final int DedicatedFileDFName = 0x84;
    public static final int DirectoryDefinitionFileDDFName = 0x9D;
    public static final int DirectoryDiscretionaryTemplate = 0x73;
    public static final int DynamicDataAuthenticationDataObjectListDDOL = 0x9F49;
    public static final int EMVProprietaryTemplate = 0x70;
    public static final int FileControlInformationFCIIssuerDiscretionaryData = 0xBF0C;
    public static final int FileControlInformationFCIProprietaryTemplate = 0xA5;
    public static final int FileControlInformationFCITemplate = 0x6F;
    public static final int ICCDynamicNumber = 0x9F4C;
    public static final int IntegratedCircuitCardICCPINEnciphermentPublicKeyCertificate = 0x9F2D;
    public static final int IntegratedCircuitCardICCPINEnciphermentPublicKeyExponent = 0x9F2E;
    public static final int IntegratedCircuitCardICCPINEnciphermentPublicKeyRemainder = 0x9F2F;
    public static final int IntegratedCircuitCardICCPublicKeyCertificate = 0x9F46;
    public static final int IntegratedCircuitCardICCPublicKeyExponent = 0x9F47;
    public static final int IntegratedCircuitCardICCPublicKeyRemainder = 0x9F48;
    public static final int InterfaceDeviceIFDSerialNumber = 0x9F1E;
    public static final int InternationalBankAccountNumberIBAN = 0x5F53;
    public static final int IssuerActionCodeDefault = 0x9F0D;
    public static final int IssuerActionCodeDenial = 0x9F0E;
    public static final int IssuerActionCodeOnline = 0x9F0F;
    public static final int IssuerApplicationData = 0x9F10;
    public static final int IssuerAuthenticationData = 0x91;
    public static final int IssuerCodeTableIndex = 0x9F11;
    public static final int IssuerCountryCode = 0x5F28;
    public static final int IssuerCountryCodealpha2format = 0x5F55;
    public static final int IssuerCountryCodealpha3format = 0x5F56;
    public static final int IssuerIdentificationNumberIIN = 0x42;
    public static final int IssuerPublicKeyCertificate = 0x90;
    public static final int IssuerPublicKeyExponent = 0x9F32;
    public static final int IssuerPublicKeyRemainder = 0x92;
    public static final int IssuerScriptCommand = 0x86;
    public static final int IssuerScriptIdentifier = 0x9F18;
    public static final int IssuerScriptResults = 0x9F5B;
    public static final int IssuerScriptTemplate1 = 0x71;
    public static final int IssuerScriptTemplate2 = 0x72;
    public static final int IssuerURL = 0x5F50;
    public static final int LanguagePreference = 0x5F2D;
    public static final int LastOnlineApplicationTransactionCounterATCRegister = 0x9F13;
    public static final int LogEntry = 0x9F4D;
    public static final int LogFormat = 0x9F4F;
    public static final int LowerConsecutiveOfflineLimit = 0x9F14;
    public static final int MerchantCategoryCode = 0x9F15;
    public static final int MerchantIdentifier = 0x9F16;
    public static final int MerchantNameandLocation = 0x9F4E;
    public static final int PersonalIdentificationNumberPINTryCounter = 0x9F17;
    public static final int PointofServicePOSEntryMode = 0x9F39;
    public static final int ProcessingOptionsDataObjectListPDOL = 0x9F38;
    public static final int ResponseMessageTemplateFormat1 = 0x80;
    public static final int ResponseMessageTemplateFormat2 = 0x77;
    public static final int ServiceCode = 0x5F30;
    public static final int ShortFileIdentifierSFI = 0x88;
    public static final int SignedDynamicApplicationData = 0x9F4B;
    public static final int SignedStaticApplicationData = 0x93;
    public static final int StaticDataAuthenticationTagList = 0x9F4A;
    public static final int TerminalCapabilities = 0x9F33;
    public static final int TerminalCountryCode = 0x9F1A;
    public static final int TerminalFloorLimit = 0x9F1B;
    public static final int TerminalIdentification = 0x9F1C;
    public static final int TerminalRiskManagementData = 0x9F1D;
    /**
     * This ID is neither on the Freeway allow-list nor registered in KnownTags. FREEWAY_TAG_FILTER
     * therefore drops it, and getTagInfo names it with the placeholder.
     */
    public static final int TerminalTransactionQualifiers = 0x9F66;
    public static final int TerminalType = 0x9F35;
    public static final int TerminalVerificationResults = 0x95;
    public static final int Track1DiscretionaryData = 0x9F1F;
    public static final int Track2DiscretionaryData = 0x9F20;
    public static final int Track2EquivalentData = 0x57;
    public static final int TransactionCertificateDataObjectListTDOL = 0x97;
    public static final int TransactionCertificateTCHashValue = 0x98;
    public static final int TransactionCurrencyCode = 0x5F2A;
    public static final int TransactionCurrencyExponent = 0x5F36;
    public static final int TransactionDate = 0x9A;
    public static final int TransactionPersonalIdentificationNumberPINData = 0x99;
    public static final int TransactionReferenceCurrencyCode = 0x9F3C;
    public static final int TransactionReferenceCurrencyExponent = 0x9F3D;
    public static final int TransactionSequenceCounter = 0x9F41;
    public static final int TransactionStatusInformation = 0x9B;
    public static final int TransactionTime = 0x9F21;
    public static final int TransactionType = 0x9C;
    public static final int UnpredictableNumber = 0x9F37;
    public static final int UpperConsecutiveOfflineLimit = 0x9F23;

    /**
     * Built once when the class initialises. getFreewayTags reads only compile-time int constants,
     * so the order of the static fields does not affect it. The array must stay sorted, because
     * shouldSendTagToFreeway binary-searches it.
     */
    private static final int[] FREEWAY_TAGS = getFreewayTags();

    // EMV tags that are meant for internal use only, and should never be sent to the server
    private static final int[] INTERNAL_ONLY_TAGS = {
            ApplicationPrimaryAccountNumberPAN,
            Track2EquivalentData,
            TransactionPersonalIdentificationNumberPINData
    };

    // Tags that could contain sensitive PII which should not be logged
    private static final int[] DO_NOT_LOG_TAGS = {
            CardholderName,
            CardholderNameExtended,
            ApplicationPrimaryAccountNumberPAN,
            Track2EquivalentData,
            TransactionPersonalIdentificationNumberPINData
    };

    /** The filter to use to filter out tags not known to Freeway. */
    public static final ChipTagSerializer.ChipTagFilter FREEWAY_TAG_FILTER = tag -> shouldSendTagToFreeway(tag.getId());

    /**
     * Builds a fresh array of the 35 allow-listed IDs on every call and sorts it in place, so the
     * literal list does not need to be in numeric order. It is package-private and is called by
     * the FREEWAY_TAGS initialiser and by getFreewayTagsTesting.
     */
    static int[] getFreewayTags() {
        // Tag IDs allowed to be sent to the Freeway host, sorted for binary search
        final int[] allFreewayTags = {
                IssuerScriptTemplate1,
                IssuerScriptTemplate2,
                ApplicationInterchangeProfile,
                DedicatedFileDFName,
                AuthorisationResponseCode,
                IssuerAuthenticationData,
                TerminalVerificationResults,
                TransactionDate,
                TransactionStatusInformation,
                TransactionType,
                ApplicationExpirationDate,
                ApplicationEffectiveDate,
                TransactionCurrencyCode,
                ApplicationPrimaryAccountNumberPANSequenceNumber,
                AmountAuthorisedNumeric,
                AmountOtherNumeric,
                ApplicationIdentifierAIDterminal,
                ApplicationUsageControl,
                ApplicationVersionNumber2,
                IssuerApplicationData,
                TerminalCountryCode,
                InterfaceDeviceIFDSerialNumber,
                ApplicationCryptogram,
                CryptogramInformationData,
                TerminalCapabilities,
                CardholderVerificationMethodCVMResults,
                TerminalType,
                ApplicationTransactionCounterATC,
                UnpredictableNumber,
                AdditionalTerminalCapabilities,
                TransactionSequenceCounter,
                IssuerScriptResults,
                ContactlessBrandData,
                CustomerExclusiveData,
                CardTransactionQualifiers
        };

        // Sorts into ascending numeric order: 0x71, 0x72, 0x82 ... 0x9C, then 0x5F24 ... 0x5F34,
        // then 0x9F02 ... 0x9F7C. Arrays.binarySearch gives undefined results on unsorted input,
        // so this step is required.
        Arrays.sort(allFreewayTags);
        return allFreewayTags;
    }

    /**
     * Returns true only for IDs on the allow-list. Arrays.binarySearch returns the index when the
     * ID is found and a negative value (minus the insertion point, minus one) when it is not,
     * hence the >= 0 test. Example: 0x9F6E (ContactlessBrandData) is found and accepted, while
     * 0x5A (PAN) is not found and is rejected. None of the INTERNAL_ONLY_TAGS or DO_NOT_LOG_TAGS
     * entries is on the list, so every one of them is rejected too.
     */
    public static boolean shouldSendTagToFreeway(int tagId) {
        return Arrays.binarySearch(FREEWAY_TAGS, tagId) >= 0;
    }

    /**
     * Returns a newly built and sorted allow-list rather than FREEWAY_TAGS itself. The result is a
     * separate array, so edits to it never reach the set used by shouldSendTagToFreeway.
     */
    public static int[] getFreewayTagsTesting() {
        return getFreewayTags().clone();
    }

    /**
     * The stored set holds the PAN, Track 2 Equivalent Data and PIN data IDs. clone returns a new
     * array, so a caller that changes it leaves the stored set unchanged.
     */
    public static int[] getInternalOnlyTags() {
        return INTERNAL_ONLY_TAGS.clone();
    }

    /**
     * The stored set holds the three internal-only IDs plus the two cardholder-name tags. Like the
     * other getters, it returns a copy.
     */
    public static int[] getDoNotLogTags() {
        return DO_NOT_LOG_TAGS.clone();
    }

}
