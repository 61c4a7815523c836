/*
 * Holds a single error state code as a string of decimal digits.
 */
package me.torvilix.epos.connect.fiskaltrust.it;

public class FtStateCode {
    public static String ERROR_CODE="4954000000000002";
}
