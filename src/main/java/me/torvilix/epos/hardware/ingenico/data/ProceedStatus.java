package me.torvilix.epos.hardware.ingenico.data;

/**
 * Four statuses, each carrying an int code; STATUS_ABORT's code is 9.
 */
public enum ProceedStatus {
    STATUS_PROCEED(0),
    STATUS_TIMEOUT(1),
    STATUS_INVALID(2),
    STATUS_ABORT(9);


    public final int status;

    ProceedStatus(int status) {
        this.status = status;
    }
}
