/*
 * Status part of the response; getSign only logs RC and ErrorCode.
 */
package me.torvilix.epos.fiscal.model;

public class Result {
    public String RC ;
    public String ErrorCode;
    public String UserMessage;
}
