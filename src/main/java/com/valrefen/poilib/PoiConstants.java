/*
 * Shared constants: the string codes for each card entry mode, and the number of failed chip or
 * swipe attempts, three for each, allowed before fallback.
 */
package com.valrefen.poilib;

public final class PoiConstants {
    // standard entry mode identifiers
    public static final String ENTRY_MODE_MANUAL = "keyed";
    public static final String ENTRY_MODE_MSR = "swiped";
    public static final String ENTRY_MODE_EMV_CONTACT = "icc";
    public static final String ENTRY_MODE_EMV_CLESS = "ricc";

    public static final String ENTRY_MODE_RFID = "rfid";

    public static final int FAILED_CHIP_ATTEMPTS_BEFORE_FALLBACK = 3;
    public static final int FAILED_SWIPE_ATTEMPTS_BEFORE_FALLBACK = 3;
}
