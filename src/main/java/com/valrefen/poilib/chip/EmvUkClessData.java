/*
 * Maps a tlvtree XML document to a list of AID configurations, a list of CPA key configurations
 * and one general configuration, each picked by its position among the child nodes of the first
 * node. The getters return the nodes at positions 2, 3 and 5. After the serializer fills the
 * fields, it calls build, which runs three contactless limit values of each AID through
 * EmvConfigHelper.sanitizeFloorLimitValue with a twelve-character ceiling. No required-key checks
 * are done here.
 */
package com.valrefen.poilib.chip;

import com.valrefen.poilib.PoiLibFailureException;

import java.util.List;
import java.util.Map;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Path;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.core.Commit;

/****************************************************************************
 *  Implements the model for the simple framework serializer for the UK EMV contactless
 * configuration.
 ****************************************************************************/
@Root(name = "tlvtree", strict = false)
public final class EmvUkClessData
{
    /**
     * Over-long values, after spaces are removed, are cut or lose four leading zeros; if still
     * longer, build throws. Example: "0000000000001000" (16 characters) becomes "000000001000"
     * (12).
     */
    private static final int FLOOR_LIMIT_VALUE_MAX_SIZE = 12;

    @ElementList(inline = true, name = "node")
    @Path(value = "node/node[2]")
    private List<TerminalBaseConfig> terminalAidConfigs;

    @ElementList(inline = true, name = "node")
    @Path(value = "node/node[3]")
    private List<TerminalBaseConfig> terminalCpaKeyConfigs;

    /**
     * Required by default, so a document without a fifth child node is not accepted.
     */
    @Element(name = "node")
    @Path(value = "node/node[5]")
    private TerminalBaseConfig terminalGeneralConfig;

    @ElementList(inline = true, name = "node", required = false)
    @Path(value = "node/node[6]")
    private List<TerminalBaseConfig> skipConfigs6;

    @Element(name = "node", required = false)
    @Path(value = "node/node[4]")
    private TerminalBaseConfig skipConfigs4;

    @Element(name = "node", required = false)
    @Path(value = "node/node[1]")
    private TerminalBaseConfig skipConfigs1;

    @Attribute
    private String ver;

    /**
     * ctor
     */
    private EmvUkClessData()
    {
    }

    /**
     * The serialization implementation calls this method after deserialization has completed. This implementation
     * sanitizes the contactless limit values of each AID configuration.
     */
    @Commit
    public void build() throws PoiLibFailureException
    {
        // Remove four-zero padding from contactless floor limit values.
        for (TerminalBaseConfig terminalConfig : terminalAidConfigs)
        {
            // sanitizeFloorLimitValue puts each cleaned value back into this map, and it skips
            // tags that are absent.
            final Map<Long, String> configMap = terminalConfig.getMap();
            // An over-long value throws PoiLibFailureException out of build, so the remaining tags
            // and AIDs are not processed.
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
}
