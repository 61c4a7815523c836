/*
 * Immutable name and value pair, both set once at construction.
 */
package com.valrefen.poilib.properties;

public class Configuration {

    public final String name;
    public final String value;

    public Configuration(String n, String v) {
        name = n;
        value = v;
    }
}
