// Stand-in for SpringCard PC/SC-like library's SCardChannel (not served on Maven Central).
package com.springcard.pcsclike;

public class SCardChannel {
	public SCardReader parent;
}
