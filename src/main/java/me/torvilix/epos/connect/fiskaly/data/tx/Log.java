/*
 * Holds one log entry: an operation name, a numeric timestamp and a separate string that names the
 * timestamp's format. Every field is set and read through plain accessors with no conversion.
 */
package me.torvilix.epos.connect.fiskaly.data.tx;

public class Log {
    private String operation;
    /**
     * Kept as a long and 0 until set. Nothing here reads timestamp_format to interpret this value.
     */
    private long timestamp;
    private String timestamp_format;

    public String getOperation() {
        return operation;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getTimestamp_format() {
        return timestamp_format;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setTimestamp_format(String timestamp_format) {
        this.timestamp_format = timestamp_format;
    }
}
