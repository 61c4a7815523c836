package me.torvilix.epos.connect.crypto.pojo;

/**
 * A message of the pay service's chat channel: the till it is for and the payment id.
 */
public class Message {
    /**
     * Both fields are public and stay null until set.
     */
    public String userName;
    public String message;
}
