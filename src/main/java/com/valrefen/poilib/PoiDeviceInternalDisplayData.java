/*
 * Mutable string map plus a display type, passed to PoiDeviceDisplayCallbacks to build a
 * DisplayRequest; MESSAGE_KEY is the key constant for the message entry. put overwrites any
 * earlier value for the same key, and get returns null when a key is absent.
 */
package com.valrefen.poilib;

import java.util.HashMap;
import java.util.Map;

/**
 * Used to emit state changes for the PoiDevice
 */
public final class PoiDeviceInternalDisplayData {

    public enum DisplayType {
        IDLE,
        MESSAGE
    }

    public static final String MESSAGE_KEY = "MESSAGE";

    private final Map<String, String> rawData = new HashMap<>();
    private DisplayType type;

    public void put(String key, String value) {
        rawData.put(key, value);
    }

    public String get(String key) {
        return rawData.get(key);
    }

    public DisplayType getDisplayType() {
        return type;
    }

    public void setDisplayType(DisplayType type) {
        this.type = type;
    }
}
