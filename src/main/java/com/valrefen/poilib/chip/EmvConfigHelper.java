package com.valrefen.poilib.chip;

import com.valrefen.poilib.PoiLibFailureException;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Defines helper methods and tags for the serialized/deserialized EMV contact and contactless models.
 */
public final class EmvConfigHelper
{
    /**
     * Tag for the Application Selection Indicator setting.
     */
    public static final long ApplicationSelectionIndicatorTagId = 0x9F841DL;

    /**
     * Application ID configuration message data used when attempting to communicate validation
     * exception information to clients.
     */
    private static final String CONFIG_KEYS_APPLICATION_ID_EXCEPTION_MESSAGE = "Application Id %1s configuration missing key: ";

    /**
     * Preferred CPA (Certificate Authority Public Key) configuration message data used when attempting to communicate
     * validation exception information to clients.
     *
     * @see #CONFIG_KEYS_APPLICATION_ID_EXCEPTION_MESSAGE
     */
    private static final String CONFIG_KEYS_CPA_KEY_EXCEPTION_MESSAGE = "Certificate Authority Public Key %1s configuration missing key: ";

    /**
     * Preferred General configuration message data used when attempting to communicate validation
     * exception information to clients.
     *
     * @see #CONFIG_KEYS_APPLICATION_ID_EXCEPTION_MESSAGE
     */
    private static final String CONFIG_KEYS_GENERAL_EXCEPTION_MESSAGE = "General configuration missing key: ";

    /**
     * Tag for the CLESS (contactless) CVM Required Limit.
     */
    public static final long ClessCvmRequiredLimitTagId = 0x9F92810EL;

    /**
     * Tag for the CLESS (contactless) Floor Limit.
     */
    public static final long ClessFloorLimitTagId = 0x9F92810FL;

    /**
     * Tags for the CLESS (contactless) public key checksum, exponent and key.
     */
    public static final long ClessPublicKeyChecksumTagId = 0x9F918702L;
    /**
     * Both tags, together with the checksum tag, are required for each contactless public key
     * entry.
     */
    public static final long ClessPublicKeyExponentTagId = 0x9F918703L;
    public static final long ClessPublicKeyTagId = 0x9F918704L;

    /**
     * Tag for the CLESS (contactless) Transaction Limit.
     */
    public static final long ClessTransactionLimitTagId = 0x9F92810DL;

    /**
     * Pattern used for matching strings that contains first four zeros.
     */
    public static final String MATCH_FOUR_LEAD_ZEROS = "^0{4}(?!$)";

    /**
     * Maximum number of characters for Registered Application Provider Id.
     */
    private static final int REGISTERED_APPLICATION_PROVIDER_ID_LENGTH = 10;

    /**
     * Tag for MAX TARGET PERCENTAGE.
     */
    public static final long MaxTargetPercentageTagId = 0x9F8126L;

    /**
     * Tag for TARGET PERCENTAGE.
     */
    public static final long TargetPercentageTagId = 0x9F8127L;

    /**
     * Tag for TERMINAL ACTION CODE DEFAULT.
     */
    public static final long TerminalActionCodeDefaultTagId = 0x9F8128L;

    /**
     * Tag for TERMINAL ACTION CODE DENIAL.
     */
    public static final long TerminalActionCodeDenialTagId = 0x9F8129L;

    /**
     * Tag for TERMINAL ACTION CODE ONLINE.
     */
    public static final long TerminalActionCodeOnlineTagId = 0x9F812AL;

    /**
     * Tag for THRESHOLD VALUE.
     */
    public static final long ThresholdValueTagId = 0x9F812BL;

    /**
     * Boxed Long, unlike the contactless tags; they are unboxed when put into the long[]
     * required-key arrays.
     */
    public static final Long ContactPublicKeyChecksumTagId = 0x9F8121L;
    public static final Long ContactPublicKeyExponentTagId = 0x9F8122L;
    public static final Long ContactPublicKeyTagId = 0x9F8123L;

    /**
     * Private constructor to prevent instantiation
     */
    private EmvConfigHelper()
    {
    }

    /**
     * Returns everything after the first ten hex characters (five bytes) of the AID; an AID
     * shorter than ten characters throws StringIndexOutOfBoundsException.
     */
    public static String getProprietaryAppIdExtensionFromAid(String aid)
    {
        // AID format: RID(5 byte hex: 1A2B3C4D5E)+some optional ProprietaryExtensionAppId
        // Example: 1A2B3C4D5E11221122
        //          ProprietaryExtensionAppId: 1122 1122
        return aid.substring(REGISTERED_APPLICATION_PROVIDER_ID_LENGTH);
    }

    /**
     * Throws StringIndexOutOfBoundsException when the AID is shorter than ten characters.
     */
    public static String getRegisteredAppProviderIdFromAid(String aid)
    {
        // Registered Application Provider Id is RID in AID (first five hex bytes of the AID)
        return aid.substring(0, REGISTERED_APPLICATION_PROVIDER_ID_LENGTH);
    }

    /**
     * Validates that the required tags/keys are present in each of the specified configurations.
     *
     * @param terminalAidConfigs The terminal AID configs to validate.
     * @param requiredKeys       The list of required keys.
     * @param optionalKeys       The set of optional keys.
     *
     * @throws PoiLibFailureException
     */
    public static void validateTerminalAidConfigKeys(List<TerminalBaseConfig> terminalAidConfigs,
                                                     long[] requiredKeys,
                                                     Set<Long> optionalKeys)
            throws PoiLibFailureException
    {
        // A missing required key is skipped only when it is also in optionalKeys; a null set makes
        // every required key mandatory.
        validateConfigKeys(terminalAidConfigs, requiredKeys, optionalKeys, CONFIG_KEYS_APPLICATION_ID_EXCEPTION_MESSAGE);
    }

    /**
     * Validates that the required tags/keys are present in each of the specified configurations.
     *
     * @param cpaKeyConfigs The CPA configs to validate.
     * @param requiredKeys  The list of required keys.
     *
     * @throws PoiLibFailureException
     */
    public static void validateCpaKeyConfigKeys(List<TerminalBaseConfig> cpaKeyConfigs,
                                                long[] requiredKeys) throws PoiLibFailureException
    {
        // Passes no optional set, so every listed key must be present in each public key entry.
        validateConfigKeys(cpaKeyConfigs, requiredKeys, null, CONFIG_KEYS_CPA_KEY_EXCEPTION_MESSAGE);
    }

    /**
     * Validates that the required tags/keys are present in the specified general configuration.
     *
     * @param generalConfig The general config to validate.
     * @param requiredKeys  The list of required keys.
     *
     * @throws PoiLibFailureException
     */
    public static void validateGeneralConfigKeys(TerminalBaseConfig generalConfig,
                                                 long[] requiredKeys) throws PoiLibFailureException
    {
        // Checks keys in array order and stops at the first missing one, so only one missing key
        // is ever reported.
        for (long key : requiredKeys)
        {
            if (!generalConfig.containsKey(key))
            {
                throw new PoiLibFailureException(CONFIG_KEYS_GENERAL_EXCEPTION_MESSAGE + formatKeyForOutputMessage(key));
            }
        }
    }

    /**
     * Formats the tag as uppercase hex with a 0x prefix, for example 0x9F06.
     */
    public static String formatKeyForOutputMessage(Long tag)
    {
        return String.format("0x%1X", tag);
    }

    /**
     * This method takes a Tag (Long) and a Value (String) for a config set member object and
     * returns a String which is a TLV (Tag, Length, Value) representation.
     */
    public static String formTagLengthValueString(Long tag, String value)
    {
        // Stays null for a null or blank value, so callers can skip the tag instead of writing a
        // zero-length entry.
        String returnValue = null;

        if ((value != null) && !value.trim().isEmpty())
        {
            // Only plain spaces are removed; tabs and other whitespace stay and count toward the
            // length.
            value = value.replaceAll(" ", "");
            // The tag is written with no padding, so a tag such as 0x5F2A becomes "5F2A".
            String tagHexString = String.format("%1X", tag);
            // Length is the hex character count halved and padded to two hex digits: "000001F4"
            // (eight characters) gives "04". An odd count rounds down, and more than 510
            // characters gives over two digits.
            String lengthHexString = String.format("%1$02X", value.length() >>> 1);
            returnValue = tagHexString + lengthHexString + value;
        }

        return returnValue;
    }

    /**
     * Validates that all characters in a String are exactly matching.
     *
     * @param input The String to validate.
     *
     * @return true if all characters match each other.
     */
    public static boolean allCharactersSame(String input)
    {
        // Empty and one-character strings return true because the loop never runs.
        boolean returnValue = true;

        int len = input.length();
        for (int i = 1; i < len; i++)
        {
            if (input.charAt(i) != input.charAt(0))
            {
                returnValue = false;
                break;
            }
        }

        return returnValue;
    }

    /**
     * Sanitizes hex value fields that might represent a floor limit value used for contactless:
     * removes spaces, shortens over-long values made of one repeated character, strips four leading
     * zeros from values that are still too long and stores the result back into the map.
     *
     * @throws PoiLibFailureException if the value still exceeds the maximum size.
     */
    public static void sanitizeFloorLimitValue(final int maxSize,
                                               final Map<Long, String> configMap,
                                               final Long tag)
            throws PoiLibFailureException
    {
        // A missing tag leaves the map untouched and throws nothing.
        String value = configMap.get(tag);

        if (value != null)
        {
            if (value.contains(" "))
            {
                value = value.replace(" ", "");
            }

            // Values greater than maximum size need to handled. For example, FF's for Max Transaction Limit.
            if (value.length() > maxSize)
            {
                // A value of one repeated character is cut to maxSize; with maxSize 8,
                // "FFFFFFFFFFFF" becomes "FFFFFFFF".
                if (EmvConfigHelper.allCharactersSame(value))
                {
                    value = value.substring(0, maxSize);
                }
                // Reached only when truncation did not apply; the pattern strips exactly four
                // leading zeros, so "000000001000" becomes "00001000".
                if (value.length() > maxSize)
                {
                    // The lookahead (?!$) keeps a value that is exactly "0000" from becoming
                    // empty.
                    value = value.replaceFirst(EmvConfigHelper.MATCH_FOUR_LEAD_ZEROS, "");
                }
            }

            // Only one four-zero strip is attempted, so a value still over maxSize afterwards
            // fails here.
            if (maxSize < value.length())
            {
                throw new PoiLibFailureException("Maximum size of " + maxSize + String.format(" exceeded for key '0x%1X' and value '", tag) + value + "'");
            }

            // The space-stripped value is written back even when it was not shortened.
            configMap.put(tag, value);
        }
    }

    private static void validateConfigKeys(List<TerminalBaseConfig> configs,
                                           long[] requiredKeys,
                                           Set<Long> optionalKeys,
                                           String configKeysExceptionMessage)
            throws PoiLibFailureException
    {
        // Each config must hold every required key; the first missing one ends the check and names
        // that key in the message.
        for (TerminalBaseConfig terminalConfig : configs)
        {
            for (long key : requiredKeys)
            {
                if (!terminalConfig.containsKey(key))
                {
                    // Missing required key; now check if key is in the list of optional keys (if applicable)
                    if ((optionalKeys == null) || !optionalKeys.contains(key))
                    {
                        throw new PoiLibFailureException(configKeysExceptionMessage + formatKeyForOutputMessage(key));
                    }
                }
            }
        }
    }
}
