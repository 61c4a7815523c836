/*
 * Joins the MAC, PIN and field keys into one comma-separated string and keeps that string's
 * US-ASCII bytes as macBlock.
 */
package com.valrefen.poilib.keys;

import java.nio.charset.StandardCharsets;

public class PersistedKeyMacData {
    public final String keyString;
    public final byte[] macBlock;

    PersistedKeyMacData(KeyData keyData) {
        keyString = String.format(
                "%s,%s,%s",
                keyData.getMacKey(),
                keyData.getPinKey(),
                keyData.getFieldKey());
        macBlock = keyString.getBytes(StandardCharsets.US_ASCII);
    }
}
