/*
 * Holds the status code, error name and message of an error reply.
 */
package me.torvilix.epos.connect.fiskaly;

public class ErrorInfo {

    public int status_code;
    public String error;
    public String message;
}
