package me.torvilix.epos.connect.fiskaly.data.tx;

/**
 * An amount at one VAT rate; the rate is the standard ("NORMAL") one unless set.
 */
public class VATType {
    public String vat_rate = "NORMAL";
    /**
     * The amount travels as text, so its format is up to the caller.
     */
    public String amount;
}
