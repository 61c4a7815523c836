package com.valrefen.poilib;

public enum CardEncryptionMode {
    ONGUARD,
    TDES,
    /**
     * UNKNOWN is kept separate from NONE, the value for plain data.
     */
    NONE, //for unencrypted cards
    UNKNOWN,
}
