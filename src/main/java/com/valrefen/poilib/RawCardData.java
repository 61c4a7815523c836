/*
 * Abstract base for card-read results that holds raw bytes and optional VAS entries. Subclasses
 * supply track data, encryption mode, expiry, holder name and whether the read was a card, VAS or
 * both.
 */
package com.valrefen.poilib;

import com.valrefen.poilib.vas.VasData;

import java.util.List;

public abstract class RawCardData {
    protected final byte[] data;
    protected final List<VasData> vasData;

    protected RawCardData(byte[] data, List<VasData> vasData) {
        this.data = data;
        this.vasData = vasData;
    }

    public RawCardData(byte[] data) {
        this(data, null);
    }

    /**
     * Shares the source's byte array reference but not its VAS list, which becomes null here.
     */
    public RawCardData(RawCardData rawData) {
        this(rawData.data, null);
    }

    public RawCardData(List<VasData> vasData) {
        this(null, vasData);
    }

    /**
     * Decodes with the platform default charset and returns null when no bytes were given.
     */
    public String getDataString() {
        return data == null ? null : new String(data);
    }

    public List<VasData> getVasData() {
        return vasData;
    }

    public byte[] getByteArray() {
        return data;
    }

    public abstract String getTrack1Data();

    public abstract String getTrack2Data();

    public abstract CardEncryptionMode getEncryptionMode();

    public abstract String getExpirationDate();

    public abstract String getCardHolderName();

    public abstract RawCardType getRawCardType();


    public enum RawCardType {
        CARD,
        VAS,
        BOTH_CARD_AND_VAS
    }
}
