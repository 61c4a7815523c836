package me.torvilix.epos.connect.fiskaly.data.tx;

import me.torvilix.epos.connect.fiskaly.APIBody;
import me.torvilix.epos.connect.fiskaly.data.tx.request.Schema;

/**
 * The body that finishes a transaction with its receipt.
 */
public class TxFinishState {
    public String state = "FINISHED";
    /**
     * Takes the client id current when the object is built, not when it is sent.
     */
    public String client_id = APIBody.INSTANCE.getClient_id();
    public Schema schema;

    public TxFinishState(Schema schema) {
        this.schema = schema;
    }
}
