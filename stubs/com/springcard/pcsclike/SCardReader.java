// Stand-in for SpringCard PC/SC-like library's SCardReader (not served on Maven Central).
package com.springcard.pcsclike;

public class SCardReader {
	public String name = "";
}
