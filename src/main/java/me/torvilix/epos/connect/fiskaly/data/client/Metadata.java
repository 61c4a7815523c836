/*
 * Carries one optional custom_field string for a Client, and it stays null until set.
 */
package me.torvilix.epos.connect.fiskaly.data.client;

public class Metadata {
    private String custom_field;

    public String getCustom_field() {
        return custom_field;
    }

    public void setCustom_field(String custom_field) {
        this.custom_field = custom_field;
    }
}
