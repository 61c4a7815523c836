/*
 * Shared String constants for transaction states, numeric error codes and error message texts,
 * kept as Strings to match the String fields of a response.
 */
package com.telredex.cdlib.protocol;

public class TypeDefine {
    static public final String TransStateSuccess = "success";
    static public final String TransStateFail = "fail";

    /**
     * Codes are Strings, so compare them with equals rather than ==.
     */
    static public final String ErrorCodeInternal = "1";
    static public final String ErrorCodeTimeout = "2";
    static public final String ErrorCodeDisconnect = "3";
    static public final String ErrorCodeParametersError = "4";

    static public final String ErrorMsgTimeOut = "time out";
    static public final String ErrorMsgDisconnect = "disconnected";
    static public final String ErrorMsgParametersError = "parameters error";
    static public final String ErrorMsgPinError = "PIN error";

}
