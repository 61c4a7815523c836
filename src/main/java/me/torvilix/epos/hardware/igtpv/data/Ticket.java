/*
 * Carries the data of one card transaction as a mutable bean. Each private field has a matching
 * getter and setter that read or write it unchanged, with no validation or conversion. Amounts,
 * dates and times are kept as strings. Card technology and the PIN and signature indicators are
 * floats.
 */
package me.torvilix.epos.hardware.igtpv.data;

import java.util.ArrayList;

/**
 * There is no explicit constructor, so the default one leaves every String field null and every
 * float field 0.0 until its setter runs.
 */
public class Ticket {
    private String AID;
    private String ARC;
    private String ATC;
    private String PSN;
    /**
     * Kept as text rather than a number, unlike the double amount on Sale and Refund, so the
     * caller must parse it before any arithmetic.
     */
    private String Amount;
    private String Authorization;
    private String CardBank;
    private String CardHolder;
    private String CardIssuer;
    private String CardNumber;
    /**
     * Primitive float, so an unset value reads back as 0.0 and cannot be told apart from an
     * explicit zero.
     */
    private float CardTechnology;
    private String CardType;
    private String Currency;
    private String Date;
    private String Id;
    private String Language;
    private String Location;
    private String MerchantId;
    private String MerchantName;
    private String OriginalTransactionDate;
    private String OriginalTransactionId;
    /**
     * Like CardTechnology, these are primitive floats that read as 0.0 when never set.
     */
    private float PinIndicator;
    private float SignatureIndicator;
    private String Status;
    private String TerminalId;
    private String Time;
    private String Type;
    /**
     * These two lists are package-private and have no accessors, so only classes in this package
     * can reach them. Each starts empty rather than null, and its elements are untyped.
     */
    ArrayList<Object> Modifiers = new ArrayList<Object>();
    ArrayList<Object> Templates = new ArrayList<Object>();

    public String getAID() {
        return this.AID;
    }

    public String getARC() {
        return this.ARC;
    }

    public String getATC() {
        return this.ATC;
    }

    public String getPSN() {
        return this.PSN;
    }

    public String getAmount() {
        return this.Amount;
    }

    public String getAuthorization() {
        return this.Authorization;
    }

    public String getCardBank() {
        return this.CardBank;
    }

    public String getCardHolder() {
        return this.CardHolder;
    }

    public String getCardIssuer() {
        return this.CardIssuer;
    }

    public String getCardNumber() {
        return this.CardNumber;
    }

    /**
     * Returns the primitive value, so a caller gets 0.0 rather than null when nothing was set.
     */
    public float getCardTechnology() {
        return this.CardTechnology;
    }

    public String getCardType() {
        return this.CardType;
    }

    public String getCurrency() {
        return this.Currency;
    }

    public String getDate() {
        return this.Date;
    }

    public String getId() {
        return this.Id;
    }

    public String getLanguage() {
        return this.Language;
    }

    public String getLocation() {
        return this.Location;
    }

    public String getMerchantId() {
        return this.MerchantId;
    }

    public String getMerchantName() {
        return this.MerchantName;
    }

    public String getOriginalTransactionDate() {
        return this.OriginalTransactionDate;
    }

    public String getOriginalTransactionId() {
        return this.OriginalTransactionId;
    }

    public float getPinIndicator() {
        return this.PinIndicator;
    }

    public float getSignatureIndicator() {
        return this.SignatureIndicator;
    }

    public String getStatus() {
        return this.Status;
    }

    public String getTerminalId() {
        return this.TerminalId;
    }

    public String getTime() {
        return this.Time;
    }

    public String getType() {
        return this.Type;
    }

    /**
     * Each setter assigns its argument directly with no checks, so null or empty strings are
     * stored as given and replace any earlier value.
     */
    public void setAID(String AID) {
        this.AID = AID;
    }

    public void setARC(String ARC) {
        this.ARC = ARC;
    }

    public void setATC(String ATC) {
        this.ATC = ATC;
    }

    public void setPSN(String PSN) {
        this.PSN = PSN;
    }

    /**
     * Stores the amount text verbatim, so "12.50" stays "12.50" with no rounding, parsing or
     * currency handling.
     */
    public void setAmount(String amount) {
        this.Amount = amount;
    }

    public void setAuthorization(String authorization) {
        this.Authorization = authorization;
    }

    public void setCardBank(String cardBank) {
        this.CardBank = cardBank;
    }

    public void setCardHolder(String cardHolder) {
        this.CardHolder = cardHolder;
    }

    public void setCardIssuer(String cardIssuer) {
        this.CardIssuer = cardIssuer;
    }

    public void setCardNumber(String cardNumber) {
        this.CardNumber = cardNumber;
    }

    public void setCardTechnology(float cardTechnology) {
        this.CardTechnology = cardTechnology;
    }

    public void setCardType(String cardType) {
        this.CardType = cardType;
    }

    public void setCurrency(String currency) {
        this.Currency = currency;
    }

    /**
     * Date and time live in separate strings with no format enforced, so combining or comparing
     * them is up to the reader.
     */
    public void setDate(String date) {
        this.Date = date;
    }

    public void setId(String id) {
        this.Id = id;
    }

    public void setLanguage(String language) {
        this.Language = language;
    }

    public void setLocation(String location) {
        this.Location = location;
    }

    public void setMerchantId(String merchantId) {
        this.MerchantId = merchantId;
    }

    public void setMerchantName(String merchantName) {
        this.MerchantName = merchantName;
    }

    public void setOriginalTransactionDate(String originalTransactionDate) {
        this.OriginalTransactionDate = originalTransactionDate;
    }

    /**
     * The original transaction fields are set independently of Id, and nothing here checks that
     * they match another ticket.
     */
    public void setOriginalTransactionId(String originalTransactionId) {
        this.OriginalTransactionId = originalTransactionId;
    }

    public void setPinIndicator(float pinIndicator) {
        this.PinIndicator = pinIndicator;
    }

    public void setSignatureIndicator(float signatureIndicator) {
        this.SignatureIndicator = signatureIndicator;
    }

    public void setStatus(String status) {
        this.Status = status;
    }

    public void setTerminalId(String terminalId) {
        this.TerminalId = terminalId;
    }

    public void setTime(String time) {
        this.Time = time;
    }

    public void setType(String type) {
        this.Type = type;
    }


}
