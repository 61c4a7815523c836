package me.torvilix.epos.socketio.data;

/**
 * One string sent to the server terminal (a table, a table group and its tables).
 */
public class StringInfo {
    /**
     * Travels as JSON under the field name str.
     */
    public String str;

    public StringInfo() {
    }

    public StringInfo(String str) {
        this.str = str;
    }
}
