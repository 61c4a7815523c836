/*
 * Declares an empty public class FTUtil with no fields or methods.
 */
package me.torvilix.epos.connect.fortress;

public class FTUtil {
}
