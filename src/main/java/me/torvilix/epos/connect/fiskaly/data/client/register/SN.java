/*
 * Each new instance gets a fresh random UUID string, 36 characters in 8-4-4-4-12 form.
 */
package me.torvilix.epos.connect.fiskaly.data.client.register;

import java.util.UUID;

public class SN {
    public String serial_number;

    public SN() {
        this.serial_number = UUID.randomUUID().toString();
    }
}
