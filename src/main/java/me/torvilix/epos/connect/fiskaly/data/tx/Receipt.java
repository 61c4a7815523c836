package me.torvilix.epos.connect.fiskaly.data.tx;

import java.util.ArrayList;
import java.util.List;

/**
 * The receipt of a transaction: amounts per VAT rate and per payment type.
 */
public class Receipt {
    public String receipt_type = "RECEIPT";
    /**
     * Both lists start empty, never null, so entries can be added at once.
     */
    public List<VATType> amounts_per_vat_rate = new ArrayList<VATType>();
    public List<PayType> amounts_per_payment_type = new ArrayList<PayType>();
}
