/*
 * Fiscal block of the response; getSign reads Code and each tag's Value.
 */
package me.torvilix.epos.fiscal.model;

public class Fis {
    public String Code;
    public String Link;
    public Tag[] tag ;
}
