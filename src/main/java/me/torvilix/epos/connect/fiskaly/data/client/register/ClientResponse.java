package me.torvilix.epos.connect.fiskaly.data.client.register;

/**
 * Registration response with public fields. time_creation is an int here, but a long in Client.
 */
public class ClientResponse {
    public String serial_number ;
    public String state;
    public String tss_id;
    public me.torvilix.epos.connect.fiskaly.data.client.Metadata metadata ;
    public String _id ;
    public String _type ;
    public String _env;
    public String _version;
    public int time_creation;
}
