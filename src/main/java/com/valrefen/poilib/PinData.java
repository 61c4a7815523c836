/*
 * Exposes a PIN block string and a pin KSN string, both marked Transient.
 */
package com.valrefen.poilib;

import java.beans.Transient;

public interface PinData {
    @Transient
    String pinBlock();
    @Transient
    String pinKsn();
}
