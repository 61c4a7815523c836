/*
 * Top-level shape that getSign parses the signing response into.
 */
package me.torvilix.epos.fiscal.model;

public class EFRResult {

    public TraC trac;

}
