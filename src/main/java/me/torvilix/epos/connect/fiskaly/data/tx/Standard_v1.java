/*
 * Holds one Receipt in a package-private field, null until setReceipt is called.
 */
package me.torvilix.epos.connect.fiskaly.data.tx;

public class Standard_v1 {
    Receipt receipt;

    public Receipt getReceipt() {
        return receipt;
    }

    public void setReceipt(Receipt receipt) {
        this.receipt = receipt;
    }
}
