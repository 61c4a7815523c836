/*
 * The three VAS sources that tag both merchants and read data.
 */
package com.valrefen.poilib.vas;

public enum VasType {
    APPLE, GOOGLE, KEY_CARD
}
