/*
 * Carries a transaction response's schema as two independently set parts, Raw and Standard_v1,
 * through plain getters and setters without checks.
 */
package me.torvilix.epos.connect.fiskaly.data.tx.response;

import me.torvilix.epos.connect.fiskaly.data.tx.Raw;
import me.torvilix.epos.connect.fiskaly.data.tx.Standard_v1;

@SuppressWarnings("unused")
public class Schema {

    /**
     * Null until setRaw runs, so either part may be absent.
     */
    Raw RawObject;

    Standard_v1 Standard_v1Object;

    public Standard_v1 getStandard_v1() {
        return Standard_v1Object;
    }

    public Raw getRaw() {
        return RawObject;
    }

    public void setStandard_v1(Standard_v1 standard_v1Object) {
        this.Standard_v1Object = standard_v1Object;
    }

    public void setRaw(Raw rawObject) {
        this.RawObject = rawObject;
    }
}
