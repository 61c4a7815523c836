/*
 * Error-callback strategy that, when the failure handler supports offline approval, passes the
 * failed request and its track data to a PosStoredCallback and turns the callback's answer into a
 * FailureAction; otherwise it asks for an abort.
 */
package com.valrefen.network.freeway;

import com.valrefen.network.freeway.callbacks.FreewayErrorCallbacks;
import com.valrefen.network.freeway.callbacks.PosStoredCallback;
import com.valrefen.network.freeway.interfaces.FailureActionHandler;
import com.valrefen.network.freeway.models.PosData;

public final class PosStoredFreewayErrorCallbacks implements FreewayErrorCallbacks {
    /**
     * Never null, since the constructor rejects a null callback.
     */
    public final PosStoredCallback posStoredCallback;

    public PosStoredFreewayErrorCallbacks(PosStoredCallback callback) {
        if (callback == null) {
            throw new IllegalArgumentException("Callback must be passed for PosStoredFreewayErrorCallbacks");
        } else {
            posStoredCallback = callback;
        }
    }

    @Override
    public FailureAction requiresAction(FreewayErrorType freewayErrorType, FailureActionHandler failureActionHandler) throws Exception {
        if (failureActionHandler.isActionSupported(FailureAction.Type.APPROVE_OFFLINE)) {
            TransactionRequest req = failureActionHandler.getTransactionRequest();
            TrackData trackData = new TrackData(req.pos());
            return failureActionHandler.generateAction(posStoredCallback.storeTransaction(req, trackData));
        } else {
            return failureActionHandler.generateAction(FailureAction.Type.ABORT);
        }
    }

    /**
     * Holds the raw values of the request's four track fields, each null when PosData or that
     * field is absent; the private constructor means only the enclosing class builds these.
     */
    public static class TrackData {
        public final String track1e;
        public final String track2e;
        public final String tracke;
        public final String trackKsn;

        private TrackData(PosData posData) {
            if (posData != null) {
                this.track1e = posData.track1e() == null ? null : posData.track1e().getRawValue();
                this.track2e = posData.track2e() == null ? null : posData.track2e().getRawValue();
                this.tracke = posData.tracke() == null ? null : posData.tracke().getRawValue();
                this.trackKsn = posData.trackKsn() == null ? null : posData.trackKsn().getRawValue();
            } else {
                this.track1e = null;
                this.track2e = null;
                this.tracke = null;
                this.trackKsn = null;
            }
        }
    }
}
