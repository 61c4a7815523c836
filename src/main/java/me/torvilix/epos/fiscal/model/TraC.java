/*
 * Response block under EFRResult.trac; getSign uses result and fis, not SQ.
 */
package me.torvilix.epos.fiscal.model;

public class TraC {
    public Result result;
    public Fis fis;
    public int SQ;
}
