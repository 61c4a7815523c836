/*
 * Three boolean device flags for a transaction, with Lombok builder, toBuilder, all-args and
 * no-args constructors, and fluent getters. A nested Simple XML converter reads the flags from
 * named child nodes. It sets a flag only when its node exists and its text parses as true, so
 * every other case leaves the flag at its default of false. Its write method removes the node, so
 * these properties are read from XML but never written out.
 */
package com.valrefen.network.freeway.models;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.convert.Converter;
import org.simpleframework.xml.stream.InputNode;
import org.simpleframework.xml.stream.Node;
import org.simpleframework.xml.stream.OutputNode;

@Getter
@Accessors(fluent = true)
@AllArgsConstructor
@NoArgsConstructor
@Builder(toBuilder = true)
public final class DeviceTransactionProperties {
    @Element(name = "enableDcc", required = false)
    private boolean enableDcc;

    @Element(name = "allowPosToHandleUnencryptedData", required = false)
    private boolean allowPosToHandleUnencryptedData;

    @Element(name = "forceManualEntry", required = false)
    private boolean forceManualEntry;

    /**
     * Rebuilds the object through the builder rather than field reflection, so only the three
     * known child names are looked at.
     */
    @NoArgsConstructor
    public static class DeviceTransactionPropertiesConverter implements Converter<DeviceTransactionProperties> {

        @Override
        public DeviceTransactionProperties read(InputNode node) throws Exception {
            DeviceTransactionPropertiesBuilder builder = DeviceTransactionProperties.builder();

            // When no node is returned, the null check skips it and the flag stays false.
            final Node enableDccNode = node.getNext("enableDcc");
            // Boolean.parseBoolean is true only for "true" in any letter case. Text such as "yes",
            // "1" or an empty value leaves the flag false.
            if ((enableDccNode != null) && Boolean.parseBoolean(enableDccNode.getValue())) {
                builder.enableDcc(true);
            }

            final Node allowPosToHandleUnencryptedDataNode = node.getNext("allowPosToHandleUnencryptedData");
            if ((allowPosToHandleUnencryptedDataNode != null) && Boolean.parseBoolean(allowPosToHandleUnencryptedDataNode.getValue())) {
                builder.allowPosToHandleUnencryptedData(true);
            }

            final Node forceManualEntry = node.getNext("forceManualEntry");
            if ((forceManualEntry != null) && Boolean.parseBoolean(forceManualEntry.getValue())) {
                builder.forceManualEntry(true);
            }

            return builder.build();
        }

        @Override
        public void write(OutputNode node, DeviceTransactionProperties value) throws Exception {
            // Removing the output node drops the element from the serialized document instead of
            // writing any flag values.
            if (node != null) {
                node.remove();
            }
        }
    }
}
