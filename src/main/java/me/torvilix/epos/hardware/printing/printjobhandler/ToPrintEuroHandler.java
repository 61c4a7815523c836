package me.torvilix.epos.hardware.printing.printjobhandler;

/**
 * The printer set-up for tickets in euro: the character set and code page sent before a ticket so
 * that the euro sign prints.
 */
public class ToPrintEuroHandler {
    /** ESC R 0: international character set USA. */
    public static final String EURO2 = "\u001bR\u0000";
    /** ESC t 19: code page 858, euro sign at 0xD5. */
    public static final String EURO3 = "\u001bt\u0013";
}
