package com.valrefen.upp;

import com.valrefen.poilib.util.Hex;

/**
 * Payloads for the MAC messages of the UPP device.
 */
public final class UppMacUtils {

    private UppMacUtils() {
    }

    /**
     * MAC_CALC payload: the MAC session key (hex, upper case), a field separator, then the data to
     * MAC as hex. The device answers '0' and the 8-character MAC.
     */
    public static byte[] calculateMacPayLoad(String macSessionKey, byte[] data) {
        // A null key sends an empty key field before the separator, so the payload keeps its
        // shape.
        return new UppPayloadBuilder()
                .add(macSessionKey == null ? "" : macSessionKey.toUpperCase())
                .fs()
                .add(Hex.encode(data))
                .build();
    }

    /**
     * The encrypted PAN that the device returned, as the bytes that go into the MAC blocks.
     */
    public static byte[] formatPanForUpp(String encryptedPan) {
        // A null PAN passes through as null.
        if (encryptedPan == null) {
            return null;
        }
        // Surrounding whitespace is trimmed so that it never enters the MAC blocks.
        return encryptedPan.trim().getBytes(UppConstants.UPP_CHARSET);
    }
}
