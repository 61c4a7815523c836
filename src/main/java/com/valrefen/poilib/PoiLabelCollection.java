/*
 * Wraps a map from label name to PoiLabel. fromMap builds it from raw name and value strings and
 * fromValues from ready labels; the constructor is private, so these two and EMPTY are the only
 * ways to get one. A duplicate name keeps the last label given, and get returns null for an
 * unknown name.
 */
package com.valrefen.poilib;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/** An immutable collection of PoiLabel objects. */
public final class PoiLabelCollection {
    public static final PoiLabelCollection EMPTY = new PoiLabelCollection(new HashMap<>());

    private final Map<String, PoiLabel> map;

    /**
     * A null map throws NullPointerException; each entry's key becomes both the map key and the
     * label's name.
     */
    public static PoiLabelCollection fromMap(final Map<String, String> map) {
        final Map<String, PoiLabel> newMap = new HashMap<>();

        for (final Map.Entry<String, String> entry : map.entrySet()) {
            newMap.put(entry.getKey(), new PoiLabel(entry.getKey(), entry.getValue()));
        }

        return new PoiLabelCollection(newMap);
    }

    @SafeVarargs
    public static PoiLabelCollection fromValues(final PoiLabel... values) {
        final Map<String, PoiLabel> map2 = new HashMap<>();

        for (final PoiLabel value : values) {
            map2.put(value.getName(), value);
        }

        return new PoiLabelCollection(map2);
    }

    private PoiLabelCollection(final Map<String, PoiLabel> map) {
        this.map = map;
    }

    public PoiLabel get(final String key) {
        return map.get(key);
    }

    /**
     * Returns the map's values in HashMap order, not insertion order.
     */
    public Collection<PoiLabel> getAll() {
        return map.values();
    }
}
