/*
 * Holds a user name and a password as public mutable fields, each preset to a default string.
 */
package me.torvilix.epos.hardware.igtpv.data;

public class User {
    public String password = "pass";
    public String user = "user";
}
