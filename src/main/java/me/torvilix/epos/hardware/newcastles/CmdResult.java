/*
 * Carries one public result string, set and read by other code.
 */
package me.torvilix.epos.hardware.newcastles;

class CmdResult {
    public String result;
}
