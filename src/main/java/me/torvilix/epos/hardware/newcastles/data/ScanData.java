package me.torvilix.epos.hardware.newcastles.data;

/**
 * The data of a scan reply: the code the terminal's camera read.
 */
public class ScanData {
    /**
     * The field name must match the JSON key of the reply.
     */
    public String scanData;
}
