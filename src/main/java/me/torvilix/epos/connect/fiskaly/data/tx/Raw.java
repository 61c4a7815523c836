/*
 * Pairs a process_type string with its process_data string. Both are null until set, and no
 * parsing or checking happens here.
 */
package me.torvilix.epos.connect.fiskaly.data.tx;

public class Raw {
    private String  process_type;
    private String  process_data;

    public String getProcess_type() {
        return process_type;
    }

    public String getProcess_data() {
        return process_data;
    }

    public void setProcess_type(String process_type) {
        this.process_type = process_type;
    }

    public void setProcess_data(String process_data) {
        this.process_data = process_data;
    }
}
