/*
 * Holds one transaction record: identifiers, state, its TSS id, a tx-package Metadata and two long
 * timestamps. Every field has a getter and setter that store values as given with no checks, so
 * null strings and zero times are accepted.
 */
package me.torvilix.epos.connect.fiskaly.data.tx;

public class TxData {
    private String serial_number;
    private String state;
    private String tss_id;
    /**
     * Package-private, and reached through getMetadata and setMetadata despite the different name.
     * It is null until set.
     */
    Metadata MetadataObject;
    private String _id;
    private String _type;
    private String _env;
    private String _version;
    /**
     * Both time fields default to 0 when they are never set.
     */
    private long time_creation;
    private long time_update;
    public String getSerial_number() {
        return serial_number;
    }

    public String getState() {
        return state;
    }

    public String getTss_id() {
        return tss_id;
    }

    public Metadata getMetadata() {
        return MetadataObject;
    }

    public String get_id() {
        return _id;
    }

    public String get_type() {
        return _type;
    }

    public String get_env() {
        return _env;
    }

    public String get_version() {
        return _version;
    }

    public long getTime_creation() {
        return time_creation;
    }

    public long getTime_update() {
        return time_update;
    }

    public void setSerial_number(String serial_number) {
        this.serial_number = serial_number;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setTss_id(String tss_id) {
        this.tss_id = tss_id;
    }

    public void setMetadata(Metadata metadata) {
        this.MetadataObject = metadata;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    public void set_type(String _type) {
        this._type = _type;
    }

    public void set_env(String _env) {
        this._env = _env;
    }

    public void set_version(String _version) {
        this._version = _version;
    }

    public void setTime_creation(long time_creation) {
        this.time_creation = time_creation;
    }

    public void setTime_update(long time_update) {
        this.time_update = time_update;
    }
}
