/*
 * Declares an empty public class with no fields or methods.
 */
package me.torvilix.epos.hardware.newcastles;

public class CmdScan {
}
