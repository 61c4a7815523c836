/*
 * Sale request body: amount string, detail defaulting to "Y", empty ecrRef.
 */
package me.torvilix.epos.hardware.pax;

public class Data {
    public String amt;
    public String detail = "Y";
    public String ecrRef = "";
}
