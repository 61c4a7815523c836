package me.torvilix.epos.connect.fiskaly.data.tx;

/**
 * Log entry of a transaction: the operation name and a timestamp.
 */
public class Log {
    private String operation;
    /**
     * Stored as a float, which keeps only about seven significant digits, so a ten-digit epoch
     * value loses precision.
     */
    private float timestamp;
    private String timestamp_format;

    public String getOperation() {
        return operation;
    }

    public float getTimestamp() {
        return timestamp;
    }

    public String getTimestamp_format() {
        return timestamp_format;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public void setTimestamp(float timestamp) {
        this.timestamp = timestamp;
    }

    public void setTimestamp_format(String timestamp_format) {
        this.timestamp_format = timestamp_format;
    }
}
