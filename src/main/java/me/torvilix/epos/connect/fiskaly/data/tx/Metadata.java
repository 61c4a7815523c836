/*
 * Carries one optional custom_field string. TxData's metadata uses this type, not the one in the
 * client package.
 */
package me.torvilix.epos.connect.fiskaly.data.tx;

public class Metadata {
    private String custom_field;

    public String getCustom_field() {
        return custom_field;
    }

    public void setCustom_field(String custom_field) {
        this.custom_field = custom_field;
    }
}
