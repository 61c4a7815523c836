package com.valrefen.fcc.pal.engine

/**
 * Callbacks to notify the main runtime when a PAL operation has succeeded or failed.
 */
interface PalUpdateCallbacks {

    /**
     * The interface gives each outcome its own method; nothing here requires that only one of them
     * is called per update.
     */
    fun onSuccess(response: PalUpdateSuccessResponse)
    fun onFailure(response: PalUpdateFailureResponse)

}
