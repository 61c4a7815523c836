package com.valrefen.network.freeway.models;

/**
 * The type of credit card information that should be used by the
 * inquiry service to verify a credit card.
 */
public enum InquiryServiceVerifyMode {
    /**
     * The zip code of the account's billing address.
     */
    ZIP,

    /**
     * The phone number of the account whose credit card is being verified.
     */
    PHONE,

    /**
     * The social security number or employer identification number of the account whose credit card is being verified.
     */
    SSN;

    @Override
    public String toString() {
        // Sends the lowercase constant name, such as "zip" for ZIP.
        return name().toLowerCase();
    }
}
