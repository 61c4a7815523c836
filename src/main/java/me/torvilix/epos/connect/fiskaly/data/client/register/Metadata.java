/*
 * Two public strings, both null until assigned. This type is separate from the client package's
 * Metadata.
 */
package me.torvilix.epos.connect.fiskaly.data.client.register;

public class Metadata {
    public String my_property_1;
    public String my_property_2;
}
