/*
 * Process-wide mutable flags, all starting true, which any code can read or change.
 */
package me.torvilix.epos.hardware.printing;

public class PrintConfig {
    public static boolean PRINT_USER_NAME = true;
    public static boolean PRINT_GUEST_NUMBER = true;
    public static boolean PRINT_TABLE_NUMBER = true;
    public static boolean PRINT_CHECK_NUMBER = true;
}
