/*
 * Lists the three working key kinds, telling loadWorkingKey which key a value holds.
 */
package com.valrefen.poilib.keys;

public enum SessionKeyType {
    PIN_KEY,
    MAC_KEY,
    FIELD_KEY
}
