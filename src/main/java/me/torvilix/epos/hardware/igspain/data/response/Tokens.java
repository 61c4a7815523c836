/*
 * Card and payer references returned in a response.
 */
package me.torvilix.epos.hardware.igspain.data.response;

public class Tokens {

    public String cardReference;
    public String payerReference;
}
