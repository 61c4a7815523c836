/*
 * The constructor copies new_admin_pin from a new AdminPUK, so admin_pin starts as that default
 * text.
 */
package me.torvilix.epos.connect.fiskaly.data.client.register;

public class PIN {
    public String admin_pin ;

    public PIN() {
        AdminPUK p  = new AdminPUK();
        this.admin_pin = p.new_admin_pin;
    }
}
