package com.valrefen.fcc

/**
 * Interface to listen for and report the events coming in from the FCC.
 */
interface FccResponseCallback
{
    /**
     * Called when the FCC operation was successful.
     */
    fun onSuccess(response: FccSuccessResponse)

    /**
     * Called when the FCC operation has failed.
     *
     * @param response the information regarding the failure.
     */
    fun onFailure(response: FccFailureResponse)
}
