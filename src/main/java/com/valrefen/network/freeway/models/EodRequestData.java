/*
 * Request model written as an eodService element that asks for end-of-day processing at terminal,
 * store or property level. terminal() and store() return shared prebuilt instances, while
 * property() builds a new one carrying a group code. The run attribute is fixed at true and
 * shouldRun always returns true.
 */
package com.valrefen.network.freeway.models;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.experimental.Accessors;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@AllArgsConstructor
@Accessors(fluent = true)
@Root(name = "eodService", strict = false)
@Builder(toBuilder = true)
public class EodRequestData implements IServiceRequest {
    /**
     * Built once and handed to every caller. The fields are final, and toBuilder gives a new
     * builder, so callers cannot change these shared instances.
     */
    private static final EodRequestData TERMINAL = builder().level(EodLevel.TERMINAL).build();
    private static final EodRequestData STORE = builder().level(EodLevel.STORE).build();

    /**
     * Unlike in the DCC request, this attribute is required, so reading XML without run fails. Any
     * value that is read is discarded.
     */
    @Attribute(name = "run")
    private final boolean run = true;

    @Getter
    @Element(required = false)
    private final EodLevel level;

    @Getter
    @Element(required = false)
    private final String groupCode;

    // Used when deserializing; the run attribute is always true.
    EodRequestData(@Attribute(name = "run") boolean run,
                   @Element(name = "level") EodLevel level,
                   @Element(name = "groupCode") String groupCode) {
        this.level = level;
        this.groupCode = groupCode;
    }

    public static EodRequestData terminal() {
        return TERMINAL;
    }

    public static EodRequestData store() {
        return STORE;
    }

    /**
     * groupCode is passed through unchecked. Since the element is optional, a null value is simply
     * omitted when serialized.
     */
    public static EodRequestData property(String groupCode) {
        return builder().level(EodLevel.PROPERTY).groupCode(groupCode).build();
    }

    @Override
    public boolean shouldRun() {
        return true;
    }
}
