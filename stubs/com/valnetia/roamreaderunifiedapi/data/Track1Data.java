package com.valnetia.roamreaderunifiedapi.data;

// Stand-in for the ROAM reader unified API (reader vendor SDK, not served): track 1 (%B PAN ^ NAME ^ YYMM service code ...?).
public class Track1Data extends BaseTrackData {
    public static Track1Data parse(String data) {
        if (data == null) {
            return null;
        }
        String t = ascii(data);
        int b = t.indexOf('B');
        String[] f = t.substring(b + 1).split("\\^");
        if (b < 0 || f.length < 3 || f[2].length() < 4) {
            return null;
        }
        Track1Data d = new Track1Data();
        d.cardNumber = f[0].trim();
        d.cardHolderName = f[1].trim();
        d.expirationDate = f[2].substring(0, 4);
        return d;
    }
}
