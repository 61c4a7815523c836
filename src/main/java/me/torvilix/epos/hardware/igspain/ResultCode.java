package me.torvilix.epos.hardware.igspain;

/**
 * One response code of the pinpad with its text, and whether it means an approved transaction.
 */
public class ResultCode {
    private final int code;
    private final String message;
    private final boolean ok;

    /**
     * The caller decides ok for each code; nothing here derives it from the code.
     */
    public ResultCode(int code, String message, boolean ok) {
        this.code = code;
        this.message = message;
        this.ok = ok;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public boolean isOK() {
        return ok;
    }
}
