package com.valrefen.poilib;

/**
 * Special device behavior flags that have to be set prior to receiving the EMV DATa as a whole
 * to affect the function of the device. These are required prior to beginning the transaction.
 *
 */
public enum DeviceBehavior {

    /**
     * Default behavior for the device, deferring the processing of fallback and cvm to the device
     * and waiting for the result
     */
    NORMAL,

    /**
     * Allow the device to return the unencrypted card data to the POS when said data has no tags but
     * include a decline reason.
     *
     */
    ALLOW_POS_TO_HANDLE_UNENCRYPTED_DATA,

    /**
     * Force the POS to continue the transaction in the case the device wants to terminate the transaction
     * POS still must fulfil Use Case Requirements
     */
    FORCE_POS_TO_CONTINUE
}
