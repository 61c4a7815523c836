package com.valrefen.poilib.chip;

import com.valrefen.poilib.PoiLibFailureException;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Path;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.core.Commit;

/****************************************************************************
 *  Implements the model for the simple framework serializer.
 ****************************************************************************/
@Root(name = "tlvtree", strict = false)
public final class EmvContactData
{
    /**
     * Number of leading characters removed from each AID value in 9F06 before validation.
     */
    private static final int APPLICATION_ID_START_INDEX = 2;

    /**
     * The following array declares the required configuration keys for each application ID (AID) for
     * EMV contact configuration. Missing key detection uses the following exception rule:
     * <p>
     * - Keys listed below are required for contact configurations, with missing keys causing an exception.
     * - Keys not listed below are optional for contact configurations, with missing keys not causing an exception.
     */
    private static final long[] KEYS_APPLICATION_ID_REQUIRED = new long[]
    {
        0x9F06L,
        0x5F2AL,
        0x5F36L,
        0x9F09L,
        0x9F1AL,
        0x9F1BL,
        0x9F8124L,
        0x9F8125L,
        EmvConfigHelper.MaxTargetPercentageTagId,
        EmvConfigHelper.TargetPercentageTagId,
        EmvConfigHelper.TerminalActionCodeDefaultTagId,
        EmvConfigHelper.TerminalActionCodeDenialTagId,
        EmvConfigHelper.TerminalActionCodeOnlineTagId,
        EmvConfigHelper.ThresholdValueTagId,
        EmvConfigHelper.ApplicationSelectionIndicatorTagId,
        0x9FFF00L
    };

    /**
     * The following array declares the required configuration keys for each CPA (Certificate Authority) public key
     * for EMV contact configuration. Missing key detection uses the following exception rule:
     * <p>
     * - Keys listed below are required for contact configurations, with missing keys causing an exception.
     * - Keys not listed below are optional for contact configurations, with missing keys not causing an exception.
     */
    private static final long[] KEYS_CERTIFICATE_AUTHORITY_PUBLIC_KEY_REQUIRED = new long[]
    {
        0x9F06L,
        0x9F22L,
        EmvConfigHelper.ContactPublicKeyChecksumTagId,
        EmvConfigHelper.ContactPublicKeyExponentTagId,
        EmvConfigHelper.ContactPublicKeyTagId
    };

    /**
     * The following array declares the required configuration keys for the terminal general data for EMV
     * contact configuration. Missing key detection uses the following exception rule:
     * <p>
     * - Keys listed below are required for contact configurations, with missing keys causing an exception.
     * - Keys not listed below are optional for contact configurations, with missing keys not causing an exception.
     */
    private static final long[] KEYS_GENERAL_REQUIRED = new long[]
    {
        0x5F2AL,
        0x9F1AL,
        0x9F1CL,
        0x9F33L,
        0x9F35L,
        0x9F39L,
        0x9F40L,
        0x9F8142L,
        0x9F8195L,
        0x9F840AL,
        0x9F840BL,
        0x9F840EL,
        0x9F840FL,
        0x9F841EL,
        0x9F8431L,
        0x9F8440L,
        0x9F8441L,
        0x9F8442L,
        0x9F8443L,
        0x9F8444L,
        0x9F8445L,
        0x9F8446L,
        0x9F8447L,
        0x9F8448L,
        0x9F8449L,
        0x9F844AL,
        0x9F844BL,
        0x9F844CL,
        0x9F844DL,
        0x9F844EL,
        0x9F8450L,
        0x9F8452L,
        0x9F8453L,
        0x9F8454L,
        0x9F8455L,
        0x9F8456L,
        0x9F8458L,
        0x9F8459L,
        0x9F845AL,
        0x9F845BL,
        0x9F845CL,
        0x9F845DL,
        0x9F845EL,
        0x9F8460L
    };

    /**
     * Root element of Terminal Aids List.
     */
    @ElementList(inline = true, name = "node")
    @Path(value = "node/node[1]")
    private List<TerminalBaseConfig> terminalAidConfigs;

    /**
     * Second child of the first node holds the certificate authority public key entries; this list
     * is required.
     */
    @ElementList(inline = true, name = "node")
    @Path(value = "node/node[2]")
    private List<TerminalBaseConfig> terminalCpaKeyConfigs;

    /**
     * Third child holds the single general configuration, which is required and validated against
     * KEYS_GENERAL_REQUIRED.
     */
    @Element(name = "node")
    @Path(value = "node/node[3]")
    private TerminalBaseConfig terminalGeneralConfig;

    /**
     * Version attribute of the root element; it is read but not validated.
     */
    @Attribute
    private String ver;

    /**
     * ctor
     */
    private EmvContactData()
    {
    }

    /**
     * The serialization implementation calls this method after deserialization has completed. This implementation
     * is responsible for validating the serialized configuration data.
     */
    @Commit
    public void build() throws PoiLibFailureException
    {
        // Remove the leading length characters from each AID.
        for (TerminalBaseConfig terminalAidConfig : terminalAidConfigs)
        {
            // Runs before validation and assumes every AID entry has tag 9F06; if one does not,
            // get() fails before the missing-key check can report it.
            terminalAidConfig.put(0x9F06L, getApplicationIdentifierWithoutLengthPrefix(terminalAidConfig));
        }

        // Validate expected keys/tags are present.
        EmvConfigHelper.validateTerminalAidConfigKeys(terminalAidConfigs, KEYS_APPLICATION_ID_REQUIRED, null);
        // Public key entries are checked after AIDs, so an AID error is reported first.
        EmvConfigHelper.validateCpaKeyConfigKeys(terminalCpaKeyConfigs, KEYS_CERTIFICATE_AUTHORITY_PUBLIC_KEY_REQUIRED);
        // General config errors are reported last, and only one error is raised per load.
        EmvConfigHelper.validateGeneralConfigKeys(terminalGeneralConfig, KEYS_GENERAL_REQUIRED);
    }

    /**
     * Strips the first two characters, so "07A0000000031010" becomes "A0000000031010"; a value
     * shorter than two characters throws.
     */
    private String getApplicationIdentifierWithoutLengthPrefix(TerminalBaseConfig terminalConfig)
    {
        return terminalConfig.get(0x9F06L).substring(APPLICATION_ID_START_INDEX);
    }

    /**
     * Each AID's 9F06 value has already lost its length prefix by the time this is returned.
     */
    public List<TerminalBaseConfig> getTerminalAidConfigs()
    {
        return terminalAidConfigs;
    }

    public List<TerminalBaseConfig> getTerminalCpaKeyConfigs()
    {
        return terminalCpaKeyConfigs;
    }

    public TerminalBaseConfig getTerminalGeneralConfig()
    {
        return terminalGeneralConfig;
    }
}
