package com.valnetia.roamreaderunifiedapi.constants;

// Stand-in for the ROAM reader unified API (reader vendor SDK, not served): ResponseType, with the constants and members the project calls.
public enum ResponseType {
    APPLE_VAS_RESPONSE, CONTACTLESS_ONLINE_DOL, CONTACTLESS_RESPONSE_DOL, CONTACT_AMOUNT_DOL, CONTACT_ONLINE_DOL, CONTACT_QUICK_CHIP_RESPONSE_DOL, CONTACT_RESPONSE_DOL, LIST_OF_AIDS, MAGNETIC_CARD_DATA, UNKNOWN
}
