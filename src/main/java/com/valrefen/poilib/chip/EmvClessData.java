package com.valrefen.poilib.chip;

import com.valrefen.poilib.PoiLibFailureException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Path;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.core.Commit;

/****************************************************************************
 * Implements the model for the simple framework serializer for the EMV contactless configuration.
 ****************************************************************************/
@Root(name = "tlvtree", strict = false)
public final class EmvClessData
{
    /**
     * Maximum length in characters of a contactless limit value after sanitizing; a longer value
     * makes build() throw.
     */
    private static final int FLOOR_LIMIT_VALUE_MAX_SIZE = 8;

    /**
     * The following array declares the required configuration keys for each CPA (Certificate Authority) public key
     * for EMV contactless configuration. Missing key detection uses the following exception rule:
     * <p>
     * - Keys listed below are required for contactless configurations, with missing keys causing an exception.
     * - Keys not listed below are optional for contactless configurations, with missing keys not causing an exception.
     */
    private static final long[] KEYS_CERTIFICATE_AUTHORITY_PUBLIC_KEY_REQUIRED = new long[]
    {
        0x9F06L,
        0x9F22L,
        EmvConfigHelper.ClessPublicKeyChecksumTagId,
        EmvConfigHelper.ClessPublicKeyExponentTagId,
        EmvConfigHelper.ClessPublicKeyTagId
    };

    /**
     * The following array declares the required configuration keys for the terminal general data for EMV
     * contactless configuration. Missing key detection uses the following exception rule:
     * <p>
     * - Keys listed below are required for contactless configurations, with missing keys causing an exception.
     * - Keys not listed below are optional for contactless configurations, with missing keys not causing an exception.
     */
    private static final long[] KEYS_GENERAL_REQUIRED = new long[]
    {
        0x5F2AL,
        0x5F36L,
        0x9F15L,
        0x9F16L,
        0x9F1AL,
        0x9F1CL,
        0x9F35L,
        0x9F40L,
        0x9F918804L,
        0x9F928210L,
        0x9F928212L,
        0x9F928214L
    };

    /**
     * Root element of Terminal CLess Aids List.
     */
    @ElementList(inline = true, name = "node")
    @Path(value = "node/node[2]")
    private List<TerminalBaseConfig> terminalAidConfigs;

    /**
     * Third child of the first node holds one entry per certificate authority public key; each
     * entry must carry every key in KEYS_CERTIFICATE_AUTHORITY_PUBLIC_KEY_REQUIRED.
     */
    @ElementList(inline = true, name = "node")
    @Path(value = "node/node[3]")
    private List<TerminalBaseConfig> terminalCpaKeyConfigs;

    /**
     * Fifth child holds the single general configuration; it is required, and build() assumes it
     * is non-null when validating.
     */
    @Element(name = "node")
    @Path(value = "node/node[5]")
    private TerminalBaseConfig terminalGeneralConfig;

    /**
     * Sixth, fourth and first children are optional and are mapped only so their positions are
     * consumed; nothing in this class reads them.
     */
    @ElementList(inline = true, name = "node", required = false)
    @Path(value = "node/node[6]")
    private List<TerminalBaseConfig> skipConfigs6;

    @Element(name = "node", required = false)
    @Path(value = "node/node[4]")
    private TerminalBaseConfig skipConfigs4;

    @Element(name = "node", required = false)
    @Path(value = "node/node[1]")
    private TerminalBaseConfig skipConfigs1;

    /**
     * Version attribute of the root element; it is required by the serializer but not checked
     * here.
     */
    @Attribute
    private String ver;

    /**
     * ctor
     */
    private EmvClessData()
    {
    }

    /**
     * The serialization implementation calls this method after deserialization has completed. This implementation
     * is responsible for validating the serialized configuration data.
     */
    @Commit
    public void build() throws PoiLibFailureException
    {
        // Validate expected keys/tags are present.
        EmvConfigHelper.validateCpaKeyConfigKeys(terminalCpaKeyConfigs, KEYS_CERTIFICATE_AUTHORITY_PUBLIC_KEY_REQUIRED);
        // Runs after the public key check, so a missing public key tag is reported before a
        // missing general tag.
        EmvConfigHelper.validateGeneralConfigKeys(terminalGeneralConfig, KEYS_GENERAL_REQUIRED);

        // Remove four-zero padding from contactless floor limit values.
        removeLeadFourZerosFromFloorLimitValues();
    }

    /**
     * Sanitizes the three contactless limits of every AID entry in place; the first value over
     * eight characters after sanitizing aborts the whole load.
     */
    private void removeLeadFourZerosFromFloorLimitValues() throws PoiLibFailureException
    {
        // The AID list is a required element, so it is non-null here; an empty list makes this
        // loop do nothing.
        for (TerminalBaseConfig terminalConfig : terminalAidConfigs)
        {
            // Changes go through the returned map, so they only reach the config if getMap() hands
            // back the live map.
            final Map<Long, String> configMap = terminalConfig.getMap();
            EmvConfigHelper.sanitizeFloorLimitValue(FLOOR_LIMIT_VALUE_MAX_SIZE, configMap, EmvConfigHelper.ClessFloorLimitTagId);
            EmvConfigHelper.sanitizeFloorLimitValue(FLOOR_LIMIT_VALUE_MAX_SIZE, configMap, EmvConfigHelper.ClessTransactionLimitTagId);
            EmvConfigHelper.sanitizeFloorLimitValue(FLOOR_LIMIT_VALUE_MAX_SIZE, configMap, EmvConfigHelper.ClessCvmRequiredLimitTagId);
        }
    }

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

    /**
     * Builds one TLV string from the pairs: each pair's key selects the value in configMap and its
     * value is the tag written out. Pairs whose value is missing or blank are dropped.
     */
    public String getTagLengthValueString(Map<Long, String> configMap, List<Pair> pairs)
    {
        String tagLengthValue;
        Long tag;
        Map<Long, String> tempMap = new HashMap<>();

        // A null pair list gives an empty string.
        if (pairs != null)
        {
            for (Pair aPair : pairs)
            {
                tag = aPair.getValue();
                tagLengthValue = EmvConfigHelper.formTagLengthValueString(tag, configMap.get(aPair.getKey()));
                if ((tag != null) && (tagLengthValue != null))
                {
                    // A later pair with the same tag replaces the earlier one, so each tag appears
                    // at most once.
                    tempMap.put(tag, tagLengthValue);
                }
            }
        }

        StringBuilder tagLengthValueBuffer = new StringBuilder();
        // HashMap iteration order is not insertion order, so the TLV entries come out in no
        // guaranteed order.
        for (Map.Entry<Long, String> entry : tempMap.entrySet())
        {
            tagLengthValueBuffer.append(entry.getValue());
        }

        return tagLengthValueBuffer.toString();
    }
}
