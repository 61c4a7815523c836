package com.valrefen.upp.vas;

/**
 * UPP VAS modes
 */
public enum UppVasMode
{
    /**
     * getVasModePayload has no payload for SIGNUP, so that mode falls through to the VAS-only
     * payload.
     */
    VAS_ONLY,   // non-payment Apple wallet functions
    DUAL,       // Both payment & Apple wallet functions
    PAY_ONLY,   // Payment functions enabled, no Apple wallet
    SINGLE,     // Single application Apple Pay and stored value on the read key card.
    SIGNUP      // used for registering the terminal for Apple/Google Wallet transactions
}
