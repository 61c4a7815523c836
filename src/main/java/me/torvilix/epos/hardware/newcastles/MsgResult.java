/*
 * Holds a message string and its data payload as another string.
 */
package me.torvilix.epos.hardware.newcastles;

public class MsgResult {
    public String data;
    public String message;
}
