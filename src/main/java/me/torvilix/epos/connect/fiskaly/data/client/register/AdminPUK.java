/*
 * Two public strings start with fixed text. PIN reads new_admin_pin from a fresh instance.
 */
package me.torvilix.epos.connect.fiskaly.data.client.register;

public class AdminPUK {
    public String admin_puk = "<ADMIN_PUK>";
    public String new_admin_pin = "<ADMIN_PIN>";
}
