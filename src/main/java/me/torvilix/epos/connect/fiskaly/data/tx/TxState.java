package me.torvilix.epos.connect.fiskaly.data.tx;

/**
 * The body that starts a transaction of a client.
 */
public class TxState {
    public String state;
    public String client_id;

    /**
     * Both values go into the body as given and are not checked here.
     */
    public TxState(String state, String client_id) {
        this.state = state;
        this.client_id = client_id;
    }
}
