/*
 * Wraps one Standard_v1 in a package-private field, null until set. TxResponse reaches the
 * transaction's receipt through it.
 */
package me.torvilix.epos.connect.fiskaly.data.tx.request;

import me.torvilix.epos.connect.fiskaly.data.tx.Standard_v1;

public class Schema {
    Standard_v1 standard_v1;

    public Standard_v1 getStandard_v1() {
        return standard_v1;
    }

    public void setStandard_v1(Standard_v1 standard_v1) {
        this.standard_v1 = standard_v1;
    }
}
