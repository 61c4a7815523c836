package me.torvilix.epos.hardware.newcastles.data;

/**
 * The command result of a terminal reply: result holds "Success" or a text with "Failed", and
 * errorMessage the terminal's reason for a failure.
 */
public class CmdResult {
    /**
     * "Failed" can be part of a longer text, so test with contains, not equality.
     */
    public String result;
    public String errorMessage;
}
