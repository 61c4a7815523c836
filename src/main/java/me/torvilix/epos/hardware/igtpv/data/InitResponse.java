package me.torvilix.epos.hardware.igtpv.data;

/**
 * The terminal's answer to init (and to the calls that only report a result): code 1000 means the
 * session is open.
 */
public class InitResponse {
    /**
     * resultMessage is the terminal's text for resultCode.
     */
    public int resultCode;
    public String resultMessage;

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public String getResultMessage() {
        return resultMessage;
    }

    public void setResultMessage(String resultMessage) {
        this.resultMessage = resultMessage;
    }
}
