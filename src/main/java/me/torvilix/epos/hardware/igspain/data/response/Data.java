/*
 * The outcome block: status text, success flag and response code.
 */
package me.torvilix.epos.hardware.igspain.data.response;

public class Data {

    public String status;
    public boolean isOK;
    public String responseCode;
}
