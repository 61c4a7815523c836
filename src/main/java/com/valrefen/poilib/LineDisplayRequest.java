/*
 * Immutable request for one line display operation: adding, editing or removing a single line, or
 * listing a whole set of lines. Only the four static factories reach the private constructor. Each
 * fills the fields its type uses and leaves the others at -1, null or false, so a consumer reads
 * getType to know which getters hold meaningful values.
 */
package com.valrefen.poilib;

import java.util.List;

/**
 * A line display request; this request encapsulates over any operation done by the line display.
 */
@SuppressWarnings("unused")
public final class LineDisplayRequest
{
    /**
     * Type of display request
     */
    public enum Type
    {
        /* Group of operations that move entries in the display list */
        ADD, EDIT, REMOVE,

        /* Single request to list existing display lines to be listed onto the device */
        LIST,
    }

    private final Type type;

    /**
     * Set by add and edit; null for REMOVE and LIST.
     */
    private final String displayText;

    /**
     * Every factory passes the caller's labels through unchanged.
     */
    private final PoiLabelCollection labels;

    /**
     * -1 for ADD and LIST, which target no existing line; edit and remove store the caller's index
     * without any range check.
     */
    private final int index;

    /**
     * Set only by list; null for every other type.
     */
    private final List<String> lineDisplayItems;

    /**
     * Only list can make this true; the other factories pass false.
     */
    private final boolean clearExisting;

    public static LineDisplayRequest add(final String displayText,
                                         final PoiLabelCollection labels)
    {
        return new LineDisplayRequest(Type.ADD, displayText, -1, null, false, labels);
    }

    public static LineDisplayRequest edit(final int index,
                                          final String displayText,
                                          final PoiLabelCollection labels)
    {
        return new LineDisplayRequest(Type.EDIT, displayText, index, null, false, labels);
    }

    public static LineDisplayRequest remove(final int index,
                                            final PoiLabelCollection labels)
    {
        return new LineDisplayRequest(Type.REMOVE, null, index, null, false, labels);
    }

    public static LineDisplayRequest list(final List<String> lineDisplayItems,
                                          final boolean clearExisting,
                                          final PoiLabelCollection labels)
    {
        return new LineDisplayRequest(Type.LIST, null, -1, lineDisplayItems, clearExisting, labels);
    }

    /**
     * Private, so a request can only be built through a factory, which keeps the type consistent
     * with the fields that are filled.
     */
    private LineDisplayRequest(final Type type,
                               final String displayText,
                               final int index,
                               final List<String> lineDisplayItems,
                               final boolean clearExisting,
                               final PoiLabelCollection labels)
    {
        this.type = type;
        this.displayText = displayText;
        this.index = index;
        this.lineDisplayItems = lineDisplayItems;
        this.clearExisting = clearExisting;
        this.labels = labels;
    }

    public Type getType()
    {
        return type;
    }

    public String getDisplayText()
    {
        return displayText;
    }

    public int getIndex()
    {
        return index;
    }

    public PoiLabelCollection getLabels()
    {
        return labels;
    }

    public List<String> getLineDisplayItems()
    {
        return lineDisplayItems;
    }

    public boolean isClearExisting()
    {
        return clearExisting;
    }
}
