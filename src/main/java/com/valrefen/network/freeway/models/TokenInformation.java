/*
 * Holds the card token details from a tokenInformation XML element as ten immutable strings,
 * filled in by Simple XML. The root is non-strict, so extra child elements are ignored. Each
 * element is optional, so a field the reply leaves out reads as null. Lombok derives equals and
 * hashCode from all ten fields, so two instances compare equal only when every value matches.
 * Values are kept as sent, so expiration month and year stay text and are not parsed.
 */
package com.valrefen.network.freeway.models;

import lombok.EqualsAndHashCode;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@EqualsAndHashCode
@Root(name = "tokenInformation", strict = false)
public class TokenInformation {

    /**
     * Optional like every field here: a missing element leaves the value null rather than failing
     * deserialization.
     */
    @Element(required = false)
    final String token;
    @Element(required = false)
    final String accountNumberMasked;
    @Element(required = false)
    final String cardExpirationMonth;
    @Element(required = false)
    final String cardExpirationYear;
    @Element(required = false)
    final String cardIssuerName;
    @Element(required = false)
    final String posCardType;
    @Element(required = false)
    final String cardType;
    @Element(required = false)
    final String tokenExpiration;
    @Element(required = false)
    final String posData;
    @Element(required = false)
    final String newToken;

    // Used by the XML deserializer
    private TokenInformation() {
        // The no-argument constructor must still assign each final field, so all ten start as
        // null.
        token = null;
        accountNumberMasked = null;
        cardExpirationMonth = null;
        cardExpirationYear = null;
        cardIssuerName = null;
        posCardType = null;
        cardType = null;
        tokenExpiration = null;
        posData = null;
        newToken = null;
    }

    /**
     * Each parameter's element name must match its field's element so that Simple XML can hand the
     * parsed values to this constructor; renaming only one side breaks the binding.
     */
    private TokenInformation(
            @Element(name = "token") String token,
            @Element(name = "accountNumberMasked") String accountNumberMasked,
            @Element(name = "cardExpirationMonth") String cardExpirationMonth,
            @Element(name = "cardExpirationYear") String cardExpirationYear,
            @Element(name = "cardIssuerName") String cardIssuerName,
            @Element(name = "posCardType") String posCardType,
            @Element(name = "cardType") String cardType,
            @Element(name = "tokenExpiration") String tokenExpiration,
            @Element(name = "posData") String posData,
            @Element(name = "newToken") String newToken
    ) {
        this.token = token;
        this.accountNumberMasked = accountNumberMasked;
        this.cardExpirationMonth = cardExpirationMonth;
        this.cardExpirationYear = cardExpirationYear;
        this.cardIssuerName = cardIssuerName;
        this.posCardType = posCardType;
        this.cardType = cardType;
        this.tokenExpiration = tokenExpiration;
        this.posData = posData;
        this.newToken = newToken;
    }

    /**
     * These accessors return the stored values unchanged, null included.
     */
    public String token() { return token; }
    public String accountNumberMasked() { return accountNumberMasked; }
    public String cardExpirationMonth() { return cardExpirationMonth; }
    public String cardExpirationYear() { return cardExpirationYear; }
    public String cardIssuerName() { return cardIssuerName; }
    public String posCardType() { return posCardType; }
    public String cardType() { return cardType; }
    public String tokenExpiration() { return tokenExpiration; }
    public String posData() { return posData; }
    public String newToken() { return newToken; }
}
