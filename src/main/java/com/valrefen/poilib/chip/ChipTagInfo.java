package com.valrefen.poilib.chip;

/**
 * What is known about a chip tag id: its name and how its value is shown.
 */
public final class ChipTagInfo {
    public final int tag;
    public final String name;
    public final ChipFormat format;

    /**
     * Fields are final and set once. Name and format are not checked for null.
     */
    public ChipTagInfo(int tag, String name, ChipFormat format) {
        this.tag = tag;
        this.name = name;
        this.format = format;
    }
}
