package com.valnetia.roamreaderunifiedapi.data;

// Stand-in for the ROAM reader unified API (reader vendor SDK, not served): track 2 (;PAN=YYMM service code ...?).
public class Track2Data extends BaseTrackData {
    public static Track2Data parse(String data) {
        if (data == null) {
            return null;
        }
        String t = ascii(data).replace(";", "");
        int sep = t.indexOf('=');
        if (sep <= 0 || t.length() < sep + 5) {
            return null;
        }
        Track2Data d = new Track2Data();
        d.cardNumber = t.substring(0, sep);
        d.expirationDate = t.substring(sep + 1, sep + 5);
        return d;
    }
}
