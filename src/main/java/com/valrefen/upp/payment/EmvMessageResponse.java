/*
 * Holds one EMV message response from the device: the subcommand number plus an optional chip tag
 * holder, card data and AID list. The constructor stores the references as given, without copying
 * or checking them. The constants name the subcommand numbers 0 to 12, and none is defined for 6.
 */
package com.valrefen.upp.payment;

import com.valrefen.poilib.chip.ChipTagHolder;
import com.valrefen.upp.card.UppAid;
import com.valrefen.upp.card.UppCardData;

import java.util.List;

public class EmvMessageResponse {

    public static final int TRANSACTION_INIT = 0;
    public static final int STATUS_MSG = 1;
    public static final int TRACK_2_EQUIVALENT_DATA = 2;
    public static final int AUTH_REQUEST = 3;
    public static final int AUTH_RESPONSE = 4;
    public static final int AUTH_CONFIRMATION = 5;
    public static final int TERMINAL_CAPABILITIES = 7;
    public static final int SET_VARIABLE = 8;
    public static final int SET_TAG = 9;
    public static final int GET_TAG = 10;
    public static final int AID_SELECTION = 11;
    public static final int AID_SELECTION_REQUEST = 12;

    private final int subcommand;
    private final ChipTagHolder tagHolder;
    private final UppCardData cardData;
    private final List<UppAid> aids;

    /**
     * Nothing is validated here, so callers must not assume that any of the object references is
     * non-null.
     */
    public EmvMessageResponse(int subcommand, ChipTagHolder tagHolder, UppCardData cardData, List<UppAid> aids) {
        this.subcommand = subcommand;
        this.tagHolder = tagHolder;
        this.cardData = cardData;
        this.aids = aids;
    }

    public int getSubcommand() {
        return subcommand;
    }

    public ChipTagHolder getTagHolder() {
        return tagHolder;
    }

    public UppCardData getCardData() {
        return cardData;
    }

    public List<UppAid> getAids() {
        return aids;
    }
}
