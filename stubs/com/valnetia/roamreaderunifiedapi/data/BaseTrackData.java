package com.valnetia.roamreaderunifiedapi.data;

import com.valnetia.roamreaderunifiedapi.constants.Parameter;

import java.util.EnumMap;

// Stand-in for the ROAM reader unified API (reader vendor SDK, not served): the card fields read from one track.
public abstract class BaseTrackData {
    protected String cardNumber;
    protected String cardHolderName;
    protected String expirationDate;

    public String getCardNumber() {
        return cardNumber;
    }

    public String getCardLast4Digits() {
        return cardNumber == null || cardNumber.length() < 4 ? null : cardNumber.substring(cardNumber.length() - 4);
    }

    /** The number with all but the first six and last four digits masked. */
    public String getRedactedCardNumber() {
        if (cardNumber == null || cardNumber.length() < 10) {
            return null;
        }
        StringBuilder sb = new StringBuilder(cardNumber.substring(0, 6));
        for (int i = 6; i < cardNumber.length() - 4; i++) {
            sb.append('*');
        }
        return sb.append(cardNumber.substring(cardNumber.length() - 4)).toString();
    }

    public String getCardHolderName() {
        return cardHolderName;
    }

    /** YYMM. */
    public String getExpirationDate() {
        return expirationDate;
    }

    /** Encrypted EMV data stands for the encrypted track too, when none was sent. */
    public static void addPackEncryptedTrackData(EnumMap<Parameter, Object> response) {
        if (!response.containsKey(Parameter.EncryptedTrack) && response.get(Parameter.RoamEncryptedEMVdata) != null) {
            response.put(Parameter.EncryptedTrack, response.get(Parameter.RoamEncryptedEMVdata));
        }
    }

    /** The text of a track given as hex of its ASCII characters, or as it is when it is not hex. */
    static String ascii(String data) {
        if (data.matches("([0-9A-Fa-f]{2})+")) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < data.length(); i += 2) {
                sb.append((char) Integer.parseInt(data.substring(i, i + 2), 16));
            }
            return sb.toString();
        }
        return data;
    }
}
