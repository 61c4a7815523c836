package com.ingenicojp.pos;

/**
 * Stand-in for the Ingenico Japan POS SDK's extended result codes (vendor SDK, not served by any
 * registry): why a transaction did not complete (0 is success); the card service shows
 * a name through the keys of CreditCardService4JAP.init.
 */
public enum ResultCodeExtended {
    RES_EXT_SUCCESS, RES_EXT_DECLINED, RES_EXT_CANCEL, RES_EXT_CANCEL2, RES_EXT_CARD_ERROR, RES_EXT_CARD_REMOVED, UNKNOWN_ERROR
}
