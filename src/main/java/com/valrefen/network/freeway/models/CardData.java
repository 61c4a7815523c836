/*
 * Immutable card description that Simple XML maps to and from a card element, where every child
 * element is optional. Instances come either from the builder or from deserialization through the
 * annotated 21-argument constructor. Both paths end in that same constructor, so every field stays
 * final and any field left unset stays null. The hand-written builder methods wrap String or
 * CharSequence secrets in SecretString and split a YYMM expiry into year and month. The builder's
 * accountNumber text overloads read the card type already set on the builder, so cardType must be
 * called before them.
 */
package com.valrefen.network.freeway.models;

import com.valrefen.network.freeway.SecretString;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@lombok.Getter
@lombok.Builder(toBuilder = true, builderClassName = "CardDataBuilder")
@lombok.experimental.FieldDefaults(makeFinal = true)
@lombok.experimental.Accessors(fluent = true)
@Root( name = "card", strict = false)
public final class CardData {
    /**
     * Elements without an explicit name map to child elements named after the field, and required
     * = false lets a reply omit any of them without failing the read.
     */
    @Element( required = false )
    String accountType;

    @Element( required = false )
    CardType cardType;

    @Element( required = false )
    CvvCodeIndicatorType cvIndicator;

    @Element( required = false )
    SecretString cvNumber;

    /**
     * When filled through expiryDate, the month holds the last two digits of the YYMM text, and
     * the year holds only the first two digits, for example 25 from "2512".
     */
    @Element( required = false )
    Integer expirationMonth;

    @Element( required = false )
    Integer expirationYear;

    @Element( required = false )
    Integer issueNumber;

    @Element( required = false )
    String nameOnCard;

    @Element( required = false )
    Integer startMonth;

    @Element( required = false )
    Integer startYear;

    @Element( required = false )
    String serviceRestrictionCode;

    @Element( required = false )
    SecretString pinKsn;

    @Element( required = false )
    SecretString pinBlock;

    @Element( required = false )
    String voucherNumber;

    @Element( required = false )
    SecretString pass;

    @Element( required = false )
    String tokenSubtype;

    @Element( required = false )
    String subtype;

    @Element( required = false )
    String issuer;

    @Element( required = false )
    String plData1;

    @Element( required = false )
    String plData2;

    @Element( required = false )
    SecretString accountNumber;

    /**
     * Fills all 21 fields with null to give an empty card; because the fields are final,
     * delegating to the full constructor is the only way they get assigned here.
     */
    private CardData() {
        this(null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
                null, null, null);
    }

    // Parameter names let Simple XML use this constructor for deserialization
    private CardData(@Element(name = "accountType") String accountType, @Element(name = "cardType") CardType cardType,
            @Element(name = "cvIndicator") CvvCodeIndicatorType cvIndicator,
            @Element(name = "cvNumber") SecretString cvNumber,
            @Element(name = "expirationMonth") Integer expirationMonth,
            @Element(name = "expirationYear") Integer expirationYear,
            @Element(name = "issueNumber") Integer issueNumber, @Element(name = "nameOnCard") String nameOnCard,
            @Element(name = "startMonth") Integer startMonth, @Element(name = "startYear") Integer startYear,
            @Element(name = "serviceRestrictionCode") String serviceRestrictionCode,
            @Element(name = "pinKsn") SecretString pinKsn, @Element(name = "pinBlock") SecretString pinBlock,
            @Element(name = "voucherNumber") String voucherNumber, @Element(name = "pass") SecretString pass,
            @Element(name = "tokenSubtype") String tokenSubtype, @Element(name = "subtype") String subtype,
            @Element(name = "issuer") String issuer, @Element(name = "plData1") String plData1,
            @Element(name = "plData2") String plData2, @Element(name = "accountNumber") SecretString accountNumber) {
        this.accountType = accountType;
        this.cardType = cardType;
        this.cvIndicator = cvIndicator;
        this.cvNumber = cvNumber;
        this.expirationMonth = expirationMonth;
        this.expirationYear = expirationYear;
        this.issueNumber = issueNumber;
        this.nameOnCard = nameOnCard;
        this.startMonth = startMonth;
        this.startYear = startYear;
        this.serviceRestrictionCode = serviceRestrictionCode;
        this.pinKsn = pinKsn;
        this.pinBlock = pinBlock;
        this.voucherNumber = voucherNumber;
        this.pass = pass;
        this.tokenSubtype = tokenSubtype;
        this.subtype = subtype;
        this.issuer = issuer;
        this.plData1 = plData1;
        this.plData2 = plData2;
        this.accountNumber = accountNumber;
    }

    /**
     * Lombok completes this builder with the remaining setters and build(), which passes every
     * field in declaration order to the 21-argument constructor. The methods written here add
     * String and CharSequence forms for the secret fields: non-null input is wrapped in a new
     * SecretString, and null clears the field.
     */
    public static class CardDataBuilder {
        public CardDataBuilder cvNumber(String cvNumber) {
            this.cvNumber = ( null != cvNumber )? new SecretString(cvNumber) : null;
            return this;
        }

        public CardDataBuilder cvNumber(CharSequence cvNumber) {
            this.cvNumber = ( null != cvNumber )? new SecretString(cvNumber) : null;
           return this;
        }

        /**
         * Stores the given SecretString as is, with no wrapping, so a null argument also clears
         * the field.
         */
        public CardDataBuilder cvNumber(SecretString cvNumber) {
            this.cvNumber = cvNumber;
            return this;
        }

        public CardDataBuilder pass(String pass) {
            this.pass = ( null != pass )? new SecretString( pass ) : null;
            return this;
        }

        public CardDataBuilder pass(CharSequence pass) {
            this.pass = ( null != pass )? new SecretString( pass ) : null;
            return this;
        }

        public CardDataBuilder pass(SecretString pass) {
            this.pass = pass;
            return this;
        }

        public CardDataBuilder pinKsn(String pinKsn) {
            this.pinKsn = ( null != pinKsn )? new SecretString(pinKsn) : null;
            return this;
        }

        public CardDataBuilder pinKsn(CharSequence pinKsn) {
            this.pinKsn = ( null != pinKsn )? new SecretString(pinKsn) : null;
            return this;
        }

        public CardDataBuilder pinKsn(SecretString pinKsn) {
            this.pinKsn = pinKsn;
            return this;
        }

        public CardDataBuilder pinBlock(String pinBlock) {
            this.pinBlock = ( null != pinBlock )? new SecretString(pinBlock) : null;
            return this;
        }

        public CardDataBuilder pinBlock(CharSequence pinBlock) {
            this.pinBlock = ( null != pinBlock )? new SecretString(pinBlock) : null;
            return this;
        }

        public CardDataBuilder pinBlock(SecretString pinBlock) {
            this.pinBlock = pinBlock;
            return this;
        }


        public CardDataBuilder accountNumber( String accountNumber ) {
            // Checks the builder's cardType as set so far. If cardType is still unset (null) or
            // is, for example, CREDIT, the call throws, so cardType must be set to TOKEN,
            // GIFT_CARD or FREEDOM_QR first.
            if ( this.cardType == CardType.TOKEN || this.cardType == CardType.GIFT_CARD || this.cardType == CardType.FREEDOM_QR) {
                this.accountNumber = ( null != accountNumber ) ? new SecretString(accountNumber) : null;
            } else {
                throw new IllegalArgumentException("This should only be used for Token, Scanned QR, or Gift Card transactions!");
            }
            return this;
        }

        /**
         * This overload accepts TOKEN, GIFT_CARD and FREEDOM_QR, the same card types as the
         * String overload.
         */
        public CardDataBuilder accountNumber( CharSequence accountNumber ) {
            if ( this.cardType == CardType.TOKEN || this.cardType == CardType.GIFT_CARD || this.cardType == CardType.FREEDOM_QR) {
                this.accountNumber = ( null != accountNumber ) ? new SecretString(accountNumber) : null;
            } else {
                throw new IllegalArgumentException("This should only be used for Token, Scanned QR, or Gift Card transactions!");
            }
            return this;
        }

        /**
         * Unlike the String and CharSequence overloads, this one has no card-type check, so any
         * card type, or none, can carry a SecretString account number.
         */
        public CardDataBuilder accountNumber( SecretString accountNumber ) {
            this.accountNumber = accountNumber;
            return this;
        }


        public CardDataBuilder expiryDate( String yymm ) {
            // For example, "2512" gives year 25 and month 12. Null, any length other than four, or
            // "0000" leave both fields as they were without error, while four characters that are
            // not all digits make parseInt throw NumberFormatException.
            if ( yymm != null && yymm.length() == 4 && !yymm.equals("0000") ) { // It is in YYMM format
                this.expirationYear = Integer.parseInt( yymm.substring(0, 2) );
                this.expirationMonth = Integer.parseInt( yymm.substring(2) );
            }
            return this;
        }

        public CardDataBuilder expiryDate( CharSequence yymm ) {
            // Converts the text to a String and then applies the same parsing rules as the String
            // overload.
            return this.expiryDate( yymm.toString() );
        }

    }
}
