/*
 * Immutable holder for the four track 2 fields that MsrTrackDataFormatter.parseAsciiTrack2 splits
 * out. Values are stored exactly as given, without validation or trimming.
 */
package com.valrefen.poilib.util;

public final class Track2Data {
    private final String pan;
    private final String expiryDate;
    private final String serviceCode;
    private final String discretionaryData;

    public Track2Data(String pan,
                      String expiryDate,
                      String serviceCode,
                      String discretionaryData) {
        this.pan = pan;
        this.expiryDate = expiryDate;
        this.serviceCode = serviceCode;
        this.discretionaryData = discretionaryData;
    }

    public String getPan() {
        return pan;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    public String getServiceCode() {
        return serviceCode;
    }

    public String getDiscretionaryData() {
        return discretionaryData;
    }
}
