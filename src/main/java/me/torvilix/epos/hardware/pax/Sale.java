/*
 * Wraps a Data body in a request typed "sale" with an empty checksum.
 */
package me.torvilix.epos.hardware.pax;

public class Sale {
    public String dataType = "sale";
    public String checksum = "";
    public Data data;
}
