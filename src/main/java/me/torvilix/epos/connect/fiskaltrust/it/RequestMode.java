/*
 * Int request modes with distinct, non-consecutive values: sale 0, daily, monthly and yearly 1 to
 * 3, shift 4, start 99 and zero receipt 199.
 */
package me.torvilix.epos.connect.fiskaltrust.it;

public class RequestMode {
    public static int MODE_SALE = 0;

    public static int MODE_START = 99;
    public static int MODE_DAILY=1;
    public static int MODE_MONTHLY=2;
    public static int MODE_YEARLY=3;

    public static int MODE_SHIFT=4;

    public static int MODE_ZERO_RECEIPT=199;
}
