/*
 * Card kinds recorded in KeyCardVasData; UNKNOWN is the first constant.
 */
package com.valrefen.poilib.vas;

public enum KeyCardType {
    UNKNOWN,
    MIFARE_CLASSIC_1K,
    MIFARE_ULTRALIGHT,
    MIFARE_MINI,
    MIFARE_CLASSIC_4K,
    MIFARE_DESFIRE
}
