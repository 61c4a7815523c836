/*
 * Logs the outcome of each PAL update that the card service reports. onSuccess and onFailure each
 * write one line with the update id, plus the error message on failure, followed by one line per
 * manifest result.
 */
package me.torvilix.epos.hardware.valrefen;

import com.valrefen.fcc.pal.engine.PalManifestResult;
import com.valrefen.fcc.pal.engine.PalUpdateCallbacks;
import com.valrefen.fcc.pal.engine.PalUpdateFailureResponse;
import com.valrefen.fcc.pal.engine.PalUpdateSuccessResponse;

import me.torvilix.epos.utils.LogUtils;

/**
 * The PAL update callbacks of the card service: writes the outcome of each update, with its manifest results, to the log.
 */
public class DefaultPalUpdateCallbacks implements PalUpdateCallbacks {
    /**
     * Every line is written at error level under this tag, on success as well as on failure.
     */
    private static final String TAG = "FCCPAL";

    @Override
    public void onSuccess(PalUpdateSuccessResponse response) {
        LogUtils.e(TAG, "PAL update " + response.getId() + " applied");
        for (PalManifestResult result : response.getManifestResults()) {
            LogUtils.e(TAG, String.valueOf(result));
        }
    }

    @Override
    public void onFailure(PalUpdateFailureResponse response) {
        LogUtils.e(TAG, "PAL update " + response.getId() + " failed: " + response.errorMessage());
        for (PalManifestResult result : response.getManifestResults()) {
            LogUtils.e(TAG, String.valueOf(result));
        }
    }
}
