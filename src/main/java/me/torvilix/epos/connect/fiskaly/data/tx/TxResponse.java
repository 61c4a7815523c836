/*
 * Holds the full reply for one transaction: identity strings, state, the TSS and client it belongs
 * to, revision counters, a sequence number, start and end times, a Signature, a Log and QR code
 * text. The request content is nested as TxResponse, then Schema, then Standard_v1, then Receipt,
 * and each level is null until set. All accessors store and return values as given, without
 * checks.
 */
package me.torvilix.epos.connect.fiskaly.data.tx;

import me.torvilix.epos.connect.fiskaly.data.tx.request.Schema;

public class TxResponse {
    private String _id;
    private String _type;
    private String _env;
    private String _version;
    /**
     * Two accessor pairs share this field: getSchema with setSchema, and getSchemaObject with
     * setSchemaObject. A write through either name is seen by both getters.
     */
    Schema SchemaObject;
    private String state;
    private String tss_id;
    private String tss_serial_number;
    private String client_id;
    private String client_serial_number;
    /**
     * revision, latest_revision and number default to 0 when unset.
     */
    private int revision;
    private int latest_revision;
    private int number;
    /**
     * Time fields are long here, as in TxData.
     */
    private long time_start ;

    private long time_end;
    private Signature signature;
    private Log log;
    private String qr_code_data;


    public Schema getSchema() {
        return SchemaObject;
    }

    public String getState() {
        return state;
    }

    public String getTss_id() {
        return tss_id;
    }

    public String getTss_serial_number() {
        return tss_serial_number;
    }

    public String getClient_id() {
        return client_id;
    }

    public String getClient_serial_number() {
        return client_serial_number;
    }

    /**
     * Widens the stored int to float. Whole values stay exact up to 16,777,216, and beyond that
     * the result can round; for example, 16,777,217 reads back as 16,777,216.
     */
    public float getRevision() {
        return revision;
    }

    /**
     * Uses the same int-to-float widening as getRevision, with the same rounding above 16,777,216.
     */
    public float getLatest_revision() {
        return latest_revision;
    }

    public int getNumber() {
        return number;
    }

    public Schema getSchemaObject() {
        return SchemaObject;
    }

    public void setSchemaObject(Schema schemaObject) {
        SchemaObject = schemaObject;
    }

    public void setRevision(int revision) {
        this.revision = revision;
    }


    public void setLatest_revision(int latest_revision) {
        this.latest_revision = latest_revision;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public void setTime_start(long time_start) {
        this.time_start = time_start;
    }

    public void setTime_end(long time_end) {
        this.time_end = time_end;
    }

    public long getTime_start() {
        return time_start;
    }

    public long getTime_end() {
        return time_end;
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


    public Signature getSignature() {
        return signature;
    }

    public Log getLog() {
        return log;
    }

    public String getQr_code_data() {
        return qr_code_data;
    }

    public void setSchema(Schema schema) {
        this.SchemaObject = schema;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setTss_id(String tss_id) {
        this.tss_id = tss_id;
    }

    public void setTss_serial_number(String tss_serial_number) {
        this.tss_serial_number = tss_serial_number;
    }

    public void setClient_id(String client_id) {
        this.client_id = client_id;
    }

    public void setClient_serial_number(String client_serial_number) {
        this.client_serial_number = client_serial_number;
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

    public void setSignature(Signature signature) {
        this.signature = signature;
    }

    public void setLog(Log log) {
        this.log = log;
    }

    public void setQr_code_data(String qr_code_data) {
        this.qr_code_data = qr_code_data;
    }
}
