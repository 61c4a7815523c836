/*
 * The constructor sets the public state field to INITIALIZED, and callers may overwrite it.
 */
package me.torvilix.epos.connect.fiskaly.data.client.register;

public class TSSState {
    public String state;

    public TSSState() {
        this.state = "INITIALIZED";
    }
}
