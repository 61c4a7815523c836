package com.valrefen.poilib.chip;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.simpleframework.xml.ElementMap;
import org.simpleframework.xml.Path;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.convert.Converter;
import org.simpleframework.xml.stream.InputNode;
import org.simpleframework.xml.stream.OutputNode;

/**
 * high level class to provide base set of terminal configuration
 */
@Root(name = "node", strict = false)
public final class TerminalBaseConfig
{
    /****************************************************************/
    // instance variables
    /**
     * map containing AID TLV values mapped to the tag value
     */
    @ElementMap(entry = "node",
            name = "node",
            attribute = true,
            inline = true,
            key = "tag",
            keyType = String.class,
            valueType = String.class)
    @Path("./node")
    private Map<Long, String> map;

    /**
     * dynamic reader limits
     */
    private List<TerminalBaseConfig> dynamicReaderLimits;

    /****************************************************************/
    // ctor
    /**
     * private ctor
     */
    private TerminalBaseConfig()
    {
        // Both collections start empty so the converter and callers can add to them without null
        // checks.
        map = new HashMap<>();
        dynamicReaderLimits = new ArrayList<>();
    }

    /****************************************************************/
    // accessors
    /**
     * get map
     * @return map
     */
    public Map<Long, String> getMap()
    {
        return map;
    }

    /**
     * get dynamic reader limits
     * @return dynamic reader limits
     */
    public List<TerminalBaseConfig> getDynamicReaderLimits() { return dynamicReaderLimits; }

    /**
     * get a tlv value for a given tag named constant
     * @param tag tlv tag to get
     * @return tag value
     */
    public String get(long tag)
    {
        return map.get(tag);
    }

    /****************************************************************/
    // public methods
    /**
     * check for a given tag in the configuration
     * @param tag tag to check
     * @return tag found
     */
    public boolean containsKey(Long tag)
    {
        return map.containsKey(tag);
    }

    /**
     * put a given tag tlv to the base map only
     * @param tag tag name
     * @param tlv tlv value
     */
    public void put(long tag, String tlv)
    {
        map.put(tag, tlv);
    }

    /****************************************************************/
    // converter
    /**
     * terminal converter
     */
    @SuppressWarnings("WeakerAccess")
    public final static class TerminalAidConfigConverter implements Converter<TerminalBaseConfig>
    {
        /**
         * read a set of terminal config parameters for a given sub-set tag
         * @param node sub-set node to check for terminal configuration parameters
         * @return terminal configuration list
         * @throws Exception on error
         */
        @Override
        public TerminalBaseConfig read(InputNode node)
                throws Exception
        {
            // Set the aid config and read the first set of nodes
            // Fill the node of the aid configuration map
            final TerminalBaseConfig baseConfig = new TerminalBaseConfig();

            // Attribute for each is the tag
            Long tag = Long.decode(node.getAttribute("tag").getValue());
            // Value is the tlv/value
            String value = node.getValue();
            // Add to the map
            baseConfig.put(tag, value);

            // Walk the sibling "node" children after the first; each adds one tag/value pair and
            // may carry a nested limits block.
            InputNode nxtConfigNode = node.getNext("node");
            while(nxtConfigNode != null)
            {
                // Attribute for each is the tag
                tag = Long.decode(nxtConfigNode.getAttribute("tag").getValue());
                // Value is the tlv/value
                value = nxtConfigNode.getValue();

                // parse dynamic reader limits
                TerminalBaseConfig dynamicReaderLimits = parseDRL(nxtConfigNode);
                // Only nodes whose subtree ends in a leaf produce a limits set; a null result adds
                // nothing to the list.
                if(dynamicReaderLimits != null)
                {
                    baseConfig.dynamicReaderLimits.add(dynamicReaderLimits);
                }

                // Add to the map
                baseConfig.map.put(tag, value);

                // The next call is made on the parent node so that iteration continues across its
                // children in document order.
                nxtConfigNode = node.getNext("node");
            }
            return baseConfig;
        }

        /**
         * write a sub-set terminal configuration
         * TBD
         * @param node node to write
         * @param terminalBaseConfig terminal tag and value configuration
         */
        @Override
        public void write(OutputNode node,
                          TerminalBaseConfig terminalBaseConfig)
        {
        }

        /**
         * parse the dynamic reader limit section of the terminal config
         * @param parentNode drl parent node
         * @return terminal config limits
         * @throws Exception on error
         */
        private TerminalBaseConfig parseDRL(InputNode parentNode) throws Exception
        {
            // look to see if this node has a child
            InputNode childNode = parentNode.getNext("node");
            // iterate over all children until we find the end of the tree
            while(childNode != null)
            {
                // see if there is another child node
                InputNode nextNode = childNode.getNext("node");
                // if a child node exists this is not the correct node yet
                if(nextNode != null)
                {
                    // Keep descending through first children until a node has no child of its own.
                    childNode = nextNode;
                }
                // This is a leaf node
                else
                {
                    // Found the DRL, parse and return
                    final TerminalBaseConfig dynamicAidLimits = new TerminalBaseConfig();

                    // Attribute for each is the tag
                    Long tag = Long.decode(childNode.getAttribute("tag").getValue());
                    // Value is the tlv/value
                    String value = childNode.getValue();
                    // Add to the map
                    dynamicAidLimits.map.put(tag, value);

                    // The leaf's siblings, reached through its parent, hold the rest of this
                    // limits set.
                    InputNode nxtConfigNode = childNode.getParent().getNext("node");
                    while(nxtConfigNode != null)
                    {
                        // Attribute for each is the tag
                        tag = Long.decode(nxtConfigNode.getAttribute("tag").getValue());
                        // Value is the tlv/value
                        value = nxtConfigNode.getValue();
                        // Add to the map
                        dynamicAidLimits.map.put(tag, value);
                        // Get the next
                        nxtConfigNode = childNode.getParent().getNext("node");
                    }
                    // Only the innermost group of leaves forms the returned set; enclosing levels
                    // add no entries to it.
                    return dynamicAidLimits;
                }
            }
            // Reached only when the parent has no "node" child at all.
            return null;
        }
    }
}
