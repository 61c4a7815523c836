/*
 * Receipt-style details of the processed card transaction, filled by JSON parsing. Any key that is
 * absent leaves its field null. That includes the three Integer fields, which stay null instead of
 * becoming zero.
 */
package me.torvilix.epos.hardware.igspain.data.response;

public class MetaData {

    public String CardBank;
    public String CardType;
    public String Date;
    public String Time;
    public String Location;
    public String MerchantName;
    public String MerchantId;
    public String TerminalId;
    public String OriginalTransactionDate;
    public String OriginalTransactionId;
    public String CardIssuer;
    public String CardHolder;
    public String CardNumber;
    public String ARC;
    public String Authorization;
    public String Id;
    public String Type;
    public Integer SignatureIndicator;
    public Integer PinIndicator;
    public String Amount;
    public String Currency;
    public String Language;
    public String Status;
    public String PSN;
    public Integer CardTechnology;
    public String ATC;
    public String AID;
    public String BIN;
}
