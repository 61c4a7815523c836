/*
 * Entry of the fiscal block; getSign appends each Value as "MSG@…;".
 */
package me.torvilix.epos.fiscal.model;

public class Tag {
    public String Label;
    public String Name ;
    public String Value;
}
