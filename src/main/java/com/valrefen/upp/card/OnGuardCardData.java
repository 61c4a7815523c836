/*
 * Parses the OnGuard card input subfield by reading fixed-width and length-prefixed ASCII fields
 * from a ByteScanner in strict order, building a scrubbed log string alongside. An encryption flag
 * byte picks one of two tails: two plain tracks, or a marker 'B', a 24-character KSN and three
 * length-prefixed encrypted fields. The log copies PAN fragments, lengths, flags and encrypted
 * fields but replaces the cardholder name and both tracks with asterisks of the same length.
 * Fields of the tail not taken stay null.
 */
package com.valrefen.upp.card;

import com.valrefen.poilib.PoiLibFailureException;
import com.valrefen.poilib.util.ByteScanner;
import com.valrefen.poilib.util.ImmutableByteBuffer;
import com.valrefen.poilib.util.StringUtil;
import com.valrefen.upp.UppConstants;

/**
 * Card Input Data Subfield (OnGuard)
 */
public final class OnGuardCardData {

    private String panFirstSix;
    private String panLastFour;
    private int panLength;
    private boolean mod10CheckSuccess;
    private String expiryDate;
    private String serviceCode;
    private String languageCode;

    private int nameLength;
    private String cardHolderName;
    /**
     * isEncrypted decides which group is filled: ksn, encryptedData, aesEncryptedPan and
     * lsEncryptedCardData when true, track1 and track2 when false.
     */
    private boolean isEncrypted;
    private String encryptedData;
    private String ksn;

    private String track1;
    private String track2;

    private String aesEncryptedPan;
    private String lsEncryptedCardData;
    private String languageCodeFirstDigit;

    private String scrubbedLog;

    public static OnGuardCardData parseData(ImmutableByteBuffer data, boolean isCardHolderNameOmitted) throws PoiLibFailureException {
        return parseData(new ByteScanner(data, UppConstants.UPP_CHARSET), isCardHolderNameOmitted);
    }

    /**
     * Each read advances the scanner, so the reads must stay in this order: 6 PAN-start chars, 4
     * PAN-end chars, 2-digit PAN length, mod-10 flag, 4-char expiry, 3-char service code, 1-char
     * language code, optional name, encryption flag.
     */
    public static OnGuardCardData parseData(ByteScanner byteScanner, boolean isCardHolderNameOmitted) throws PoiLibFailureException {
        OnGuardCardData cardData = new OnGuardCardData();
        StringBuilder scrubbedLogBuilder = new StringBuilder();

        scrubbedLogBuilder.append(cardData.panFirstSix = byteScanner.readString(6));
        scrubbedLogBuilder.append(cardData.panLastFour = byteScanner.readString(4));
        scrubbedLogBuilder.append(cardData.panLength = byteScanner.readInt(2));
        // Only '1' counts as passing; the log writes the normalised flag, so a raw '2' is logged
        // as '0'.
        cardData.mod10CheckSuccess = byteScanner.readByte() == '1';
        scrubbedLogBuilder.append(cardData.mod10CheckSuccess ? '1' : '0');
        scrubbedLogBuilder.append(cardData.expiryDate = byteScanner.readString(4));
        scrubbedLogBuilder.append(cardData.serviceCode = byteScanner.readString(3));
        scrubbedLogBuilder.append(cardData.languageCode = byteScanner.readString(1));
        // When the name is omitted neither its length digits nor its text are consumed, so the
        // next byte read is the encryption flag.
        if (isCardHolderNameOmitted) {
            cardData.nameLength = 0;
            cardData.cardHolderName = "";
        } else {
            cardData.cardHolderName = byteScanner.readString(cardData.nameLength = byteScanner.readInt(2));
        }
        // %2d pads with a space, so length 7 is logged as " 7", not "07"; a zero length, whether
        // omitted or sent, logs no length at all.
        scrubbedLogBuilder.append(cardData.nameLength != 0 ? String.format("%2d", cardData.nameLength) : "");
        scrubbedLogBuilder.append(StringUtil.repeat('*', cardData.nameLength));
        cardData.isEncrypted = byteScanner.readByte() == '1';
        scrubbedLogBuilder.append(cardData.isEncrypted ? '1' : '0');

        if (!cardData.isEncrypted) {
            cardData.track1 = byteScanner.readString(byteScanner.readInt(2));
            scrubbedLogBuilder.append(StringUtil.repeat('*', cardData.track1.length()));
            cardData.track2 = byteScanner.readString(byteScanner.readInt(2));
            scrubbedLogBuilder.append(StringUtil.repeat('*', cardData.track2.length()));
            // The trailing language digit is optional here: read only when bytes remain, otherwise
            // languageCodeFirstDigit stays null.
            if (!byteScanner.hasReadAll()) {
                scrubbedLogBuilder.append(cardData.languageCodeFirstDigit = byteScanner.readString(1));
            }
        } else {
            // Should be B.
            if (byteScanner.readByte() != 'B') {
                throw new PoiLibFailureException("Data is not formatted as IngeCrypt or parsing is broken!");
            }
            scrubbedLogBuilder.append('B');
            scrubbedLogBuilder.append(cardData.ksn = byteScanner.readString(24));
            int encryptedDataLength = byteScanner.readInt(2);
            // The encrypted fields are logged as read, each preceded by its length re-rendered
            // with %2d.
            scrubbedLogBuilder.append(String.format("%2d", encryptedDataLength));
            scrubbedLogBuilder.append(cardData.encryptedData = byteScanner.readString(encryptedDataLength));
            int aesEncryptedPanLength = byteScanner.readInt(2);
            scrubbedLogBuilder.append(String.format("%2d", aesEncryptedPanLength));
            scrubbedLogBuilder.append(cardData.aesEncryptedPan = byteScanner.readString(aesEncryptedPanLength));
            int lsEncryptedCardDataLength = byteScanner.readInt(2);
            scrubbedLogBuilder.append(String.format("%2d", lsEncryptedCardDataLength));
            scrubbedLogBuilder.append(cardData.lsEncryptedCardData = byteScanner.readString(lsEncryptedCardDataLength));
            // Unlike the unencrypted branch, the final language digit is read unconditionally
            // here.
            scrubbedLogBuilder.append(cardData.languageCodeFirstDigit = byteScanner.readString(1));
        }

        cardData.scrubbedLog = scrubbedLogBuilder.toString();
        return cardData;
    }

    public String getPanFirstSix() {
        return panFirstSix;
    }

    public String getPanLastFour() {
        return panLastFour;
    }

    public int getPanLength() {
        return panLength;
    }

    public boolean isMod10CheckSuccess() {
        return mod10CheckSuccess;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    public String getServiceCode() {
        return serviceCode;
    }

    public boolean isEncrypted() {
        return isEncrypted;
    }

    public String getKsn() {
        return ksn;
    }

    public String getEncryptedData() {
        return encryptedData;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public String getCardHolderName() {
        return cardHolderName;
    }

    public String getAesEncryptedPan() {
        return aesEncryptedPan;
    }

    public String getLsEncryptedCardData() {
        return lsEncryptedCardData;
    }

    public String getLanguageCodeFirstDigit() {
        return languageCodeFirstDigit;
    }

    public String getTrack1() {
        return track1;
    }

    public String getTrack2() {
        return track2;
    }

    public String getScrubbedLog() {
        return scrubbedLog;
    }

}
