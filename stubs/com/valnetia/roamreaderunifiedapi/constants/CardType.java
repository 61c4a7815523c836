package com.valnetia.roamreaderunifiedapi.constants;

// Stand-in for the ROAM reader unified API (reader vendor SDK, not served): CardType, with the constants and members the project calls.
public enum CardType {
    CREDIT, DEBIT, GIFT_CARD, TOKEN, ContactEMV, ContactlessEMV, MagneticStripe
}
