// Stand-in for SpringCard PC/SC-like library's SCardError (not served on Maven Central).
package com.springcard.pcsclike;

public class SCardError {
	public long code;
	public String message = "";
}
