package com.valnetia.roamreaderunifiedapi.data;

// Stand-in for the ROAM reader unified API (reader vendor SDK, not served): EMV tag 57, track 2 in BCD (PAN D YYMM service code ... F).
public class Track2EquivalentData extends BaseTrackData {
    public static Track2EquivalentData parse(String data) {
        if (data == null) {
            return null;
        }
        String t = data.toUpperCase();
        int sep = t.indexOf('D');
        if (sep <= 0 || t.length() < sep + 5) {
            return null;
        }
        Track2EquivalentData d = new Track2EquivalentData();
        d.cardNumber = t.substring(0, sep);
        d.expirationDate = t.substring(sep + 1, sep + 5);
        return d;
    }
}
