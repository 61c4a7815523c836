/*
 * Immutable barcode scan result made of a symbology, the data and an encryption flag, with
 * value-based equality over all three.
 */
package com.valrefen.poilib.barcode;

import java.util.Objects;

public final class BarcodeData {

    private final BarcodeSymbology symbology;

    private final String data;

    private final boolean isEncrypted;

    public BarcodeData(BarcodeSymbology symbology, String data, boolean isEncrypted) {
        this.symbology = symbology;
        this.data = data;
        this.isEncrypted = isEncrypted;
    }

    public BarcodeSymbology getSymbology() {
        return symbology;
    }

    public String getData() {
        return data;
    }

    public boolean isEncrypted() {
        return isEncrypted;
    }

    @Override
    public String toString() {
        return "BarcodeData{" +
                "symbology=" + symbology +
                ", data='" + data + '\'' +
                ", isEncrypted=" + isEncrypted +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Using instanceof instead of a getClass comparison is enough here because the class is
        // final and has no subclasses.
        if (!(o instanceof BarcodeData)) return false;
        BarcodeData that = (BarcodeData) o;
        return isEncrypted == that.isEncrypted &&
                symbology == that.symbology &&
                data.equals(that.data);
    }

    @Override
    public int hashCode() {
        // Objects.hash accepts nulls and combines the same three fields that equals compares,
        // which keeps the equals and hashCode contract.
        return Objects.hash(symbology, data, isEncrypted);
    }
}
