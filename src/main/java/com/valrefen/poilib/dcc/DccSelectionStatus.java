package com.valrefen.poilib.dcc;

/**
 * Only ACCEPTED and DECLINED count as a customer selection in DccSelectionData.
 */
public enum DccSelectionStatus {
    /**
     * Customer explicitly declined the DCC offer provided.
     */
    DECLINED,
    /**
     * This transaction does not currently allow or support DCC.
     */
    NOT_ELIGIBLE,
    /**
     * Customer explicitly accepted the DCC offer provided.
     */
    ACCEPTED,
    /**
     * The DCC offer was cancelled.
     */
    CANCELLED,
    /**
     * The process of obtaining DCC data failed to complete normally.
     */
    ERROR;
}
